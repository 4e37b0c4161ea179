/*
 * Resolves files against the context's cache folder, so AppContext.setContext must run first or
 * getContext is null and the call throws.
 */
package com.galvera.Galvera.c;

import com.galvera.Galvera.e.AppContext;

import java.io.File;

/**
 * The disk cache is the context's cache folder, its files looked up by name.
 */
public final class FileUtils {
    public static File getCacheDirectory() {
        return AppContext.getContext().getCacheDir();
    }

    public static boolean fileExists(String name) {
        return new File(getCacheDirectory(), name).exists();
    }
}
