package com.galvera.Galvera.b;

/**
 * The listener of loadBitmapAsync. The bitmap reaches it through BitmapLoadTask like any callback.
 */
public interface BitmapListener extends BitmapCallback {
}
