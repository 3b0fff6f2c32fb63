/*
 * Drives banner, interstitial and rewarded ads over the AdNetwork API and reports their events to
 * the engine. ApplyExternalConfig must run first. Config stays null until the network's init
 * callback, and every load or banner creation returns early until then. After that, the callback
 * replays the requested banner state and starts loads for whatever is already enabled.
 * Interstitials load through a High, Medium, plain cascade, and rewarded ads load through one
 * unit; a failure at the end schedules a repeat on the main looper. The loaded, enabled and
 * last-closed fields are volatile because the engine thread reads them while UI-thread callbacks
 * write them.
 */
package com.LorroVel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxHelper;

import adnetwork.AdNetwork;

/**
 * Banner, interstitial and rewarded ads through the ad network. Called on the UI thread, except
 * InterstitialShow, RewardedIsReady and RewardedShow, which AppHelper calls on the engine's
 * thread. Native callbacks go to the engine through Cocos2dxHelper.runOnGLThread.
 */
public class AdManager {

    /**
     * Assigned by AppInitializer.initialize; null until then.
     */
    public static AdManager instance = null;

    /**
     * Milliseconds before a failed load is tried again, unless auto retries are disabled.
     */
    static final long RETRY_DELAY_MS = 30000;

    /**
     * "top" or "bottom".
     */
    public String bannerPosition = "bottom";
    /**
     * Pixel values that BannerUpdate applies as the banner's top and bottom margins.
     */
    public int bannerPositionAddTop = 0;
    public int bannerPositionAddBottom = 0;
    /**
     * Banner height in pixels given by the engine; 0 keeps the network's own height.
     */
    public int bannerHeight = 0;
    /**
     * Seconds that must pass after an interstitial, and after a rewarded ad, before the next
     * interstitial is shown.
     */
    public AtomicInteger interstitialShowTimeLimitI = new AtomicInteger(0);
    public AtomicInteger interstitialShowTimeLimitR = new AtomicInteger(0);
    public BannerHandler handler = new BannerHandler();

    /**
     * Ad unit identifiers. An empty or null entry is left out of a selective init, and the three
     * interstitial units form the load cascade.
     */
    public static class Config {
        public String bannerAdUnit;
        public String interstitialAdUnit;
        public String interstitialAdUnitHigh;
        public String interstitialAdUnitMedium;
        public String rewardedAdUnit;
    }

    /**
     * Set once the ad network is initialised; nothing loads before.
     */
    private Config config = null;
    /**
     * When true, retry drops a failed load instead of scheduling it again.
     */
    private boolean disableAutoRetries = false;
    /**
     * Posts retries on the main looper, so a retried load runs on the UI thread like the first
     * one.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once, by the first BannerShow(true) after init; after that it is only shown or
     * hidden.
     */
    private View banner = null;
    /**
     * The last requested visibility, kept so that onInitialized can apply a show that arrived
     * before config was set.
     */
    private boolean bannerVisible = false;
    private volatile boolean interstitialEnabled = false;
    private volatile boolean rewardedEnabled = false;
    /**
     * The interstitial unit that has an ad loaded, or null.
     */
    private volatile String interstitialLoaded = null;
    /**
     * True from a successful rewarded load until RewardedShow takes the ad.
     */
    private volatile boolean rewardedLoaded = false;
    /**
     * elapsedRealtime when the last interstitial and rewarded ad closed; 0 before the first.
     */
    private volatile long interstitialHiddenAt = 0;
    private volatile long rewardedHiddenAt = 0;

    public class BannerHandler {
        /**
         * Hands the banner's height in pixels to the engine, 0 while there is no banner.
         */
        public void ResolveBannerHeight() {
            int height = 0;
            if (banner != null) {
                // UNSPECIFIED measures the banner at its natural height. An engine height above 0
                // still wins, so a bannerHeight of 120 sends 120 whatever the view measures.
                banner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                height = bannerHeight > 0 ? bannerHeight : banner.getMeasuredHeight();
            }
            final int h = height;
            // The engine's setter runs on the GL thread, not on the UI thread that calls this
            // method.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                public void run() {
                    AppHelper.nativeSetBannerHeight(h);
                }
            });
        }
    }

    /**
     * Initialises the network with the units, only the configured ones when selectiveInit. Once
     * it is done, consent is reported with its GDPR answer and the enabled ads load.
     */
    public void ApplyExternalConfig(final Config cfg, boolean selectiveInit, boolean disableAutoRetries) {
        this.disableAutoRetries = disableAutoRetries;
        // Stays null, not an empty list, when selectiveInit is false, and is passed on as it is.
        List<String> units = null;
        if (selectiveInit) {
            units = new ArrayList<>();
            // Empty units are skipped, so a config with only plain and rewarded units gives a
            // two-element list.
            for (String unit : new String[]{cfg.bannerAdUnit, cfg.interstitialAdUnitHigh, cfg.interstitialAdUnitMedium, cfg.interstitialAdUnit, cfg.rewardedAdUnit}) {
                if (!TextUtils.isEmpty(unit)) {
                    units.add(unit);
                }
            }
        }
        AdNetwork.initialize(AppHelper.getContext(), units, new AdNetwork.InitListener() {
            public void onInitialized(boolean isUnderGdpr) {
                // Assigned only here, so loads and banner requests made before init did nothing;
                // the next three calls repeat them.
                config = cfg;
                AppHelper.CallbackOnConsented(isUnderGdpr);
                BannerShow(bannerVisible);
                loadInterstitial(0);
                loadRewarded();
            }
        });
    }

    public void SetPrivacy(boolean ccpaApply, boolean ccpaOptOut) {
        AdNetwork.setPrivacy(ccpaApply, ccpaOptOut);
    }

    /**
     * The banner is added to the current activity the first time it is shown after the network is
     * initialised; later calls only show or hide it.
     */
    public void BannerShow(boolean show) {
        bannerVisible = show;
        Activity activity = AppHelper.instance.activeActivity;
        // All five conditions must hold. Without an active activity or a banner unit, the call
        // only records bannerVisible.
        if (banner == null && show && config != null && !TextUtils.isEmpty(config.bannerAdUnit) && activity != null) {
            banner = AdNetwork.createBanner(activity, config.bannerAdUnit);
            // Uses FrameLayout params, which BannerUpdate relies on when it casts them.
            activity.addContentView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            BannerUpdate();
        }
        if (banner != null) {
            // GONE rather than INVISIBLE, so a hidden banner takes no layout space.
            banner.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void BannerUpdate() {
        if (banner == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // Any position other than exactly "top" places the banner at the bottom.
        lp.gravity = Gravity.CENTER_HORIZONTAL | ("top".equals(bannerPosition) ? Gravity.TOP : Gravity.BOTTOM);
        lp.topMargin = bannerPositionAddTop;
        lp.bottomMargin = bannerPositionAddBottom;
        // A height of 0 leaves the current height unchanged.
        if (bannerHeight > 0) {
            lp.height = bannerHeight;
        }
        banner.setLayoutParams(lp);
    }

    public void InterstitialEnable(boolean enable) {
        interstitialEnabled = enable;
        // When disabling, loadInterstitial returns at once. An ad already loaded stays held, but
        // InterstitialShow refuses it.
        loadInterstitial(0);
    }

    /**
     * True when an interstitial is enabled, loaded, and both time limits have passed; the ad is
     * then shown on the UI thread.
     */
    public boolean InterstitialShow(final String location) {
        // Read once, so the checks and the shown ad use the same unit.
        final String unit = interstitialLoaded;
        long now = SystemClock.elapsedRealtime();
        // A limit counts only once its ad has closed. With a limit of 30, the wait is 30 * 1000L =
        // 30000 ms, so a call 29999 ms after closing is refused and one at 30000 ms passes.
        if (!interstitialEnabled || unit == null
                || (interstitialHiddenAt != 0 && now - interstitialHiddenAt < interstitialShowTimeLimitI.get() * 1000L)
                || (rewardedHiddenAt != 0 && now - rewardedHiddenAt < interstitialShowTimeLimitR.get() * 1000L)) {
            return false;
        }
        // Cleared before posting, so a second engine-thread call made before the UI thread shows
        // the ad returns false; clearing it also lets the next load start.
        interstitialLoaded = null;
        AppHelper.runOnUiThread(new Runnable() {
            public void run() {
                AdNetwork.show(AppHelper.instance.activeActivity, unit, location, false, new AdNetwork.AdListener() {
                    public void onDisplayed(String adUnit) {
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            public void run() {
                                AppHelper.OnInterstitialImpression();
                            }
                        });
                    }

                    public void onHidden(String adUnit) {
                        // Starts the interstitial time limit and restarts the cascade from High.
                        interstitialHiddenAt = SystemClock.elapsedRealtime();
                        loadInterstitial(0);
                    }
                });
            }
        });
        return true;
    }

    public void RewardedEnable(boolean enable) {
        rewardedEnabled = enable;
        loadRewarded();
    }

    public boolean RewardedIsReady() {
        return rewardedEnabled && rewardedLoaded;
    }

    public boolean RewardedShow(final String location) {
        if (!RewardedIsReady()) {
            return false;
        }
        // Cleared at once, for the same reason as in InterstitialShow.
        rewardedLoaded = false;
        AppHelper.runOnUiThread(new Runnable() {
            public void run() {
                AdNetwork.show(AppHelper.instance.activeActivity, config.rewardedAdUnit, location, true, new AdNetwork.AdListener() {
                    public void onReward(String adUnit) {
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            public void run() {
                                AppHelper.OnShouldReward();
                            }
                        });
                    }

                    public void onHidden(String adUnit) {
                        // Starts the rewarded time limit that InterstitialShow checks, then loads
                        // the next rewarded ad.
                        rewardedHiddenAt = SystemClock.elapsedRealtime();
                        loadRewarded();
                    }
                });
            }
        });
        return true;
    }

    /**
     * Tells the engine that consent is reset, shows the network's privacy form, and reports
     * consent again when it closes.
     */
    public void managePrivacySettings() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                AppHelper.OnResetConsented();
            }
        });
        AdNetwork.showPrivacyForm(AppHelper.instance.activeActivity, new Runnable() {
            public void run() {
                // The GDPR state is read again after the form closes instead of reusing the answer
                // from init.
                AppHelper.CallbackOnConsented(AdNetwork.isUnderGdpr());
            }
        });
    }

    public void showMediationDebugger() {
        AdNetwork.showMediationDebugger(AppHelper.instance.activeActivity);
    }

    /**
     * Tries the High unit, then Medium, then the plain one; after all three fail, the cascade
     * starts again after RETRY_DELAY_MS.
     */
    private void loadInterstitial(final int step) {
        // Returns while an interstitial is held, so only one loaded interstitial is kept at a
        // time.
        if (config == null || !interstitialEnabled || interstitialLoaded != null) {
            return;
        }
        // Empty units are not skipped here; each is still passed to load, and its failure moves
        // the cascade on.
        String[] cascade = {config.interstitialAdUnitHigh, config.interstitialAdUnitMedium, config.interstitialAdUnit};
        // step is 0, 1 or 2, because onLoadFailed asks for step + 1 only while it is below 3.
        AdNetwork.load(cascade[step], new AdNetwork.AdListener() {
            public void onLoaded(String adUnit) {
                interstitialLoaded = adUnit;
            }

            public void onLoadFailed(String adUnit, int errorCode) {
                if (step + 1 < cascade.length) {
                    loadInterstitial(step + 1);
                } else {
                    // After the plain unit fails, the whole cascade waits RETRY_DELAY_MS and
                    // starts again from High.
                    retry(new Runnable() {
                        public void run() {
                            loadInterstitial(0);
                        }
                    });
                }
            }
        });
    }

    private void loadRewarded() {
        if (config == null || !rewardedEnabled || rewardedLoaded) {
            return;
        }
        AdNetwork.load(config.rewardedAdUnit, new AdNetwork.AdListener() {
            public void onLoaded(String adUnit) {
                rewardedLoaded = true;
            }

            public void onLoadFailed(String adUnit, int errorCode) {
                // There is no fallback unit, so each failure waits RETRY_DELAY_MS before the same
                // unit is tried again.
                retry(new Runnable() {
                    public void run() {
                        loadRewarded();
                    }
                });
            }
        });
    }

    private void retry(Runnable load) {
        // With retries disabled, a failed load is dropped until an enable call, a close, or a new
        // ApplyExternalConfig starts loading again.
        if (!disableAutoRetries) {
            retryHandler.postDelayed(load, RETRY_DELAY_MS);
        }
    }
}
