/*
 * Passes the outcome of a verification request to the account listeners and ignores progress.
 */
package com.galvera.Galvera.a;

import com.galvera.Galvera.communication.b.JsonObjectHandler;

import org.json.JSONObject;

/**
 * A verified identifier is a login notification; anything else is an error to the account
 * listeners.
 */
final class VerifyUserCallback implements JsonObjectHandler {

    @Override
    public final void onProgress(long n) {
    }

    @Override
    public final void onError(Exception exception) {
        AccountManager.notifyAccountListeners(exception);
    }

    @Override
    public final void onSuccess(Object object) {
        // The cast relies on ApiClient parsing a JsonObjectHandler's body as an object; optBoolean
        // gives false when verified is absent, so a missing flag counts as not verified.
        if (((JSONObject) object).optBoolean("verified"))
            AccountManager.notifyAccountListeners(null);
        else
            AccountManager.notifyAccountListeners(new Exception("User not verified"));
    }
}
