/*
 * Returns the ANDROID_ID secure setting, read through the app context, which must be set first.
 */
package com.galvera.Galvera.d;

import android.provider.Settings;

import com.galvera.Galvera.e.AppContext;

public final class DeviceInfo {
    public static String getIdentifier() {
        return Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
