/*
 * Holds static, process-wide settings: getUrl returns null for any key that was never set.
 */
package com.galvera.Galvera.e;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Server addresses by key, set by the app (there are no defaults), and the main-thread handler.
 */
public final class AppConfig {
    private static HashMap urls = new HashMap();
    private static Handler handler;

    public static void setUrl(String key, String url) {
        urls.put(key, url);
    }

    public static String getUrl(String key) {
        return (String) urls.get(key);
    }

    /**
     * Synchronized so that concurrent first calls create only one handler bound to the main
     * looper.
     */
    public static synchronized Handler getHandler() {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        return handler;
    }
}
