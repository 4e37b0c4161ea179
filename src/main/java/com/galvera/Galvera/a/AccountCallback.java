/*
 * Turns the profile JSON of the signed-in user into an Account, paired with the token from the
 * earlier step, and installs it through AccountManager, which notifies listeners and saves it;
 * request errors go to the listeners instead.
 */
package com.galvera.Galvera.a;

import com.galvera.Galvera.c.User;
import com.galvera.Galvera.communication.b.JsonObjectHandler;

import java.util.ArrayList;

import org.json.JSONObject;

final class AccountCallback implements JsonObjectHandler {
    /**
     * Token that fetched the profile, kept so the built account can carry it.
     */
    final String accessToken;

    AccountCallback(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public final void onProgress(long p) {}
    
    @Override
    public final void onError(Exception exception) {
        AccountManager.notifyAccountListeners(exception);
    }

    @Override
    public final void onSuccess(Object object) {
        JSONObject jsonObject = (JSONObject) object;
        AccountManager.setAccount(new Account(new User(jsonObject), accessToken, new ArrayList()));
    }
}
