/*
 * Background task that decodes one bitmap from a key and an optional path. It first returns a
 * non-recycled bitmap held in the shared memory cache under the key. Otherwise it decodes the file
 * named by the path's last segment from the cache directory and, if asked, stores the result in
 * memory. The bitmap and key reach the callback on the main thread, after which the task drops its
 * references.
 */
package com.galvera.Galvera.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.galvera.Galvera.c.FileUtils;
import com.galvera.Galvera.d.Logger;

import java.io.File;

final class BitmapLoadTask extends AsyncTask {
    private BitmapCallback listener = null;
    private boolean cacheResult = false;
    private String imageKey = null;
    private String imagePath = null;

    public BitmapLoadTask(BitmapCallback listener, boolean cacheResult) {
        this.cacheResult = cacheResult;
        this.listener = listener;
    }

    /**
     * The first argument is the key and the second the path; a missing path falls back to the key.
     */
    private Bitmap decodeBitmap(String... imageKeys) {
        if (imageKeys != null) {
            if (imageKeys.length > 0)
                imageKey = imageKeys[0];
            if (imageKeys.length > 1)
                imagePath = imageKeys[1];
        }

        if (imagePath == null)
            imagePath = imageKey;

        Bitmap bitmap = null;

        // Recycled bitmaps are passed over so a caller never gets one whose pixels were freed; the
        // file is read again instead.
        if (BitmapCache.cache != null && BitmapCache.cache.containsKey(imageKey) &&
            !((Bitmap) BitmapCache.cache.get(imageKey)).isRecycled()) {
            bitmap = (Bitmap) BitmapCache.cache.get(imageKey);
        } else {
            String diskFilename = new File(imagePath).getName();
            // With no file on disk the result stays null, and the callback still receives null.
            if (FileUtils.fileExists(diskFilename)) {
                try {
                    // decodeFile returns null for data it cannot decode; thrown errors are logged
                    // and also turned into null.
                    bitmap = BitmapFactory.decodeFile(FileUtils.getCacheDirectory() + "/" + diskFilename);
                } catch (Exception e) {
                    Logger.error("Error while reading bitmap: " + e.getMessage());
                    bitmap = null;
                }

                if (bitmap != null && cacheResult)
                    BitmapCache.cacheBitmap(imageKey, bitmap);
            }
        }

        return bitmap;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        // The cast requires the task to be executed with String arguments; other types throw
        // ClassCastException.
        return decodeBitmap((String[]) objects);
    }

    @Override
    protected final void onPostExecute(Object object) {
        Bitmap bitmap = (Bitmap) object;
        if (listener != null) {
            listener.onBitmapLoaded(bitmap, imageKey);
        }
        // Cleared so the finished task no longer holds the callback.
        this.listener = null;
        this.imageKey = null;
    }
}
