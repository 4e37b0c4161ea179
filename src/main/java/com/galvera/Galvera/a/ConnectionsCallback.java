/*
 * Handles the list of the user's linked services returned by the connections request. If any
 * entry's service matches the requested name, ignoring case, the listener is told it is connected.
 * Otherwise an add-connection screen is launched for that service, and AddConnectionCallback gets
 * its result. Request errors pass straight to the listener.
 */
package com.galvera.Galvera.a;

import android.content.Intent;

import com.galvera.Galvera.communication.b.JsonArrayHandler;
import com.galvera.Galvera.view.ScreenLauncher;
import com.galvera.Galvera.view.ScreenType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionsCallback implements JsonArrayHandler {
    final String serviceName;
    final ConnectionListener connectionListener;

    ConnectionsCallback(String serviceName, ConnectionListener connectionListener) {
        this.serviceName = serviceName;
        this.connectionListener = connectionListener;
    }

    @Override
    public final void onProgress(long n) {
    }

    @Override
    public final void onError(Exception exception) {
        connectionListener.onError(exception);
    }

    @Override
    public final void onSuccess(Object object) {
        boolean connected = false;
        JSONArray jsonArray = (JSONArray) object;

        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject returns null for non-object entries, so those and entries without a
            // service key are skipped; for example [{"service":"Foo"}] matches a serviceName of
            // "foo".
            JSONObject connectionObject = jsonArray.optJSONObject(i);
            if (connectionObject != null && connectionObject.has("service")) {
                try {
                    if (connectionObject.getString("service").equalsIgnoreCase(serviceName)) {
                        connected = true;
                        break;
                    }
                } catch (JSONException e) {
                    // A failed read of one entry is logged and the scan moves on to the next.
                    e.printStackTrace();
                }
            }

        }

        if (connected) {
            connectionListener.onConnected();
            // Returning here keeps the add-connection screen from opening once a match is found.
            return;
        }

        Intent intent = ScreenLauncher.createIntent(ScreenType.ADD_CONNECTION);
        intent.putExtra("service", serviceName);
        intent.putExtra("redirect_uri", "x-galvera://connection");

        ScreenLauncher.launch(intent, new AddConnectionCallback(connectionListener, serviceName));
    }
}
