/*
 * Prints values rather than asserting them: it resets AppHelper.instance, launches AppActivity,
 * queries a few values, then configures ads and enables, checks and shows a rewarded ad, printing
 * each answer. The stubs' log lines show what the calls reached.
 */
package com.LorroVel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: starts the app and plays the engine's part with a few of AppHelper's
 * static calls, printing what comes back and what the stand-ins log.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    @Test
    public void engineCallsTheBridge() {
        // Sends every Log line, including the stubs' tags, to standard output for this run.
        ShadowLog.stream = System.out;
        AppHelper.instance = null;
        Robolectric.buildActivity(AppActivity.class).setup();

        System.out.println("getAppVersion() = " + AppHelper.getAppVersion());
        System.out.println("getDeviceName() = " + AppHelper.getDeviceName());
        System.out.println("getLocalizedDayLong(2026, 12, 16) = " + AppHelper.getLocalizedDayLong(2026, 12, 16));

        AppHelper.setAdsConfig("banner", "interstitial", "", "", "rewarded", 30, 10, false, false, false, false);
        AppHelper.AdsRewardedEnable(true);
        // Runs any main-thread work queued by AdsRewardedEnable before readiness is queried.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("AdsRewardedIsReady() = " + AppHelper.AdsRewardedIsReady());
        System.out.println("AdsRewardedShow(shop) = " + AppHelper.AdsRewardedShow("shop"));
        // Lets work posted by the show call run, so its log lines are printed before the test
        // ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
