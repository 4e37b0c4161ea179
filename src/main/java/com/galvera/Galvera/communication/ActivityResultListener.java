/*
 * Gets the result code along with the launching intent and an extra bundle, which is null when a
 * screen ends without data.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hears how a library screen ended: 0 canceled, 1 failed, 2 success.
 */
public interface ActivityResultListener {
    void onActivityResult(int result, Intent intent, Bundle extra);
}
