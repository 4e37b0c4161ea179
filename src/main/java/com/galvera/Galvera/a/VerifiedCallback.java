/*
 * Acts on the verification lookup for a device identifier, with absent flags counted as false. A
 * user that is neither found nor verified is created when allowed, and CreateUserCallback repeats
 * the lookup. A found but unverified user has the returned token exchanged for an access token by
 * a password grant, handled by AccessTokenCallback. Every other case notifies listeners with no
 * exception, so they get onLogin with whatever account is current.
 */
package com.galvera.Galvera.a;

import com.galvera.Galvera.communication.b.ApiClient;
import com.galvera.Galvera.communication.b.HttpMethod;
import com.galvera.Galvera.communication.b.JsonObjectHandler;
import com.galvera.Galvera.e.AppConfig;
import com.galvera.Galvera.e.ClientCredentials;

import org.json.JSONException;
import org.json.JSONObject;

final class VerifiedCallback implements JsonObjectHandler {
    /**
     * Whether a missing user may be created; CreateUserCallback passes false on the repeat lookup.
     */
    final boolean create;
    final String identifier;

    VerifiedCallback(boolean create, String identifier) {
        this.create = create;
        this.identifier = identifier;
    }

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

            boolean verified = false;
            boolean found = false;

            if (jsonObject.has("verified"))
                verified = jsonObject.getBoolean("verified");
            if (jsonObject.has("found"))
                found = jsonObject.getBoolean("found");

            // Case table: found=false, verified=false, create=false falls to the final else, as
            // does verified=true with any found value.
            if (!verified && !found && create) {
                JSONObject data = new JSONObject();
                try {
                    data.put("identifier", identifier);
                } catch (JSONException e) {
                    //ignore
                }
                ApiClient.request(HttpMethod.POST, "/users", data, new CreateUserCallback(identifier));
            } else if (found && !verified) {
                // The returned token is sent as the password; a missing token throws and is
                // reported through the outer catch.
                String password = jsonObject.getString("token");
                JSONObject data = new JSONObject();
                try {
                    data.put("grant_type", "password");
                    data.put("username", identifier);
                    data.put("password", password);
                    data.put("client_id", ClientCredentials.clientId);
                    data.put("client_secret", ClientCredentials.clientSecret);
                } catch (JSONException e) {
                    //ignore
                }
                String accessTokenUrl = AppConfig.getUrl("kGalveraAccessTokenURLKey");
                ApiClient.request(HttpMethod.POST, accessTokenUrl, data, new AccessTokenCallback());
            } else {
                AccountManager.notifyAccountListeners(null);
            }
        } catch (Exception e) {
            // Also catches getBoolean failures when a flag holds a non-boolean value.
            AccountManager.notifyAccountListeners(e);
        }
    }
}
