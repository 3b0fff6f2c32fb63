/*
 * Checks AppHelper's calls that leave the app: store rating, install tracking, sharing files and
 * bytes, mail feedback, opening an address, the web fallback for rating, and the clipboard. Most
 * tests read the intent the activity started through its Robolectric shadow, after idling the main
 * looper when the call posts its work. Sharing and mail are expected to start a chooser that wraps
 * the real intent, which chosen() unwraps. Log lines from the Firebase stubs show what was
 * recorded.
 */
package com.LorroVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareAndIntentsTest extends AppTestBase {

    /** The intent inside the chooser that the activity started last. */
    private static Intent chosen(Activity activity) {
        // getNextStartedActivity consumes the intent, so successive calls read successive starts;
        // with none started it returns null and the next line throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static File file(String dir, String name) throws Exception {
        File f = new File(dir, name);
        // One byte is written so that the file exists and is not empty; the folder must already
        // exist.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(1);
        }
        return f;
    }

    @Test
    public void rateFlowWithoutPlayStoreFails() {
        start();

        AppHelper.RunRateFlow();
        idle();

        // The analytics stub writes keys in sorted order, so the pattern lists code, source,
        // state, ueind; source may be anything and ueind only digits.
        assertTrue(last("FirebaseAnalytics").matches("logEvent app_state code=-1 source=.* state=rate.failed ueind=\\d+"));
        assertEquals("RateFlowFailed(-1)", last("engine"));
    }

    @Test
    public void installTrackingLogsTheAnswerAndTriesAgainLater() {
        start();
        // Logged during start() alone, with no AppHelper call.
        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(l -> l.startsWith("logEvent app_installReferrer type=featureNotSupported")));
        // No saved flag means the tracking is expected to run again on a later launch.
        assertFalse(AppHelper.instance.preferences.contains("isInstallReferrerDone"));
    }

    /**
     * One test for both, as FileProvider keeps the folders it found first for the whole process,
     * and each Robolectric test has folders of its own.
     */
    @Test
    public void sharePictureAndVideoFilesShareProviderUris() throws Exception {
        Activity activity = start().get();
        File picture = file(AppHelper.getPathDocuments(), "shot.png");
        File video = file(AppHelper.getPathCache(), "replay.mp4");

        AppHelper.sharePicture(picture.getAbsolutePath(), "My score");
        idle();
        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.LorroVel.sharemedia/"));

        AppHelper.shareVideo(video.getAbsolutePath(), "Watch");
        idle();
        send = chosen(activity);
        assertEquals("video/mp4", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.LorroVel.sharemedia/"));

        // FileProvider throws IllegalArgumentException for a file outside its folders; the call is
        // expected to start nothing and report that exception to Crashlytics instead.
        AppHelper.sharePicture("/outside/shot.png", "My score");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(last("FirebaseCrashlytics").startsWith("recordException java.lang.IllegalArgumentException"));
    }

    @Test
    public void sharePictureBytesWhenGrantedGoesThroughMediaStore() throws Exception {
        Activity activity = start().get();
        // Granted up front so no request is made and the bytes go straight to MediaStore.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The content only matters as a value to compare back byte for byte below.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};

        AppHelper.sharePicture(png, "My score");
        idle();

        Uri uri = chosen(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // A media URI rather than a FileProvider one shows the bytes went through MediaStore.
        assertTrue(uri.toString().startsWith("content://media/external/images/media/"));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void sharePictureBytesDeniedShowsTheSettingsAlert() {
        Activity activity = start().get();

        // Without the grant a permission request is started; it is answered below as a denial.
        AppHelper.sharePicture(new byte[]{1}, "My score");
        idle();
        answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please, allow permissions", shadowOf(alert).getMessage().toString());
        // The positive button is expected to open this app's details page in settings.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.LorroVel", settings.getDataString());
    }

    @Test
    public void feedbackOpensAMailChooser() {
        Activity activity = start().get();

        AppHelper.feedback("help@example.com", "Bug report", "It froze");
        idle();

        Intent mail = chosen(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Spaces are expected encoded as %20 inside the mailto address, and the subject is also
        // given as an extra.
        assertEquals("mailto:help@example.com?subject=Bug%20report&body=It%20froze", mail.getDataString());
        assertEquals("Bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void openUrlViewsTheAddress() {
        Activity activity = start().get();

        // No idle() is needed: the view intent is expected to be started before the call returns.
        AppHelper.openUrl("https://example.com/news");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void rateAppFallsBackToTheWebWhenNoStoreAnswers() {
        Activity activity = start().get();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.LorroVel"));
        // Only the web address resolves, and checkActivities(true) makes any other start throw
        // ActivityNotFoundException as on a device, so a store intent fails and rateApp must fall
        // back to the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        AppHelper.rateApp();

        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void copyToClipboardSetsThePrimaryClip() {
        Activity activity = start().get();

        AppHelper.CopyToClipboard("CODE-42");
        idle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the clip back through the clipboard service to check that the call set it.
        assertEquals("CODE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
