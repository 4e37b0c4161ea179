/*
 * onSuccess takes Object because ApiClient passes a JSONArray or a JSONObject, depending on the
 * handler's marker interface.
 */
package com.galvera.Galvera.communication.b;

/**
 * Receives one request's outcome on the main thread: bytes read so far, then either the parsed
 * body or the error.
 */
public interface JsonHandler {
    void onProgress(long bytesRead);

    void onError(Exception exception);

    void onSuccess(Object object);
}
