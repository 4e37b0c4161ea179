/*
 * Tests BitmapCache under Robolectric with small generated PNGs. loadBitmap reads the disk cache
 * by the url's last segment and fills the memory cache only when asked to. loadBitmapAsync
 * downloads into the cache folder once and reuses the file afterwards. setUp clears the static
 * memory cache between tests.
 */
package com.galvera.Galvera.b;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.galvera.Galvera.e.AppContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class BitmapCacheTest {
    private final ArrayList<Object> loaded = new ArrayList<>();
    /**
     * Records a null bitmap as a marker string, so a failed load still counts as an event.
     */
    private final BitmapListener listener = (bitmap, imageKey) -> loaded.add(bitmap == null ? "none" : bitmap);
    private final File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();

    @Before
    public void setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        BitmapCache.cache = null;
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the size is checked; the pixels are left at their default.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private Object next() throws InterruptedException {
        // Waits about 10 seconds at most, draining the main looper so that posted delivery runs;
        // if nothing arrives, remove throws.
        for (int i = 0; i < 1000 && loaded.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return loaded.remove(0);
    }

    @Test
    public void loadBitmapReadsTheDiskCacheByTheUrlsLastSegment() throws Exception {
        Files.write(new File(cacheDir, "seven.png").toPath(), png(7, 5));
        String url = "http://images.invalid/a/seven.png";
        // isCached looks only at the file name in the cache folder, so the host is never
        // contacted.
        assertTrue(BitmapCache.isCached(url));
        assertFalse(BitmapCache.isCached("http://images.invalid/a/missing.png"));

        BitmapCache.loadBitmap(url, listener);
        Bitmap bitmap = (Bitmap) next();
        assertEquals(7, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
        // The two-argument load leaves the memory cache unset; the four-argument load with true
        // fills it.
        assertNull(BitmapCache.cache);
        BitmapCache.loadBitmap(url, null, listener, true);
        assertEquals(7, ((Bitmap) next()).getWidth());
        assertTrue(BitmapCache.cache.containsKey(url));

        BitmapCache.loadBitmap("http://images.invalid/a/missing.png", listener);
        assertEquals("none", next());
    }

    @Test
    public void loadBitmapAsyncFetchesOnceIntoTheCacheFolder() throws Exception {
        File source = new File(Files.createTempDirectory("images").toFile(), "four.png");
        Files.write(source.toPath(), png(4, 3));
        // A file url lets URL.openStream read the image with no network.
        String url = source.toURI().toString();
        BitmapCache.loadBitmapAsync(url, listener);
        assertEquals(4, ((Bitmap) next()).getWidth());
        assertTrue(new File(cacheDir, "four.png").exists());
        assertTrue(BitmapCache.cache.containsKey(url));

        assertTrue(source.delete());
        // With the source deleted and the memory cache cleared, only the cached file is left, so
        // this load shows that it is read from disk.
        BitmapCache.cache = null;
        BitmapCache.loadBitmapAsync(url, listener);
        assertEquals(3, ((Bitmap) next()).getHeight());
        // A missing source leaves no file behind, and the listener gets null.
        BitmapCache.loadBitmapAsync(url.replace("four", "absent"), listener);
        assertEquals("none", next());
    }
}
