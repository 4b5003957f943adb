/*
 * Holds one application context for all controllers; the first setContext call stores it, and
 * later contexts are ignored.
 */
package dk.torrodex.android.babymonitor.controllers;

import android.content.Context;

public class BaseController {
    private static Context sContext;

    protected static void setContext(Context context) {
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
    }

    protected static Context getContext() {
        return sContext;
    }
}
