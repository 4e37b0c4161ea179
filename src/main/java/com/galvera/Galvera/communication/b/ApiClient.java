/*
 * Builds request urls and runs each call in an AsyncTask. request completes the url and token on
 * the calling thread, doInBackground sends the request and reads the reply, and onPostExecute
 * routes either the parsed JSON or an Exception. The handler's marker interface decides between
 * array and object parsing.
 */
package com.galvera.Galvera.communication.b;

import android.net.Uri;
import android.os.AsyncTask;

import com.galvera.Galvera.a.Account;
import com.galvera.Galvera.a.AccountManager;
import com.galvera.Galvera.e.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON requests to the server, sent off the main thread. A url starting with "/" is relative to
 * kGalveraAPIURLKey, and the current account's access_token goes on any url that has none. The
 * handler hears the bytes read as progress, then the parsed body, or an Exception for a status of
 * 400 or more, an unreachable host or a body that does not parse.
 */
public final class ApiClient {
    public static String appendParam(String url, String name, String value) {
        // Uses ? for the first parameter and & after that. For example, adding a=1 to a url ending
        // in ?x=2 gives ?x=2&a=1. Name and value are percent-encoded, and a null value is written
        // with nothing after the equals sign.
        return url + (url.indexOf('?') < 0 ? "?" : "&") + Uri.encode(name) + "=" + Uri.encode(value == null ? "" : value);
    }

    public static String appendPath(String url, String path) {
        // Drops trailing slashes from the base and leading ones from the path so that exactly one
        // slash joins them; for example, a base ending in /api/ and the path /me give /api/me.
        return url.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }

    public static void request(HttpMethod method, String url, JSONObject data, JsonHandler handler) {
        request(method, url, new StringEntity(data.toString(), ContentType.APPLICATION_JSON), handler);
    }

    public static void request(final HttpMethod method, String url, final HttpEntity entity, final JsonHandler handler) {
        // Only a leading slash marks a relative url; the base is whatever AppConfig.setUrl stored
        // for the API key.
        if (url.startsWith("/"))
            url = appendPath(AppConfig.getUrl("kGalveraAPIURLKey"), url);
        Account account = AccountManager.getAccount();
        // A token already present in the query is kept as it is, and with no account no token is
        // added.
        if (account != null && !url.matches(".*[?&]access_token=.*"))
            url = appendParam(url, "access_token", account.getAccessToken());

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] urls) {
                try {
                    // The url arrives as the single parameter passed to execute.
                    HttpURLConnection connection = (HttpURLConnection) new URL((String) urls[0]).openConnection();
                    connection.setRequestMethod(method.name());
                    if (entity != null) {
                        connection.setDoOutput(true);
                        // The body is written and closed before getResponseCode, which reads the
                        // response.
                        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                        OutputStream out = connection.getOutputStream();
                        entity.writeTo(out);
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    // For a status of 400 or more the error stream is read, so its text can go
                    // into the exception message; that stream may be null, which the loop's check
                    // allows for.
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                        // Progress is the running total of bytes read, not the size of the last
                        // chunk.
                        publishProgress((long) body.size());
                    }
                    if (status >= 400)
                        return new Exception("HTTP " + status + ": " + body.toString("UTF-8"));
                    if (handler instanceof JsonArrayHandler)
                        return new JSONArray(body.toString("UTF-8"));
                    return new JSONObject(body.toString("UTF-8"));
                } catch (Exception e) {
                    // Any failure, whether network or parsing, is returned rather than thrown, so
                    // that onPostExecute can route it on the main thread.
                    return e;
                }
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                handler.onProgress((Long) values[0]);
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Exception)
                    handler.onError((Exception) result);
                else
                    handler.onSuccess(result);
            }
        }.execute(url);
    }
}
