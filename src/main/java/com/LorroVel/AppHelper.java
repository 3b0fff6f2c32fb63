/*
 * Connects the native game engine to Android services. Static entry points post most UI work to
 * the main thread through one shared Handler. They pass ad calls to AdManager, start share, mail,
 * store and settings intents, and return device, path and locale values. Native callbacks are
 * usually sent to the GL thread with Cocos2dxHelper.runOnGLThread. One instance, created by
 * InitializeInstance, holds preferences, Analytics, the current activity and a counter of resumed
 * activities kept by its lifecycle callbacks. A "verForeground" preference that survives until the
 * next start is turned into "verUserCrash", which CallbackOnConsented later reports once.
 * InitializeInstance has to run first, because the other methods dereference instance without a
 * null check.
 */
package com.LorroVel;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Lifecycle callbacks keep the resumed-activity count and the foreground marker, and log every
 * transition; everything else is static and uses the singleton below.
 */
public class AppHelper implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until InitializeInstance runs. Every method that touches instance fields, including
     * getContext and _logEvent, throws NullPointerException before then.
     */
    public static AppHelper instance = null;
    /**
     * When true, _logEvent still mirrors events to native code but skips Firebase Analytics. Every
     * InitializeInstance call overwrites it.
     */
    public boolean IsSkipLogEvents = false;
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Gates native mirroring in _logEvent. While false, no native event method is called from
     * there, so logging works before the native library is loaded.
     */
    public AtomicBoolean isLibraryLoaded = new AtomicBoolean(false);
    /**
     * getContext prefers this over the engine context. The sharing methods return early when it is
     * null, and the review flow logs an internal error instead.
     */
    public Activity activeActivity = null;
    /**
     * Passed to AppNotificationPublisher by scheduleNotification. It stays 0 unless assigned.
     */
    public int defaultNotificationsIcon = 0;

    public static void
    AdsBannerShow(final boolean b) {
        // The post returns at once, so the banner change happens later on the main thread, not
        // before this method returns.
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager.instance.BannerShow(b);
            }
        });
    }

    static void
    AdsSetBannerPosition(final String pos, final int addTop, final int addBottom) {
        // All three position fields are set inside one main-thread task before BannerUpdate, so
        // the update sees them together rather than part-way changed.
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager mgr = AdManager.instance;
                mgr.bannerPosition = pos;
                mgr.bannerPositionAddTop = addTop;
                mgr.bannerPositionAddBottom = addBottom;
                mgr.BannerUpdate();
            }
        });
    }

    static void
    AdsTriggerResolveBannerHeight() {
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager.instance.handler.ResolveBannerHeight();
            }
        });
    }

    public static void
    AdsInterstitialEnable(final boolean b) {
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager.instance.InterstitialEnable(b);
            }
        });
    }

    /**
     * Not posted; it runs on the caller's thread so the boolean from AdManager can be returned
     * synchronously. The same holds for the rewarded queries below.
     */
    public static boolean
    AdsInterstitialShow(String location) {
        return AdManager.instance.InterstitialShow(location);
    }

    public static void
    AdsRewardedEnable(final boolean b) {
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager.instance.RewardedEnable(b);
            }
        });
    }

    public static boolean
    AdsRewardedIsReady() {
        return AdManager.instance.RewardedIsReady();
    }

    public static boolean
    AdsRewardedShow(String location) {
        return AdManager.instance.RewardedShow(location);
    }

    public static void
    InitializeInstance(Context context, boolean disableEvents) {
        // Only the first call creates the singleton and runs AppInitializer. Later calls only
        // refresh IsSkipLogEvents and fill preferences or Analytics if they are still null.
        if (instance == null) {
            instance = new AppHelper();

            AppInitializer.initialize(context);
        }
        instance.IsSkipLogEvents = disableEvents;
        if (instance.preferences == null) {
            // Everything this class persists lives in the private "AppHelper" preferences file.
            instance.preferences = context.getSharedPreferences("AppHelper", Context.MODE_PRIVATE);
        }
        if (instance.firebaseAnalytics == null) {
            instance.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        FirebaseCrashlytics.getInstance();

        // A version still marked as foreground means the previous session ended abnormally
        SharedPreferences p = instance.preferences;
        if (p != null) {
            String v;
            // onActivityResumed writes verForeground and the last pause removes it, so a value
            // found here means the process ended while resumed. Example: version "2.0" killed in
            // the foreground gives verUserCrash "2.0" on the next start.
            v = p.getString("verForeground", null);
            // An empty version, which getAppVersion returns on failure, is treated as no marker
            // and falls through to the boolean check.
            if (v != null && !v.isEmpty()) {
                SharedPreferences.Editor ed = instance.preferences.edit();
                ed.putString("verUserCrash", v);
                ed.remove("verForeground");
                ed.apply();
            } else {
                // The older boolean marker carries no version, so "unk" is recorded. Both it and
                // was_user_crash are only read and removed in this class.
                boolean is = p.getBoolean("isForeground", false);
                if (is) {
                    SharedPreferences.Editor ed = instance.preferences.edit();
                    ed.putString("verUserCrash", "unk");
                    ed.remove("was_user_crash");
                    ed.remove("isForeground");
                    ed.apply();
                }
            }
        }
    }

    public static void
    AfterInitialized() {
        // CheckPreviousExit calls getSystemService on this value, so on Android R and later
        // activeActivity must be set before this is called.
        CheckPreviousExit(instance.activeActivity);
    }

    public static void
    HapticVibrate() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The vibrator service is looked up once and cached in the static field.
                if (AppHelper.vibrator == null) {
                    vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                }
                if (AppHelper.vibrator != null) {
                    // API 26 and above use a 50 ms one-shot effect at default amplitude; older
                    // devices use the deprecated vibrate(long) with the same duration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(50);
                    }
                }
            }
        });
    }

    public static void
    DebugANR() {
        // Sleeps 10 seconds on the main thread, so the UI cannot handle input for that time; an
        // interrupt ends the sleep early and is ignored.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                }
            }
        });
    }

    // System

    public static void
    feedback(final String emailAddress, final String subject, final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Subject and body are URI-encoded into the mailto query and also sent as extras.
                // The address is placed as-is.
                Uri uri = Uri.parse("mailto:" + emailAddress
                                + "?subject=" + Uri.encode(subject)
                                + "&body=" + Uri.encode(text));
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                it.putExtra(Intent.EXTRA_SUBJECT, subject);
                it.putExtra(Intent.EXTRA_TEXT, text);
                getContext().startActivity(Intent.createChooser(it, "Send feedback"));
            }
        });
    }

    public static String
    getAppVersion() {
        try {
            // Any failure, such as missing package info, gives "" instead of an exception.
            // onActivityResumed stores this value, and InitializeInstance treats "" as no marker.
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void
    CopyToClipboard(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    public static void
    openUrl(String url) {
        // Runs on the caller's thread. Any exception, such as no app able to open the URL, is
        // swallowed, so the caller gets no signal.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
        } catch (Exception e) {
        }
    }

    public static void
    rateApp() {
        // The market scheme is tried first; if no app handles it, the https store page is used. A
        // failure of that second start is not caught.
        Intent rateIntent = rateIntentForUrl("market://details");
        try {
            getContext().startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            getContext().startActivity(rateIntent);
        }
    }

    private static Intent
    rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getContext().getPackageName())));
        // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
        // opens it as its own task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        return intent;
    }

    public static void
    sharePicture(String path, String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (instance.activeActivity == null) {
                    return;
                }

                try {
                    File imagePath = new File(path);
                    // The file must lie under a root configured for the packageName +
                    // ".sharemedia" authority. Otherwise getUriForFile throws, and the catch below
                    // records it in Crashlytics instead of crashing.
                    Uri uri = FileProvider.getUriForFile(instance.activeActivity,
                                                         instance.activeActivity.getPackageName() + ".sharemedia", imagePath);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Without this grant the receiving app could not read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    getContext().startActivity(Intent.createChooser(intent, "Share picture"));
                }
                catch (Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            }
        });
    }

    public static void
    sharePicture(final byte[] pngData, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (instance.activeActivity == null)
                    return;
                // Three paths: permission held, so write and share now; a rationale is expected,
                // so show the settings alert; otherwise request the permission with a callback
                // keyed by a fresh request code.
                if (ContextCompat.checkSelfPermission(instance.activeActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    sharePictureStage(pngData, message);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(instance.activeActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    sharePicturePermisisonAlert();
                } else {
                    int reqCode = instance.registerPermissionCallbackRequest(new AppHelper.IRequestCallback() {
                        @Override
                        public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults) {
                            boolean granted = false;
                            // Bounded by both array lengths so arrays of different sizes cannot
                            // overrun. Access counts as granted if any entry for
                            // WRITE_EXTERNAL_STORAGE was granted.
                            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                                String p = permissions[i];
                                if (p != null && p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                    granted = true;
                                }
                            }
                            if (granted) {
                                sharePictureStage(pngData, message);
                            } else {
                                sharePicturePermisisonAlert();
                            }
                        }
                    });
                    // The callback above runs only if this request code's result reaches
                    // onRequestPermissionsResult on this instance.
                    ActivityCompat.requestPermissions(instance.activeActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
                }
            }
        });
    }

    private static void
    sharePicturePermisisonAlert() {
        // The dialog only offers the way out: the positive button opens this app's system details
        // page so the permission can be granted by hand; Cancel just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Please, allow permissions");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                getContext().startActivity(i);
            };
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
            };
        });
        builder.setCancelable(true);
        builder.show();
    }

    private static void
    sharePictureStage(final byte[] pngData, final String message) {
        // Inserts a new MediaStore image row titled with the message, writes the PNG bytes into
        // it, then shares that content URI.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, message);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // Try-with-resources closes the stream even when write throws. A write error is only
        // printed, and the share below still goes ahead with the inserted URI.
        try (OutputStream outputStream = getContext().getContentResolver().openOutputStream(uri)) {
            outputStream.write(pngData);
        }
        catch (Exception e) {
            System.err.println(e.toString());
        }

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        getContext().startActivity(Intent.createChooser(intent, "Share picture"));
    }

    public static void
    shareVideo(String path, String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (instance.activeActivity == null) {
                    return;
                }

                try {
                    File videoPath = new File(path);
                    // Same authority and error handling as the picture path version, but typed as
                    // video/mp4.
                    Uri uri = FileProvider.getUriForFile(instance.activeActivity,
                                                         instance.activeActivity.getPackageName() + ".sharemedia", videoPath);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("video/mp4");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    getContext().startActivity(Intent.createChooser(intent, "Share video"));
                }
                catch (Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            }
        });
    }

    public static String
    getPathDocuments() {
        // Uses the app-specific external files directory, or the internal files directory when
        // external storage is not available and the call returns null.
        File f = getContext().getExternalFilesDir(null);
        return f != null ? f.getAbsolutePath() : getContext().getFilesDir().getAbsolutePath();
    }

    public static String
    getPathCache() {
        // Same fallback rule as getPathDocuments, for the cache directory.
        File f = getContext().getExternalCacheDir();
        return f != null ? f.getAbsolutePath() : getContext().getCacheDir().getAbsolutePath();
    }

    public static String
    getOsName() {
        // Returns the user-visible release string, not a name.
        return Build.VERSION.RELEASE;
    }

    public static String
    getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Example: manufacturer "acme" and model "acme x1" give "Acme
        // X1"; model "X1" gives "Acme X1" through the else branch.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String
    getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String
    getDeviceBrand() {
        return Build.BRAND;
    }

    public static String
    getDeviceModel() {
        return Build.MODEL;
    }

    public static int
    getOsVer() {
        // The integer API level, for version comparisons on the native side.
        return Build.VERSION.SDK_INT;
    }

    public static void
    OnSetBannerHeight(final int height) {
        // The height is stored before BannerUpdate in the same main-thread task, so the update
        // uses the new height.
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager mgr = AdManager.instance;
                mgr.bannerHeight = height;
                mgr.BannerUpdate();
            }
        });
    }

    /**
     * Native methods from here on are bound when the native library loads. Calling one earlier
     * throws UnsatisfiedLinkError.
     */
    public static native void
    SetScaleFactor(float _scaleFactor);

    public static native void
    SetIsPad(boolean _isPad, boolean _bLarge);

    public static native int[]
    GetSafeArea();

    public static native void
    AddUserRevenue(double price);

    public static void
    CallbackOnConsented(final boolean isUnderGDPR) {
        // A pending crash marker is reported once as app_user_crash and then removed, so the next
        // consent callback does not report it again. This part runs on the caller's thread and
        // needs preferences set.
        String ver = instance.preferences.getString("verUserCrash", null);
        if (ver != null && !ver.isEmpty()) {
            Bundle params = new Bundle();
            params.putString("ver", ver);
            logEvent("app_user_crash", params);
            SharedPreferences.Editor ed = instance.preferences.edit();
            ed.remove("verUserCrash");
            ed.apply();
        }
        // The native OnConsented runs later on the GL thread, after the crash event above has been
        // logged.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                OnConsented(isUnderGDPR);
            }
        });
    }

    public static native void
    OnResetConsented();

    public static native void
    OnInterstitialImpression();

    public static native void
    OnShouldReward();

    public static native void
    onTrimMemory();

    public static native void
    onNavigationUrl(String url);

    public static native void
    OnConsented(boolean isUnderGDPR);

    public static native void
    OnRegisterNotifications();

    public static native void
    nativeSetBannerHeight(int height);

    static void
    setAdsConfig(final String bannerAdUnit,
                 final String interstitialAdUnit,
                 final String interstitialAdUnitHigh,
                 final String interstitialAdUnitMedium,
                 final String rewardedAdUnit,
                 final int interstitialShowTimeLimitI,
                 final int interstitialShowTimeLimitR,
                 final boolean ccpaApply,
                 final boolean ccpaOptOut,
                 final boolean selectiveInit,
                 final boolean disableAutoRetries) {
        // Time limits and privacy flags are set before ApplyExternalConfig, in the same
        // main-thread task, so the config is applied with them already in place.
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager.instance.interstitialShowTimeLimitI.set(interstitialShowTimeLimitI);
                AdManager.instance.interstitialShowTimeLimitR.set(interstitialShowTimeLimitR);
                AdManager.instance.SetPrivacy(ccpaApply, ccpaOptOut);
                AdManager.Config cfg = new AdManager.Config();
                cfg.bannerAdUnit = bannerAdUnit;
                cfg.interstitialAdUnit = interstitialAdUnit;
                cfg.interstitialAdUnitHigh = interstitialAdUnitHigh;
                cfg.interstitialAdUnitMedium = interstitialAdUnitMedium;
                cfg.rewardedAdUnit = rewardedAdUnit;
                AdManager.instance.ApplyExternalConfig(cfg, selectiveInit, disableAutoRetries);
            }
        });
    }


    public static void
    ManagePrivacySettings() {
        runOnUiThread(new Runnable() {
            public void run() {
                AdManager.instance.managePrivacySettings();
            }
        });
    }

    public static void
    RunRateFlow() {
        // Runs on the caller's thread. Step one asks for review info, step two launches the review
        // with the current activity, and each outcome is logged and sent to native on the GL
        // thread.
        ReviewManager rm = ReviewManagerFactory.create(instance.activeActivity);

        Task<ReviewInfo> first = rm.requestReviewFlow();
        first.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // The activity is read again when the answer arrives. If it is gone, an assert
                    // and an internal_error event are recorded, and neither native callback runs.
                    if (instance == null || instance.activeActivity == null) {
                        String errmsg = "RunRateFlow.activeActivity" + ".null";
                        OnAssert(errmsg);
                        Bundle params = new Bundle();
                        params.putString("source", errmsg);
                        logEvent("internal_error", params);
                        return;
                    }
                    ReviewInfo info = task.getResult();
                    Task<Void> second = rm.launchReviewFlow(instance.activeActivity, info);
                    // Any completion of the launch task, successful or not, is reported as
                    // rate.completed.
                    second.addOnCompleteListener(new OnCompleteListener<Void>() {
                        public void onComplete(Task<Void> task) {
                            Bundle params = new Bundle();
                            params.putString("state", "rate.completed");
                            logEvent("app_state", params);
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                public void run() {
                                    RateFlowCompleted();
                                }
                            });
                        }
                    });
                } else {
                    Exception ex = task.getException();
                    String ex_message = ex.getMessage();
                    int code;
                    // The failure code is the ReviewException error code; 9998 marks
                    // RuntimeExecutionException and 9999 marks any other exception. The code is
                    // logged with the message and passed to RateFlowFailed.
                    if (ex instanceof ReviewException) {
                        code = ((ReviewException) ex).getErrorCode();
                    } else if (ex instanceof RuntimeExecutionException) {
                        code = 9998;
                    } else {
                        code = 9999;
                    }
                    Bundle params = new Bundle();
                    params.putString("state", "rate.failed");
                    params.putInt("code", code);
                    params.putString("source", ex_message);
                    logEvent("app_state", params);
                    // A final copy is needed because code is assigned in branches and so cannot be
                    // captured by the anonymous Runnable.
                    final int fcode = code;
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        public void run() {
                            RateFlowFailed(fcode);
                        }
                    });
                }
            }
        });
    }

    static native void
    RateFlowCompleted();

    static native void
    RateFlowFailed(int code);

    public static void
    TriggerInstallTracking(Context context) {
        // Works once per install: the flag is stored only after an OK response. Unsupported,
        // unavailable and disconnected outcomes log an event but leave the flag unset, so a later
        // call tries again.
        if (instance.preferences.getBoolean("isInstallReferrerDone", false)) {
            return;
        }

        // Connect an install referral client and the response callback from Play Store.
        InstallReferrerClient referrerClient;
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int i) {
                switch (i) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        {
                            Bundle params = new Bundle();
                            // details stays null on RemoteException or a null response. The "type"
                            // value records which case happened, and the referrer fields are added
                            // only when details exist.
                            ReferrerDetails details = null;
                            try {
                                details = referrerClient.getInstallReferrer();
                                params.putString("type", details != null ? "ok" : "response.null");
                            }
                            catch (RemoteException e) {
                                params.putString("type", "exception.getInstallReferrer");
                            }
                            if (details != null) {
                                String url = details.getInstallReferrer();
                                // Both timestamps are seconds since the epoch, stored as longs.
                                long clickTime = details.getReferrerClickTimestampSeconds();
                                long appInstallTime = details.getInstallBeginTimestampSeconds();
                                boolean instantExperienceLaunched = details.getGooglePlayInstantParam();
                                params.putString("url", url);
                                params.putLong("clickTime", clickTime);
                                params.putLong("installTime", appInstallTime);
                                params.putBoolean("experienceLaunched", instantExperienceLaunched);
                            }
                            logEvent("app_installReferrer", params);

                            // The connection is ended only in the OK branch, after the referrer
                            // has been read.
                            referrerClient.endConnection();

                            SharedPreferences.Editor ed = instance.preferences.edit();
                            ed.putBoolean("isInstallReferrerDone", true);
                            ed.apply();
                        }
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        {
                            Bundle params = new Bundle();
                            params.putString("type", "featureNotSupported");
                            logEvent("app_installReferrer", params);
                        }
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        {
                            Bundle params = new Bundle();
                            params.putString("type", "serviceUnavailable");
                            logEvent("app_installReferrer", params);
                        }
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                {
                    Bundle params = new Bundle();
                    params.putString("type", "serviceDisconnected");
                    logEvent("app_installReferrer", params);
                }
            }
        });
    }

    public static void
    scheduleNotification(int test_delay, String title, String text, long delay, String cchannel, int identifier) {
        // All arguments pass through unchanged, plus the icon id stored on the instance.
        AppNotificationPublisher.scheduleNotification(getContext(), instance.defaultNotificationsIcon, test_delay, title, text, delay, cchannel, identifier);
    }

    public static void
    clearNotifications() {
        // Cancels ids 1 through 10 inclusive, which is ten calls. Ids outside that range are left
        // untouched.
        int start_id = 1;
        int end_id = 10;    // included
        for (int id = start_id; id <= end_id; id++) {
            AppNotificationPublisher.cancelNotification(getContext(), id);
        }
    }

    public static void
    registerNotifications() {
        AppNotificationPublisher.registerNotifications(getContext(), new AppNotificationPublisher.IRegisterHandler() {
            @Override
            public void onCompleted(boolean isFailed, boolean inThread) {
                // When inThread is true, OnRegisterNotifications is called on the current thread;
                // otherwise it is posted to the GL thread.
                if (inThread) {
                    AppHelper.OnRegisterNotifications();
                } else {
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        public void run() {
                            AppHelper.OnRegisterNotifications();
                        }
                    });
                }
            }
        });
    }

    /**
     * Native event protocol used by _logEvent: start returns a handle, each parameter is added to
     * that handle, and end closes it with a report flag.
     */
    public static native long
    nativeEventStart(String name);

    public static native void
    nativeEventEnd(long handle, boolean report);

    public static native void
    nativeEventAddParamLong(long handle, String name, long value);

    public static native void
    nativeEventAddParamDouble(long handle, String name, double value);

    public static native void
    nativeEventAddParamString(long handle, String name, String value);

    public static void
    CheckPreviousExit(final Context ctx) {
        // Exit history exists only from Android R; older versions return without calling
        // OnPreviousExit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        final int pid = 0;
        final int maxNum = 0;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // pid 0 and maxNum 0 ask for every recorded exit of this package, so each stored record is
        // reported, not just the latest one.
        List<ApplicationExitInfo> exitList = am.getHistoricalProcessExitReasons(null, pid, maxNum);
        for (ApplicationExitInfo exitInfo : exitList) {
            String reasonText = null;
            switch (exitInfo.getReason()) {
                case ApplicationExitInfo.REASON_ANR:
                    reasonText = "REASON_ANR";
                    break;
                case ApplicationExitInfo.REASON_CRASH:
                    reasonText = "REASON_CRASH";
                    break;
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    reasonText = "REASON_CRASH_NATIVE";
                    break;
                case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                    reasonText = "REASON_DEPENDENCY_DIED";
                    break;
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    reasonText = "REASON_EXCESSIVE_RESOURCE_USAGE";
                    break;
                case ApplicationExitInfo.REASON_EXIT_SELF:
                    reasonText = "REASON_EXIT_SELF";
                    break;
                case ApplicationExitInfo.REASON_FREEZER:
                    reasonText = "REASON_FREEZER";
                    break;
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    reasonText = "REASON_INITIALIZATION_FAILURE";
                    break;
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    reasonText = "REASON_LOW_MEMORY";
                    break;
                case ApplicationExitInfo.REASON_OTHER:
                    reasonText = "REASON_OTHER";
                    break;
                case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                    reasonText = "REASON_PACKAGE_STATE_CHANGE";
                    break;
                case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                    reasonText = "REASON_PACKAGE_UPDATED";
                    break;
                case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                    reasonText = "REASON_PERMISSION_CHANGE";
                    break;
                case ApplicationExitInfo.REASON_SIGNALED:
                    reasonText = "REASON_SIGNALED";
                    break;
                case ApplicationExitInfo.REASON_UNKNOWN:
                    reasonText = "REASON_UNKNOWN";
                    break;
                case ApplicationExitInfo.REASON_USER_REQUESTED:
                    reasonText = "REASON_USER_REQUESTED";
                    break;
                case ApplicationExitInfo.REASON_USER_STOPPED:
                    reasonText = "REASON_USER_STOPPED";
                    break;
                default:
                    // A reason code missing from the list above is passed on as its decimal number
                    // in string form.
                    reasonText = String.valueOf(exitInfo.getReason());
                    break;
            }
            // Each record is passed straight to native code on the current thread, so the native
            // library must already be loaded.
            OnPreviousExit(reasonText,
                           exitInfo.getTimestamp(), exitInfo.getDescription(),
                           exitInfo.getImportance(), exitInfo.getStatus());
        }
    }

    static native void
    OnPreviousExit(String reason, long timestamp, String description, int importance, int status);

    public static native long
    nativeGetIncUserEventIndex();

    private static void
    _logEvent(String name, Bundle params, boolean nativeLog) {
        if (name != null) {
            // Connection type is added only for internal_error, error_download and names starting
            // with "ad_". A null bundle is created for these cases only.
            if (name.equals("internal_error") || name.equals("error_download") || name.startsWith("ad_")) {
                if (params == null) {
                    params = new Bundle();
                }
                // The parameter bundle is changed in place, so the caller's Bundle gains the
                // connection key and, below, ueind.
                params.putString("connection", ConnectionHelper.instance.getConnection(getContext()));
            }
        }
        // Native mirroring needs both the loaded library and nativeLog; logEventFromNative passes
        // false so events that came from native code are not sent back to it.
        if (instance.isLibraryLoaded.get() && nativeLog) {
            if (params == null) {
                params = new Bundle();
            }

            // ueind comes from the native counter and is added before the loop, so it is both
            // mirrored and sent to Analytics.
            params.putLong("ueind", nativeGetIncUserEventIndex());

            long root = nativeEventStart(name);
            Set<String> keys = params.keySet();
            for (String key : keys) {
                Object val = params.get(key);
                // Types are mapped to the three native adders: Boolean becomes 1 or 0, Integer is
                // widened to long, null values are skipped, and other types are sent as
                // "unknownType". Example: Integer count 3 becomes a long param of 3.
                if (val == null) {
                    continue;
                } else if (val instanceof String) {
                    nativeEventAddParamString(root, key, (String)val);
                } else if (val instanceof Long) {
                    nativeEventAddParamLong(root, key, (Long)val);
                } else if (val instanceof Double) {
                    nativeEventAddParamDouble(root, key, (Double)val);
                } else if (val instanceof Boolean) {
                    nativeEventAddParamLong(root, key, (Boolean)val ? 1 : 0);
                } else if (val instanceof Integer) {
                    nativeEventAddParamLong(root, key, (Integer)val);
                } else {
                    nativeEventAddParamString(root, key, "unknownType");
                }
            }
            nativeEventEnd(root, true);
        }
        // Only the Analytics send is skipped; the native mirroring above has already happened.
        if (instance.IsSkipLogEvents) {
            return;
        }
        // Names outside the three special cases go to Analytics with their params unchanged, even
        // when params is null.
        instance.firebaseAnalytics.logEvent(name, params);
    }

    public static void
    logEventFromNative(String name, Bundle params) {
        // nativeLog false: the event is sent to Analytics only, not mirrored back into native
        // code.
        _logEvent(name, params, false);
    }

    public static void
    logEvent(String name, Bundle params) {
        _logEvent(name, params, true);
    }

    public static void
    OnAssert(String action) {
        // Records a non-fatal Throwable whose message is the action text. The app keeps running.
        FirebaseCrashlytics cr = FirebaseCrashlytics.getInstance();
        if (cr != null) {
            cr.recordException(new Throwable(action));
        }
    }

    public static int
    getFirstDayOfWeek() {
        // Returns the Calendar constant for the default locale, such as 1 for SUNDAY or 2 for
        // MONDAY.
        Calendar calendar = Calendar.getInstance();
        return calendar.getFirstDayOfWeek();
    }

    public static String
    getLocalizedMonth(int month) {
        // month is 1-based and is turned into Calendar's 0-based value. The year and day are fixed
        // because only the month name is formatted. Example: 3 gives the first of March and its
        // localized name.
        Calendar cal = new GregorianCalendar(2020, month - 1, 1);
        String date = DateUtils.formatDateTime(getContext(), cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_NO_YEAR);

        // make first char uppercase
        if (date.length() >= 1) {
            // Some locales give lowercase month names, so only the first character is raised and
            // the rest is kept.
            date = date.substring(0, 1).toUpperCase() + date.substring(1);
        }
        return date;
    }

    public static String
    getLocalizedDay(int year, int month, int day) {
        // GregorianCalendar is lenient, so values out of range roll over. Example: year 2021,
        // month 1, day 32 formats as the first of February.
        final Calendar cal = new GregorianCalendar(year, month - 1, day);
        java.text.DateFormat sdf = DateFormat.getMediumDateFormat(getContext());

        Date date = cal.getTime();
        String res = sdf.format(date);
        return res;
    }

    public static String
    getLocalizedDayLong(int year, int month, int day) {
        final Calendar cal = new GregorianCalendar(year, month - 1, day);
        // Same conversion as getLocalizedDay, with the long date format from the user's settings.
        java.text.DateFormat sdf = DateFormat.getLongDateFormat(getContext());

        Date date = cal.getTime();
        String res = sdf.format(date);
        return res;
    }

    public static int
    getTimezoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        long timeMillis = (new Date()).getTime();
        // The offset is taken at the current instant, so it includes daylight saving time.
        // Example: UTC+5:30 gives 19800000 ms, which is returned as 19800 seconds.
        int timeOffset = timeZone.getOffset(timeMillis);
        timeOffset /= 1000;
        return timeOffset;
    }

    private static String capitalize(String s) {
        // Null or empty input is returned as-is.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        final char[] arr = s.toCharArray();
        final StringBuilder builder = new StringBuilder();
        boolean capitalizeNext = true;
        for (final char c : arr) {
            // The flag stays set across non-letters until a letter is found. Example: "1st x"
            // becomes "1St X", since '1' leaves the flag on for 's'.
            if (capitalizeNext && Character.isLetter(c)) {
                builder.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    public static void
    setUserId(String id) {
        // The same id is given to Analytics and to Crashlytics, so reports from both can be
        // matched.
        instance.firebaseAnalytics.setUserId(id);
        FirebaseCrashlytics.getInstance().setUserId(id);
    }

    public static Context
    getContext() {
        // Prefers the tracked activity, which is needed for starting activities and showing
        // dialogs, and falls back to the engine's context when none is set.
        if (instance.activeActivity != null) {
            return instance.activeActivity;
        }
        return Cocos2dxActivity.getContext();
    }

    /**
     * Lazily filled by HapticVibrate.
     */
    static Vibrator vibrator = null;
    static Handler handlerUiThread = null;
    public static void
    runOnUiThread(final Runnable runnable) {
        if (handlerUiThread == null) {
            handlerUiThread = new Handler(Looper.getMainLooper());
        }
        handlerUiThread.post(runnable);
    }

    /**
     * Pairs a permission request code with the callback that handles its result.
     */
    private class RequestCallbackItem {
        public int requestCode = 0;
        public IRequestCallback callback = null;
    }
    ArrayList<RequestCallbackItem> permissionCallbackRequests = new ArrayList<>();
    /**
     * Pre-incremented on registration, so the first code is 3001, then 3002, and codes stay unique
     * for this instance.
     */
    int permissionCallbackRequestCode = 3000;

    public int
    registerPermissionCallbackRequest(IRequestCallback callback) {
        RequestCallbackItem it = new RequestCallbackItem();
        it.requestCode = ++permissionCallbackRequestCode;
        it.callback = callback;
        permissionCallbackRequests.add(it);
        return it.requestCode;
    }
    public void
    onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i=0; i < permissionCallbackRequests.size(); i++) {
            RequestCallbackItem it = permissionCallbackRequests.get(i);
            if (it.requestCode == requestCode) {
                permissionCallbackRequests.remove(i);
                i--;
                it.callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public SharedPreferences preferences = null;
    /**
     * True while at least one activity is resumed.
     */
    public boolean isAppForeground() {
        return _nActiveActivities.get() > 0;
    }
    /**
     * Resume increments and pause decrements. Example: A resumed (1), B resumed before A pauses
     * (2), A paused (1): the app stays foreground and the marker is kept.
     */
    AtomicInteger _nActiveActivities = new AtomicInteger(0);
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        String act_name;
        act_name = (activity == null) ? "null" : activity.toString();
        FirebaseCrashlytics cr = FirebaseCrashlytics.getInstance();
        cr.log("onActivityStopped:" + act_name);
        Bundle params = new Bundle();
        params.putString("state", "LC.onActivityStopped");
        params.putString("source", act_name);
        params.putInt("count", _nActiveActivities.get());
        logEvent("app_state", params);
    }
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        String act_name;
        act_name = (activity == null) ? "null" : activity.toString();
        FirebaseCrashlytics cr = FirebaseCrashlytics.getInstance();
        cr.log("onActivityStarted:" + act_name);
        Bundle params = new Bundle();
        params.putString("state", "LC.onActivityStarted");
        params.putString("source", act_name);
        params.putInt("count", _nActiveActivities.get());
        logEvent("app_state", params);
    }
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        String act_name;
        act_name = (activity == null) ? "null" : activity.toString();
        FirebaseCrashlytics cr = FirebaseCrashlytics.getInstance();
        cr.log("onActivitySaveInstanceState:" + act_name);
        Bundle params = new Bundle();
        params.putString("state", "LC.onActivitySaveInstanceState");
        params.putString("source", act_name);
        params.putInt("count", _nActiveActivities.get());
        logEvent("app_state", params);
    }
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // verForeground is rewritten on every resume, so a process that dies while resumed leaves
        // the version for the next InitializeInstance to turn into a crash record.
        int count = _nActiveActivities.incrementAndGet();
        boolean isForeground = count > 0;
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("verForeground", getAppVersion());
            ed.apply();
        } else {
            String errmsg = "onActivityResumed" + ".preferences";
            OnAssert(errmsg);
            Bundle params = new Bundle();
            params.putString("source", errmsg);
            logEvent("internal_error", params);
        }
        String act_name;
        act_name = (activity == null) ? "null" : activity.toString();
        FirebaseCrashlytics cr = FirebaseCrashlytics.getInstance();
        cr.log("onActivityResumed:" + act_name);
        Bundle params = new Bundle();
        params.putString("state", "LC.onActivityResumed");
        params.putString("source", act_name);
        params.putInt("count", _nActiveActivities.get());
        logEvent("app_state", params);
        // The native side is told the foreground state after each resume; the count is always at
        // least 1 here.
        nativeSetAppForeground(isForeground);
    }
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // The marker is removed only when the count reaches 0, so moving between activities keeps
        // it in place.
        int count = _nActiveActivities.decrementAndGet();
        boolean isForeground = count > 0;

        if (preferences != null) {
            if (!isForeground) {
                SharedPreferences.Editor ed = preferences.edit();
                ed.remove("verForeground");
                ed.apply();
            }
        } else {
            String errmsg = "onActivityPaused" + ".preferences";
            OnAssert(errmsg);
            Bundle params = new Bundle();
            params.putString("source", errmsg);
            logEvent("internal_error", params);
        }
        String act_name;
        act_name = (activity == null) ? "null" : activity.toString();
        FirebaseCrashlytics cr = FirebaseCrashlytics.getInstance();
        cr.log("onActivityPaused:" + act_name);
        Bundle params = new Bundle();
        params.putString("state", "LC.onActivityPaused");
        params.putString("source", act_name);
        params.putInt("count", _nActiveActivities.get());
        logEvent("app_state", params);
        nativeSetAppForeground(isForeground);
    }
    public static native void
    nativeSetAppForeground(boolean foreground);

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        String act_name;
        act_name = (activity == null) ? "null" : activity.toString();
        FirebaseCrashlytics cr = FirebaseCrashlytics.getInstance();
        cr.log("onActivityDestroyed:" + act_name);
        Bundle params = new Bundle();
        params.putString("state", "LC.onActivityDestroyed");
        params.putString("source", act_name);
        params.putInt("count", _nActiveActivities.get());
        logEvent("app_state", params);
    }
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        String act_name;
        act_name = (activity == null) ? "null" : activity.toString();
        FirebaseCrashlytics cr = FirebaseCrashlytics.getInstance();
        cr.log("onActivityCreated:" + act_name);
        Bundle params = new Bundle();
        params.putString("state", "LC.onActivityCreated");
        params.putString("source", act_name);
        params.putInt("count", _nActiveActivities.get());
        logEvent("app_state", params);
    }

    public static void
    showMediationDebugger() {
        // Called directly on the caller's thread, not posted to the main thread like most ad
        // calls.
        AdManager.instance.showMediationDebugger();
    }

    /**
     * Receives the same request code and arrays that were passed to onRequestPermissionsResult.
     */
    public interface IRequestCallback {
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

}
