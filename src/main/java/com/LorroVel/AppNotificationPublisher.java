/*
 * Posts local notifications through AlarmManager. scheduleNotification packs the content into a
 * broadcast intent, and the alarm later delivers it to onReceive, which builds and posts the
 * notification. The id serves as the alarm's request code, the notification id and the tap
 * intent's request code, so one id names one pending alarm, one posted notification and one tap
 * target. cancelNotification removes both the alarm and the posted notification, and
 * registerNotifications only deals with the runtime permission.
 */
package com.LorroVel;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Schedules local notifications with AlarmManager and posts them when the alarm's broadcast
 * arrives. Each identifier has one PendingIntent, so a new schedule replaces the old one.
 */
public class AppNotificationPublisher extends BroadcastReceiver {

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_ICON = "icon";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_CHANNEL = "channel";

    /**
     * Reports the end of registerNotifications. inThread is true when the answer came at once,
     * false when it came from a permission result.
     */
    public interface IRegisterHandler {
        void onCompleted(boolean isFailed, boolean inThread);
    }

    /**
     * delay is in seconds; a test_delay above 0 replaces it.
     */
    public static void
    scheduleNotification(Context context, int icon, int test_delay, String title, String text, long delay, String channel, int id) {
        Intent intent = new Intent(context, AppNotificationPublisher.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_ICON, icon);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_CHANNEL, channel);
        // The same request code and component give the same PendingIntent. FLAG_UPDATE_CURRENT
        // puts in the new extras, and the set call below replaces the earlier alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long seconds = test_delay > 0 ? test_delay : delay;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time that wakes the device; a delay of 3600 fires 3,600,000 ms from now. The
        // system may deliver a set alarm late.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, pi);
    }

    public static void
    cancelNotification(Context context, int id) {
        Intent intent = new Intent(context, AppNotificationPublisher.class);
        // FLAG_NO_CREATE returns null when nothing was scheduled for this id. Matching ignores
        // extras, so a bare intent is enough.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            pi.cancel();
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs even without a pending alarm, removing any notification already posted with this
        // id.
        nm.cancel(id);
    }

    /**
     * On API 33 and later POST_NOTIFICATIONS is asked for unless it is held; context must then be
     * an activity.
     */
    public static void
    registerNotifications(Context context, final IRegisterHandler handler) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // Below API 33 there is no runtime permission, so completion is reported at once with
            // inThread true.
            handler.onCompleted(false, true);
            return;
        }
        int reqCode = AppHelper.instance.registerPermissionCallbackRequest(new AppHelper.IRequestCallback() {
            @Override
            public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults) {
                // An empty result array, as when the request is interrupted, counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                handler.onCompleted(!granted, false);
            }
        });
        // The cast fails for a context that is not an activity.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, reqCode);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_ID, 0);
        String channel = intent.getStringExtra(EXTRA_CHANNEL);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent open = new Intent(context, AppActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code id keeps one tap intent per notification. CLEAR_TOP removes any activities
        // above an existing AppActivity.
        PendingIntent tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel string serves as both id and visible name; creating a channel that
            // already exists does not add a second one.
            nm.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, channel);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(intent.getIntExtra(EXTRA_ICON, 0))
               .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
               .setContentText(intent.getStringExtra(EXTRA_TEXT))
               .setContentIntent(tap)
               .setAutoCancel(true);
        // Posting again with the same id replaces the earlier notification.
        nm.notify(id, builder.build());
    }
}
