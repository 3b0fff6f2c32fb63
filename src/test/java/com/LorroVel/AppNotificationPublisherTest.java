/*
 * Checks that AppHelper's notification calls schedule alarms through AlarmManager and that firing
 * an alarm posts a notification with the given title, text, channel and id. It also checks that
 * clearing removes both shown and pending notifications, and that registerNotifications answers
 * the engine log either at once or after the permission result. alarms() and notifications() fetch
 * the application's system services so that their Robolectric shadows can be inspected. fire()
 * stands in for the moment an alarm goes off.
 */
package com.LorroVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppNotificationPublisherTest extends AppTestBase {

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sends the alarm's PendingIntent as AlarmManager would at trigger time, then drains the main
     * looper so whatever that intent starts has posted its notification before the caller asserts.
     */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        idle();
    }

    @Test
    public void scheduledNotificationFiresWithItsContent() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // With a first argument of 0, the alarm is expected 3600 s ahead: now + 3,600,000 ms, with
        // a one-second tolerance for the time between reading the clock and scheduling.
        AppHelper.scheduleNotification(0, "Daily gift", "Come back!", 3600, "daily", 4);
        // getNextScheduledAlarm takes the alarm off the shadow's list, so the next lookup only
        // sees alarms scheduled after this point.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.triggerAtTime - (now + 3600 * 1000)) < 1000);

        // Same notification id 4 but a first argument of 5: the alarm is now expected at now +
        // 5,000 ms, so a non-zero first argument sets the delay instead of the fourth.
        AppHelper.scheduleNotification(5, "Daily gift", "Come back!", 3600, "daily", 4);
        alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.triggerAtTime - (now + 5 * 1000)) < 1000);
        // Null here shows the second call left exactly one alarm.
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());

        fire(alarm);
        // The notification is looked up by the sixth argument, 4, which is the id the test expects
        // it to be posted under.
        Notification n = shadowOf(notifications()).getNotification(4);
        assertEquals("Daily gift", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("daily", n.getChannelId());
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        assertEquals(AppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void clearNotificationsCancelsIdsOneToTen() throws Exception {
        start();
        // Fired at once so that a notification with id 1 is already showing before the clear.
        AppHelper.scheduleNotification(1, "one", "shown", 0, "c", 1);
        fire(shadowOf(alarms()).getNextScheduledAlarm());
        AppHelper.scheduleNotification(0, "ten", "t", 60, "c", 10);
        AppHelper.scheduleNotification(0, "eleven", "t", 60, "c", 11);

        // Expected to cancel shown notification 1 and the pending alarm for id 10 but keep the
        // alarm for id 11, so the range is 1 to 10 inclusive.
        AppHelper.clearNotifications();

        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        // Firing the surviving alarm must still post notification 11, so the clear left that alarm
        // working.
        fire(shadowOf(alarms()).getNextScheduledAlarm());
        assertEquals("eleven", shadowOf(notifications()).getNotification(11).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void registerNotificationsAnswersAtOnceWhenAllowed() {
        start();
        // Granting before the call means no request is made, so the answer must come without any
        // permission result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        AppHelper.registerNotifications();

        assertEquals("OnRegisterNotifications()", last("engine"));
    }

    @Test
    public void registerNotificationsAsksAndAnswersAfterTheResult() {
        Activity activity = start().get();

        // Without the grant the call has to ask first, and the check below shows the engine has
        // not been answered yet.
        AppHelper.registerNotifications();
        assertFalse(logs("engine").contains("OnRegisterNotifications()"));

        // A denial still answers the engine, so the engine hears back whatever the user chooses.
        answerPermission(activity, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_DENIED);

        assertEquals("OnRegisterNotifications()", last("engine"));
    }
}
