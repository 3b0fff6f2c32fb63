/*
 * Assigns fresh ConnectionHelper and AdManager instances to their static fields, replacing any
 * earlier ones; the context is unused.
 */
package com.LorroVel;

import android.content.Context;

/**
 * Creates the app's singletons that nothing else creates. AppHelper.InitializeInstance calls it
 * once, when it creates its own instance.
 */
public class AppInitializer {

    public static void
    initialize(Context context) {
        ConnectionHelper.instance = new ConnectionHelper();
        AdManager.instance = new AdManager();
    }
}
