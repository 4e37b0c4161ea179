/*
 * Receives the result code of the auth screen launched by AccountManager.authenticate. Codes 0 and
 * 1 become cancel and failure errors for the account listeners. Code 2 carries a JSON token
 * payload under the "data" extra, which is parsed and used to fetch the user's profile the same
 * way AccessTokenCallback does.
 */
package com.galvera.Galvera.a;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.b.ApiClient;
import com.galvera.Galvera.communication.b.HttpMethod;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

final class AuthResultListener implements ActivityResultListener {

    @Override
    public final void onActivityResult(int result, Intent intent, Bundle extra) {
        switch (result) {
            case 0:
                AccountManager.notifyAccountListeners(new Exception("Auth canceled"));
                break;
            case 1:
                AccountManager.notifyAccountListeners(new Exception("Auth failed"));
                break;
            case 2:
                String data = extra.getString("data");

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing access_token or scope key throws JSONException, which the catch
                    // below logs and passes to the listeners.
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
                    e.printStackTrace();
                    AccountManager.notifyAccountListeners(e);
                }
                break;
            // Any other code notifies no one, so registered listeners keep waiting.
            default:
                break;
        }
    }
}
