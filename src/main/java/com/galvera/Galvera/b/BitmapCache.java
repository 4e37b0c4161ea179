/*
 * Static entry points for loading bitmaps by key, with a weak in-memory map in front of files in
 * the cache directory. Loads are posted to the handler from AppConfig and run by
 * BitmapLoadRunnable or BitmapListenerRunnable. BitmapLoadTask reads the map directly and fills it
 * through cacheBitmap when asked.
 */
package com.galvera.Galvera.b;

import android.graphics.Bitmap;

import com.galvera.Galvera.c.FileUtils;
import com.galvera.Galvera.e.AppConfig;

import java.io.File;
import java.util.WeakHashMap;

public final class BitmapCache {
    public static void loadBitmap(String url, BitmapCallback bitmapCallback) {
        // The short form passes no path, so the key doubles as the path, and does not keep the
        // result in memory.
        BitmapCache.loadBitmap(url, null, bitmapCallback, false);
    }

    public static void loadBitmapAsync(String url, BitmapListener bitmapListener) {
        BitmapCache.loadBitmapAsync(url, null, bitmapListener);
    }

    static public void loadBitmap(String imageKey, String imagePath, BitmapCallback bitmapCallback, boolean cache) {
        // A null key or callback quietly does nothing.
        if (imageKey == null || bitmapCallback == null)
            return;
        AppConfig.getHandler().post(new BitmapLoadRunnable(bitmapCallback, cache, imageKey, imagePath));
    }

    static public void loadBitmapAsync(final String imageKey, final String imagePath, BitmapListener bitmapListener) {
        AppConfig.getHandler().post(new BitmapListenerRunnable(bitmapListener, imageKey, imagePath));
    }

    static public boolean isCached(String imageKey) {
        // The file check uses only the last path segment of the key; for example "a/b/c.png"
        // checks for "c.png".
        return (cache != null && cache.containsKey(imageKey)) || FileUtils.fileExists(new File(imageKey).getName());
    }

    /**
     * Created on first store; WeakHashMap holds keys weakly, so an entry can vanish once nothing
     * else refers to its key string.
     */
    static WeakHashMap cache = null;

    static boolean cacheBitmap(String url, Bitmap bitmap) {
        if (bitmap == null || url == null)
            return false;

        if (cache == null) {
            cache = new WeakHashMap();
        }

        // The first bitmap stored under a key wins; a duplicate key or null input returns false.
        if (!cache.containsKey(url)) {
            cache.put(url, bitmap);
            return true;
        }

        return false;
    }
}
