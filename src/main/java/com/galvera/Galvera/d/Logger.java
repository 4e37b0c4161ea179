/*
 * Writes errors to the Android log under one fixed tag.
 */
package com.galvera.Galvera.d;

import android.util.Log;

public final class Logger {
    public static void error(String message) {
        Log.e("Galvera", message);
    }
}
