/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine is a host program, not rebuilt
 * here). It keeps the current activity for the static getContext() and, as the engine loads the
 * game's library, loads the native stand-in (stubs/native/game.c) in onCreate. No GL view.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        System.loadLibrary("game");
    }
}
