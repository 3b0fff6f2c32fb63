/*
 * Robolectric tests that drive AdManager through AppHelper's static entry points and check views,
 * dialogs and the "AdNetwork" and "engine" logs of the test base. Most steps post work to the main
 * looper. idle runs the queued tasks, and idleFor moves the looper clock forward, which also
 * advances SystemClock.elapsedRealtime for the time limits and the retry delay.
 */
package com.LorroVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdManagerTest extends AppTestBase {

    /**
     * Passes a fixed "banner" unit, then idles so the network's init callback runs.
     */
    private static void configure(String interstitial, String high, String medium, String rewarded,
                                  int limitI, int limitR, boolean disableAutoRetries) {
        AppHelper.setAdsConfig("banner", interstitial, high, medium, rewarded, limitI, limitR, false, false, false, disableAutoRetries);
        idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void bannerIsShownHiddenAndPlaced() {
        AppActivity activity = start().get();
        // Requested before configure, so the banner appears only through onInitialized replaying
        // bannerVisible.
        AppHelper.AdsBannerShow(true);
        configure("i", "", "", "r", 0, 0, false);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // addContentView appends, so the banner is the content view's last child.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);

        AppHelper.AdsSetBannerPosition("top", 10, 20);
        AppHelper.OnSetBannerHeight(120);
        idle();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.TOP, lp.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(10, lp.topMargin);
        assertEquals(20, lp.bottomMargin);
        assertEquals(120, lp.height);

        AppHelper.AdsBannerShow(false);
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void resolvedBannerHeightReachesTheEngine() {
        AppActivity activity = start().get();
        configure("i", "", "", "r", 0, 0, false);
        AppHelper.AdsTriggerResolveBannerHeight();
        idle();
        // No banner exists yet, so 0 is sent.
        assertEquals("nativeSetBannerHeight(0)", last("engine"));

        AppHelper.AdsBannerShow(true);
        AppHelper.AdsTriggerResolveBannerHeight();
        idle();
        // The expected height is 50 dp in pixels; at density 2.0 that is 100.
        int px = Math.round(50 * activity.getResources().getDisplayMetrics().density);
        assertEquals("nativeSetBannerHeight(" + px + ")", last("engine"));
    }

    @Test
    public void interstitialShowsOnlyWhenEnabledAndLoaded() {
        start();
        configure("plain", "high", "medium", "r", 0, 0, false);
        // Refused because interstitials are still disabled, even though config is set.
        assertFalse(AppHelper.AdsInterstitialShow("menu"));

        AppHelper.AdsInterstitialEnable(true);
        idle();
        assertTrue(AppHelper.AdsInterstitialShow("menu"));
        idle();
        // High is the first cascade step, so it is the unit shown.
        assertTrue(logs("AdNetwork").contains("show high at menu"));
        assertEquals("OnInterstitialImpression()", last("engine"));

        AppHelper.AdsInterstitialEnable(false);
        idle();
        // Disabling refuses the show at once, whatever is loaded.
        assertFalse(AppHelper.AdsInterstitialShow("menu"));
    }

    @Test
    public void interstitialFallsBackFromHighToMediumToPlain() {
        start();
        configure("plain", "", "", "r", 0, 0, false);
        AppHelper.AdsInterstitialEnable(true);
        idle();

        assertTrue(AppHelper.AdsInterstitialShow("menu"));
        idle();
        // Entries 2 to 4 are the cascade: the empty High and Medium loads fail before plain loads.
        assertEquals(java.util.Arrays.asList("load ", "load ", "load plain"), logs("AdNetwork").subList(2, 5));
        assertTrue(logs("AdNetwork").contains("show plain at menu"));
    }

    @Test
    public void interstitialIsRefusedInsideEachTimeLimit() {
        start();
        configure("plain", "", "", "rewarded", 30, 10, false);
        AppHelper.AdsInterstitialEnable(true);
        AppHelper.AdsRewardedEnable(true);
        idle();

        assertTrue(AppHelper.AdsInterstitialShow("a"));
        idle();
        assertFalse(AppHelper.AdsInterstitialShow("b"));
        idleFor(30);
        // Exactly 30 s after closing: 30000 ms is not below 30000, so the show passes.
        assertTrue(AppHelper.AdsInterstitialShow("c"));
        idle();

        // Lets the interstitial limit run out, so only the 10 s rewarded limit applies next.
        idleFor(30);
        assertTrue(AppHelper.AdsRewardedShow("shop"));
        idle();
        assertFalse(AppHelper.AdsInterstitialShow("d"));
        idleFor(10);
        assertTrue(AppHelper.AdsInterstitialShow("e"));
    }

    @Test
    public void rewardedIsReadyShownAndRewarded() {
        start();
        configure("plain", "", "", "rewarded", 0, 0, false);
        assertFalse(AppHelper.AdsRewardedIsReady());
        assertFalse(AppHelper.AdsRewardedShow("shop"));

        AppHelper.AdsRewardedEnable(true);
        idle();
        assertTrue(AppHelper.AdsRewardedIsReady());
        assertTrue(AppHelper.AdsRewardedShow("shop"));
        idle();

        assertTrue(logs("engine").contains("OnShouldReward()"));
        // Ready again because onHidden reloaded the rewarded unit.
        assertTrue(AppHelper.AdsRewardedIsReady());
    }

    @Test
    public void failedLoadIsRetriedUnlessAutoRetriesAreDisabled() {
        start();
        AppHelper.AdsInterstitialEnable(true);
        configure("", "", "", "rewarded", 0, 0, true);
        // Two retry delays pass with no new load, since retries are disabled.
        idleFor(60);
        assertEquals(3, logs("AdNetwork").stream().filter(l -> l.equals("load ")).count());
        assertFalse(AppHelper.AdsInterstitialShow("menu"));

        configure("", "", "", "rewarded", 0, 0, false);
        // Reconfiguring reruns init, whose callback starts a fresh cascade of three more loads.
        assertEquals(6, logs("AdNetwork").stream().filter(l -> l.equals("load ")).count());
        idleFor(30);
        // One RETRY_DELAY_MS later, the retry runs the cascade again.
        assertEquals(9, logs("AdNetwork").stream().filter(l -> l.equals("load ")).count());
    }

    @Test
    public void privacyFormResetsThenReportsConsent() {
        start();
        AppHelper.ManagePrivacySettings();
        idle();
        assertEquals("OnResetConsented()", last("engine"));

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("OnConsented(false)", last("engine"));

        AppHelper.showMediationDebugger();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The debugger opens a new dialog, not the privacy form.
        assertFalse(form == ShadowAlertDialog.getLatestAlertDialog());
    }
}
