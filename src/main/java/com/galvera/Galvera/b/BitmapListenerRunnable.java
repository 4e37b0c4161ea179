/*
 * Fetches an image into the disk cache on a thread of its own, then hands off to
 * BitmapCache.loadBitmap with caching on, which delivers the result to the listener. run only
 * starts that thread, so its caller is never held up by the download.
 */
package com.galvera.Galvera.b;

import com.galvera.Galvera.c.FileUtils;
import com.galvera.Galvera.d.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * On a background thread, downloads the image key's url into the cache folder unless a file of that
 * name is there, then loads it through the memory cache. The listener gets null when nothing could
 * be had.
 */
final class BitmapListenerRunnable implements Runnable {
    final BitmapListener bitmapListener;
    final String imageKey;
    final String imagePath;

    BitmapListenerRunnable(BitmapListener bitmapListener, String imageKey, String imagePath) {
        this.bitmapListener = bitmapListener;
        this.imageKey = imageKey;
        this.imagePath = imagePath;
    }

    @Override
    public final void run() {
        new Thread() {
            @Override
            public void run() {
                // The name is the last segment of imagePath when there is one, otherwise of the
                // url. For example, a key ending in /a/four.png with no path gives four.png in the
                // cache folder, so two urls with the same last segment share a file.
                File file = new File(FileUtils.getCacheDirectory(), new File(imagePath != null ? imagePath : imageKey).getName());
                // An existing file is reused with no network access at all.
                if (!file.exists()) {
                    try (InputStream in = new URL(imageKey).openStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } catch (Exception e) {
                        // The partial file is removed so that a failed download is not later taken
                        // for a cached image.
                        file.delete();
                        Logger.error("Error while downloading bitmap: " + e.getMessage());
                    }
                }
                // Runs whether or not the download worked; the tests expect null for a missing
                // file.
                BitmapCache.loadBitmap(imageKey, imagePath, bitmapListener, true);
            }
        }.start();
    }
}
