/*
 * Wraps a JSON object without copying it; toJson returns that same instance, so changes made to it
 * show through.
 */
package com.galvera.Galvera.c;

import org.json.JSONObject;

/**
 * The user object that /me returns, kept as it came.
 */
public final class User {
    private final JSONObject data;

    public User(JSONObject data) {
        this.data = data;
    }

    public JSONObject toJson() {
        return data;
    }
}
