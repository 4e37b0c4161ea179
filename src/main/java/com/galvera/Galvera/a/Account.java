/*
 * Holds a user, an access token and a scope list, and turns them into and back from one JSON
 * object with the keys user, access_token and scopes, so an account can be stored as text and
 * rebuilt.
 */
package com.galvera.Galvera.a;

import com.galvera.Galvera.c.User;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A logged-in user with the access token and scopes. toJson is what persistAccount saves and the
 * JSONObject constructor reads back.
 */
public final class Account {
    private final User user;
    private final String accessToken;
    private final ArrayList scopes;

    public Account(User user, String accessToken, ArrayList scopes) {
        this.user = user;
        this.accessToken = accessToken;
        this.scopes = scopes;
    }

    /**
     * Throws JSONException when any of the three keys is absent or has the wrong type; the scopes
     * are copied one by one as strings.
     */
    public Account(JSONObject jsonObject) throws JSONException {
        user = new User(jsonObject.getJSONObject("user"));
        accessToken = jsonObject.getString("access_token");
        scopes = new ArrayList();
        JSONArray scopeArray = jsonObject.getJSONArray("scopes");
        for (int i = 0; i < scopeArray.length(); i++) {
            scopes.add(scopeArray.getString(i));
        }
    }

    public JSONObject toJson() {
        HashMap data = new HashMap();
        data.put("user", user.toJson());
        data.put("access_token", accessToken);
        // Wrapping the list makes scopes a JSON array, the shape the JSON constructor reads back.
        data.put("scopes", new JSONArray(scopes));
        return new JSONObject(data);
    }

    public User getUser() {
        return user;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
