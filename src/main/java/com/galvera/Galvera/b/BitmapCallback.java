/*
 * Passes the image key along with the bitmap, so one callback can serve several loads.
 */
package com.galvera.Galvera.b;

import android.graphics.Bitmap;

/**
 * Receives the loaded bitmap on the main thread, or null when none could be had.
 */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap, String imageKey);
}
