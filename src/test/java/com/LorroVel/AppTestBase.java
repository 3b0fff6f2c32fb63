package com.LorroVel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test starts from a fresh process: AppHelper's statics are cleared, then start() launches
 * AppActivity as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshProcess() {
        AppHelper.instance = null;
        AppHelper.vibrator = null;
    }

    static ActivityController<AppActivity> start() {
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }
}
