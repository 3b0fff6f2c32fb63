/*
 * Stand-in for the ad network's SDK behind AdManager (an ad service, not rebuilt here), with only
 * what AdManager calls. A non-empty ad unit loads at once and an empty one fails to load; showing
 * an ad calls back displayed, reward (rewarded ads only) and hidden; a banner is a plain
 * solid-colour view; the GDPR answer is "not under GDPR"; the privacy form and the mediation
 * debugger are plain dialogs. It pays no revenue. Calls are written through android.util.Log,
 * tag "AdNetwork".
 */
package adnetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import java.util.List;

public final class AdNetwork {

    private static final String TAG = "AdNetwork";
    public static final int ERROR_NO_FILL = 204;

    public interface InitListener {
        void onInitialized(boolean isUnderGdpr);
    }

    public interface AdListener {
        default void onLoaded(String adUnit) {}
        default void onLoadFailed(String adUnit, int errorCode) {}
        default void onDisplayed(String adUnit) {}
        default void onReward(String adUnit) {}
        default void onHidden(String adUnit) {}
    }

    /** adUnits null initialises every unit of the app. */
    public static void initialize(Context context, List<String> adUnits, InitListener listener) {
        Log.i(TAG, "initialize " + (adUnits == null ? "all" : adUnits));
        listener.onInitialized(isUnderGdpr());
    }

    public static boolean isUnderGdpr() {
        return false;
    }

    public static void setPrivacy(boolean ccpaApplies, boolean ccpaOptOut) {
        Log.i(TAG, "setPrivacy " + ccpaApplies + " " + ccpaOptOut);
    }

    public static void load(String adUnit, AdListener listener) {
        Log.i(TAG, "load " + adUnit);
        if (adUnit != null && !adUnit.isEmpty()) {
            listener.onLoaded(adUnit);
        } else {
            listener.onLoadFailed(adUnit, ERROR_NO_FILL);
        }
    }

    public static void show(Activity activity, String adUnit, String placement, boolean rewarded, AdListener listener) {
        Log.i(TAG, "show " + adUnit + " at " + placement);
        listener.onDisplayed(adUnit);
        if (rewarded) {
            listener.onReward(adUnit);
        }
        listener.onHidden(adUnit);
    }

    /** A 50 dp high blue strip. */
    public static View createBanner(Context context, String adUnit) {
        View banner = new View(context);
        banner.setBackgroundColor(Color.rgb(0x20, 0x50, 0xC0));
        banner.setMinimumHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
        return banner;
    }

    public static void showPrivacyForm(Activity activity, final Runnable onClosed) {
        new AlertDialog.Builder(activity)
                .setTitle("Privacy settings")
                .setPositiveButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        onClosed.run();
                    }
                })
                .show();
    }

    public static void showMediationDebugger(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Mediation debugger")
                .setPositiveButton("Close", null)
                .show();
    }
}
