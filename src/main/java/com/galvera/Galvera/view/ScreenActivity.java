/*
 * Builds the start url from intent extras. For AUTH it is the authorize url with client_id and
 * response_type=code; otherwise it is the API's connect/ path for the service with the current
 * token, and both get redirect_uri. A WebViewClient catches the redirect, an AUTH code is
 * exchanged for a token, and end passes the result to ScreenLauncher.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.a.AccountManager;
import com.galvera.Galvera.communication.b.ApiClient;
import com.galvera.Galvera.communication.b.HttpMethod;
import com.galvera.Galvera.communication.b.JsonObjectHandler;
import com.galvera.Galvera.e.AppConfig;

import org.json.JSONObject;

/**
 * One WebView screen for both screen types. It watches for the redirect to redirect_uri and ends
 * with 0 (back pressed), 1 (failed) or 2 (success, the token JSON under "data" for AUTH).
 */
public final class ScreenActivity extends Activity {
    private String redirectUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectUri = getIntent().getStringExtra("redirect_uri");
        // Comparing by identity works because an enum constant stays a single instance when the
        // intent serializes it.
        final boolean auth = getIntent().getSerializableExtra("screen_type") == ScreenType.AUTH;
        String url;
        if (auth) {
            url = ApiClient.appendParam(AppConfig.getUrl("kGalveraAuthorizeURLKey"), "client_id", getIntent().getStringExtra("client_id"));
            url = ApiClient.appendParam(url, "response_type", "code");
        } else {
            url = ApiClient.appendPath(AppConfig.getUrl("kGalveraAPIURLKey"), "connect/" + getIntent().getStringExtra("service"));
            // Needs a logged-in account, because the token is read from it.
            url = ApiClient.appendParam(url, "access_token", AccountManager.getAccount().getAccessToken());
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadingUrl) {
                // Any other url loads as usual; matching is by prefix, so the redirect's query
                // does not affect it.
                if (!loadingUrl.startsWith(redirectUri))
                    return false;
                Uri uri = Uri.parse(loadingUrl);
                // An error parameter means failure for both screen types, and it is checked before
                // any code is used.
                if (uri.getQueryParameter("error") != null)
                    end(1, null);
                else if (auth)
                    exchangeCode(uri.getQueryParameter("code"));
                else
                    end(2, null);
                // Returning true stops the WebView from loading the redirect url itself.
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(ApiClient.appendParam(url, "redirect_uri", redirectUri));
    }

    /**
     * Posts the code and the client credentials from the intent to the token url. On success the
     * response JSON's text goes under data with code 2; any error, including a rejected code, ends
     * with 1.
     */
    private void exchangeCode(String code) {
        JSONObject data = new JSONObject();
        try {
            data.put("grant_type", "authorization_code");
            data.put("code", code);
            data.put("client_id", getIntent().getStringExtra("client_id"));
            data.put("client_secret", getIntent().getStringExtra("client_secret"));
            data.put("redirect_uri", redirectUri);
        } catch (Exception e) {
            //ignore
        }
        ApiClient.request(HttpMethod.POST, AppConfig.getUrl("kGalveraAccessTokenURLKey"), data, new JsonObjectHandler() {
            @Override
            public void onProgress(long n) {
            }

            @Override
            public void onError(Exception exception) {
                end(1, null);
            }

            @Override
            public void onSuccess(Object object) {
                Bundle extra = new Bundle();
                extra.putString("data", object.toString());
                end(2, extra);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always reports a cancel, and end finishes the activity.
        end(0, null);
    }

    /**
     * The result is delivered before finish, and ScreenLauncher passes on at most one result per
     * launch.
     */
    private void end(int result, Bundle extra) {
        ScreenLauncher.deliverResult(result, getIntent(), extra);
        finish();
    }
}
