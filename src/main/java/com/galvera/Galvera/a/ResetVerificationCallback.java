/*
 * Passes the outcome of the reset request to the account listeners: the exception on error, or a
 * null account on success, whatever the body holds.
 */
package com.galvera.Galvera.a;

import com.galvera.Galvera.communication.b.JsonObjectHandler;

final class ResetVerificationCallback implements JsonObjectHandler {

    @Override
    public final void onProgress(long n) {
    }

    @Override
    public final void onError(Exception exception) {
        AccountManager.notifyAccountListeners(exception);
    }

    @Override
    public final void onSuccess(Object object) {
        AccountManager.notifyAccountListeners(null);
    }
}
