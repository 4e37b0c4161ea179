/*
 * After the server creates a user for the device identifier, runs the verified lookup again with
 * creation off, so a second miss cannot start another create; errors go to the account listeners.
 */
package com.galvera.Galvera.a;

import com.galvera.Galvera.communication.b.JsonObjectHandler;

final class CreateUserCallback implements JsonObjectHandler {
    final String identifier;

    CreateUserCallback(String uid) {
        identifier = uid;
    }

    @Override
    public final void onProgress(long p) {}

    @Override
    public final void onError(Exception e) {
        AccountManager.notifyAccountListeners(e);
    }

    @Override
    public final void onSuccess(Object o) {
        AccountManager.fetchUser(identifier, false);
    }
}
