/*
 * Turns the connection screen's result code into one ConnectionListener call, with an error
 * message that tells a cancel from a failure.
 */
package com.galvera.Galvera.a;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

/**
 * Result codes as in AuthResultListener: 0 canceled, 1 failed, 2 connected. Others are ignored.
 */
final class AddConnectionCallback implements ActivityResultListener {
    final ConnectionListener connectionListener;

    AddConnectionCallback(ConnectionListener connectionListener, String serviceName) {
        this.connectionListener = connectionListener;
    }

    @Override
    public final void onActivityResult(int result, Intent intent, Bundle extra) {
        // Only the code decides the call, and the intent and extra are never read; for a code
        // outside 0 to 2 the listener gets no call.
        switch (result) {
            case 0:
                connectionListener.onError(new Exception("Connection canceled"));
                break;
            case 1:
                connectionListener.onError(new Exception("Connection failed"));
                break;
            case 2:
                connectionListener.onConnected();
                break;
            default:
                break;
        }
    }
}
