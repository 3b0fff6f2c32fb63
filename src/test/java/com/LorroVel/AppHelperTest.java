/*
 * Robolectric tests for AppHelper, observed through the "engine", "FirebaseAnalytics" and
 * "FirebaseCrashlytics" logs of the test base and through shared preferences. They cover exit
 * reports at start-up, crash detection from a foreground flag left in preferences, foreground
 * tracking, routing of events by parameter type, and the device, date and haptic helpers.
 */
package com.LorroVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Vibrator;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;

public class AppHelperTest extends AppTestBase {

    @Test
    public void startLoadsTheEngineAndReportsPreviousExits() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Two exit records: a known reason, printed by its constant name, and an unknown reason
        // 99, printed as a number.
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(1234).setDescription("stuck").build());
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(99).setTimestamp(5678).setDescription("new").build());

        start();

        assertTrue(AppHelper.instance.isLibraryLoaded.get());
        assertTrue(logs("engine").stream().anyMatch(l -> l.startsWith("OnPreviousExit(REASON_ANR, 1234, stuck, ")));
        assertTrue(logs("engine").stream().anyMatch(l -> l.startsWith("OnPreviousExit(99, 5678, new, ")));
    }

    @Test
    public void processKilledWhileResumedIsReportedOnceOnConsent() {
        start();
        // Dropping the instance and starting again acts as a new process after one that was still
        // resumed.
        AppHelper.instance = null;
        start();

        AppHelper.CallbackOnConsented(false);
        // The second consent does not log the crash again.
        AppHelper.CallbackOnConsented(false);

        // ver=1.0 comes from the verForeground value saved while the app was resumed.
        assertEquals(1, logs("FirebaseAnalytics").stream().filter(l -> l.startsWith("logEvent app_user_crash") && l.endsWith("ver=1.0")).count());
        assertEquals("OnConsented(false)", last("engine"));
    }

    @Test
    public void leftoverForegroundFlagAloneIsReportedAsUnknownVersion() {
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("AppHelper", Context.MODE_PRIVATE);
        // Only the flag is set, with no version, so the report carries ver=unk.
        p.edit().putBoolean("isForeground", true).commit();

        start();
        AppHelper.CallbackOnConsented(true);

        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(l -> l.startsWith("logEvent app_user_crash") && l.endsWith("ver=unk")));
        assertFalse(p.contains("isForeground"));
        assertEquals("OnConsented(true)", last("engine"));
    }

    @Test
    public void resumedActivitiesKeepTheAppForeground() {
        ActivityController<AppActivity> app = start();
        SharedPreferences p = AppHelper.instance.preferences;
        assertTrue(AppHelper.instance.isAppForeground());
        // The version is saved while in the foreground and cleared on pause.
        assertEquals("1.0", p.getString("verForeground", null));
        assertTrue(logs("engine").contains("nativeSetAppForeground(true)"));

        app.pause();

        assertFalse(AppHelper.instance.isAppForeground());
        assertNull(p.getString("verForeground", null));
        assertEquals("nativeSetAppForeground(false)", last("engine"));
        assertTrue(last("FirebaseAnalytics").contains("state=LC.onActivityPaused"));
    }

    @Test
    public void eventsGoToAnalyticsAndToTheEngineByType() {
        start();
        Bundle params = new Bundle();
        params.putString("s", "text");
        params.putInt("i", 7);
        params.putBoolean("b", true);
        params.putDouble("d", 1.5);
        params.putFloat("f", 2f);

        AppHelper.logEvent("level_end", params);

        String start = logs("engine").stream().filter(l -> l.startsWith("nativeEventStart(level_end)")).findFirst().get();
        // The engine's event handle is the text after "= " in the start line.
        String h = start.substring(start.indexOf("= ") + 2);
        // int and boolean go as Long, with true as 1, and double goes as Double; float arrives as
        // the string unknownType.
        assertTrue(logs("engine").containsAll(java.util.Arrays.asList(
                "nativeEventAddParamString(" + h + ", s, text)", "nativeEventAddParamLong(" + h + ", i, 7)",
                "nativeEventAddParamLong(" + h + ", b, 1)", "nativeEventAddParamDouble(" + h + ", d, 1.5)",
                "nativeEventAddParamString(" + h + ", f, unknownType)", "nativeEventEnd(" + h + ", true)")));
        // Analytics receives the parameters in name order, plus a ueind entry.
        assertTrue(last("FirebaseAnalytics").startsWith("logEvent level_end b=true d=1.5 f=2.0 i=7 s=text ueind="));

        AppHelper.logEvent("internal_error", null);
        // Error events gain a connection parameter; the default shadow network is cellular.
        assertTrue(last("FirebaseAnalytics").startsWith("logEvent internal_error connection=cellular "));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHelper.logEvent("ad_failed", null);
        assertTrue(last("FirebaseAnalytics").startsWith("logEvent ad_failed connection=none "));

        // Events from native go to analytics only, not back to the engine.
        AppHelper.logEventFromNative("from_native", null);
        assertEquals("logEvent from_native", last("FirebaseAnalytics"));
        assertFalse(logs("engine").stream().anyMatch(l -> l.contains("from_native")));

        // Reinitialising with true keeps engine delivery but stops analytics logging.
        AppHelper.InitializeInstance(RuntimeEnvironment.getApplication(), true);
        AppHelper.logEvent("skipped", null);
        assertTrue(logs("engine").stream().anyMatch(l -> l.startsWith("nativeEventStart(skipped)")));
        assertFalse(logs("FirebaseAnalytics").stream().anyMatch(l -> l.contains("skipped")));
    }

    @Test
    public void assertsAndUserIdGoToTheServices() {
        start();

        AppHelper.OnAssert("level.null");
        AppHelper.setUserId("u42");

        assertTrue(logs("FirebaseCrashlytics").contains("recordException java.lang.Throwable: level.null"));
        assertTrue(logs("FirebaseCrashlytics").contains("setUserId u42"));
        assertEquals("setUserId u42", last("FirebaseAnalytics"));
    }

    @Test
    public void deviceAndAppFacts() {
        start();
        ShadowBuild.setManufacturer("abc");
        ShadowBuild.setModel("abc one");
        // A model that already starts with the manufacturer is only capitalised word by word.
        assertEquals("Abc One", AppHelper.getDeviceName());
        ShadowBuild.setModel("One");
        // Otherwise the manufacturer is prefixed, giving the same name.
        assertEquals("Abc One", AppHelper.getDeviceName());

        Context c = RuntimeEnvironment.getApplication();
        assertEquals("1.0", AppHelper.getAppVersion());
        // 35 is the SDK level the tests run against.
        assertEquals(35, AppHelper.getOsVer());
        assertEquals(c.getExternalFilesDir(null).getAbsolutePath(), AppHelper.getPathDocuments());
        assertEquals(c.getExternalCacheDir().getAbsolutePath(), AppHelper.getPathCache());
    }

    @Test
    public void monthOneIsJanuaryInEveryLocalizedDate() {
        start();
        // Months are 1-based here, while Calendar numbers January as 0.
        assertEquals("January", AppHelper.getLocalizedMonth(1));
        assertEquals("Jan 5, 2026", AppHelper.getLocalizedDay(2026, 1, 5));
        assertEquals("January 5, 2026", AppHelper.getLocalizedDayLong(2026, 1, 5));
        assertEquals(Calendar.SUNDAY, AppHelper.getFirstDayOfWeek());

        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // Kolkata is UTC+5:30, so the offset is 5.5 * 3600 = 19800 seconds.
            assertEquals(19800, AppHelper.getTimezoneOffset());
        } finally {
            // Restored so that the changed default zone does not leak into other tests.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void hapticVibratesFor50Milliseconds() {
        AppActivity activity = start().get();

        AppHelper.HapticVibrate();
        idle();

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration lasts 50 ms.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }
}
