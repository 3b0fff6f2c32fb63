/*
 * Shared setup and helpers for the Robolectric tests: a state reset before each test, launching
 * AppActivity, draining the main looper, answering permission requests and reading log output by
 * tag. Tests call start() before any AppHelper call, and call idle() after calls whose work is
 * posted to the main thread.
 */
package com.LorroVel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test starts from a fresh process: AppHelper's statics are cleared, then start() launches
 * AppActivity as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshProcess() {
        // Robolectric gives each test a new application, but static fields live on in the same
        // JVM, so without this reset a test would see the previous test's AppHelper.
        AppHelper.instance = null;
        AppHelper.vibrator = null;
    }

    static ActivityController<AppActivity> start() {
        // setup() drives the activity through create, start, postCreate, resume and visible, as a
        // launch would.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    static void idle() {
        // Under Robolectric's paused looper, posted tasks run only when idled; this runs
        // everything queued so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permission request that the activity started last, as the system would. */
    static void answerPermission(Activity activity, String permission, int result) {
        // Activity.requestPermissions goes through startActivityForResult, so the request is the
        // latest started-for-result intent; if none was started, request is null and the next line
        // throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // These extras carry the names and grant results that Activity reads back to call
        // onRequestPermissionsResult; one permission gets one result.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** The messages logged under tag, oldest first. */
    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    static String last(String tag) {
        List<String> lines = logs(tag);
        // Returns null when nothing was logged under the tag, so an assertEquals against it fails
        // instead of throwing.
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }
}
