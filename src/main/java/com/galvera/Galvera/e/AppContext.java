/*
 * Holds one static context for the library; getContext returns null until setContext has run.
 */
package com.galvera.Galvera.e;

import android.content.Context;

public final class AppContext {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
