/*
 * Handles the JSON reply of a token request by reading the access token and then asking the API
 * for the current user's profile with that token. The profile reply goes to an AccountCallback,
 * which builds and stores the account. Any failure along the way is reported to the waiting
 * account listeners through AccountManager.
 */
package com.galvera.Galvera.a;

import com.galvera.Galvera.communication.b.ApiClient;
import com.galvera.Galvera.communication.b.HttpMethod;
import com.galvera.Galvera.communication.b.JsonObjectHandler;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

final class AccessTokenCallback implements JsonObjectHandler {

    @Override
    public final void onProgress(long n) {
    }

    @Override
    public final void onError(Exception exception) {
        AccountManager.notifyAccountListeners(exception);
    }

    @Override
    public final void onSuccess(Object object) {
        JSONObject jsonObject = (JSONObject) object;

        try {
            // getString throws if "access_token" or "scope" is missing, so a partial reply lands
            // in the catch below and reaches listeners as an error rather than starting the
            // profile request.
            String accessToken = jsonObject.getString("access_token");
            String scopeList = jsonObject.getString("scope");
            String[] scopeTokens = scopeList.split(",");
            ArrayList scopes = new ArrayList();

            for (int i = 0; i < scopeTokens.length; i++) {
                scopes.add(scopeTokens[i]);
            }

            String meUrl = ApiClient.appendParam("/me", "access_token", accessToken);
            ApiClient.request(HttpMethod.GET, meUrl, (HttpEntity) null, new AccountCallback(accessToken));
        } catch (Exception e) {
            AccountManager.notifyAccountListeners(e);
        }
    }
}
