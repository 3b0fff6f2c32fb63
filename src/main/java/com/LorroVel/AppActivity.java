/*
 * Wires AppHelper into the Cocos2d-x activity. The helper exists and tracks this activity before
 * super.onCreate runs, so engine start-up can reach it; only afterwards is the library flagged as
 * loaded.
 */
package com.LorroVel;

import android.os.Bundle;

import androidx.annotation.NonNull;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: sets up AppHelper before the engine loads its library, then marks the
 * library loaded and runs the start-up checks.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.InitializeInstance(this, false);
        getApplication().registerActivityLifecycleCallbacks(AppHelper.instance);
        AppHelper.instance.activeActivity = this;
        AppHelper.instance.defaultNotificationsIcon = R.drawable.ic_notification;
        super.onCreate(savedInstanceState);
        AppHelper.instance.isLibraryLoaded.set(true);
        AppHelper.AfterInitialized();
        AppHelper.TriggerInstallTracking(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so that callbacks registered through registerPermissionCallbackRequest receive
        // their results.
        AppHelper.instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
