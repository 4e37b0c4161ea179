/*
 * Starts a BitmapLoadTask for a key and an optional path when run, so that the load can be
 * scheduled as a Runnable.
 */
package com.galvera.Galvera.b;

final class BitmapLoadRunnable implements Runnable {
    final BitmapCallback bitmapCallback;
    final boolean cache;
    final String imageKey;
    final String imagePath;

    BitmapLoadRunnable(BitmapCallback bitmapCallback, boolean cache, String imageKey, String imagePath) {
        this.bitmapCallback = bitmapCallback;
        this.cache = cache;
        this.imageKey = imageKey;
        this.imagePath = imagePath;
    }

    @Override
    public final void run() {
        // The array itself is the varargs array, so doInBackground can cast it to String[].
        new BitmapLoadTask(bitmapCallback, cache).execute((Object[]) new String[] { imageKey, imagePath });
    }
}
