/*
 * Holds the one signed-in account in static state and drives sign-in, connection checks, logout
 * and saving. The account is written as JSON to a private shared-preferences file, where an empty
 * string means no account. Each sign-in path registers an AccountListener and starts either an
 * asynchronous request or the auth screen. The callbacks later call setAccount or
 * notifyAccountListeners, which walk the listeners and drop each one that returns true. Logout
 * listeners are handled the same way.
 */
package com.galvera.Galvera.a;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.galvera.Galvera.communication.b.ApiClient;
import com.galvera.Galvera.communication.b.HttpMethod;
import com.galvera.Galvera.d.DeviceInfo;
import com.galvera.Galvera.e.AppConfig;
import com.galvera.Galvera.e.AppContext;
import com.galvera.Galvera.e.ClientCredentials;
import com.galvera.Galvera.view.ScreenLauncher;
import com.galvera.Galvera.view.ScreenType;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountManager {
    /**
     * Null when signed out; isLoggedIn and each sign-in entry point branch on it.
     */
    static Account currentAccount;

    /**
     * Listeners waiting for a login result; each stays registered until its onLogin or onError
     * returns true.
     */
    private static ArrayList accountListeners = new ArrayList();
    private static ArrayList logoutListeners = new ArrayList();

    public static void loadAccount() {
        // An absent preference yields the empty default, so a first start skips the block and
        // leaves currentAccount unchanged.
        String persistedData = AppContext.getContext().getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE).getString("data", "");
        if (persistedData != null && persistedData.length() != 0) {
            try {
                currentAccount = new Account(new JSONObject(persistedData));
                notifyAccountListeners(null);
            } catch (JSONException e) {
                // Unparseable stored data is treated as signed out, and listeners are not told.
                currentAccount = null;
            }
        }
    }

    public static void setAccount(Account accountData) {
        currentAccount = accountData;
        // Listeners see the new account first, then it is saved so loadAccount can restore it on
        // the next start.
        notifyAccountListeners(null);
        persistAccount();
    }

    public static void addAccountListener(AccountListener accountListener) {
        accountListeners.add(accountListener);
    }

    public static void addLogoutListener(LogoutListener logoutListener) {
        logoutListeners.add(logoutListener);
    }

    public static void checkConnection(String serviceName, ConnectionListener connectionListener) {
        // Without an account, sign-in runs first; the service name and listener are handed to a
        // ConnectionCheckListener registered for the login result.
        if (!isLoggedIn())
            authenticate(new ConnectionCheckListener(serviceName, connectionListener));
        else
            ApiClient.request(HttpMethod.GET, "/me/connections", (HttpEntity) null, new ConnectionsCallback
                    (serviceName, connectionListener));
    }

    static void fetchUser(String identifier, boolean createIfNonExistent) {
        // Builds the lookup URL from the configured API base plus the verified path and the
        // identifier; VerifiedCallback then decides whether to create the user, exchange a token
        // or just notify.
        String userUrl = ApiClient.appendPath(AppConfig.getUrl("kGalveraAppAPIURLKey"), "verified");
        userUrl = ApiClient.appendParam(userUrl, "identifier", identifier);

        ApiClient.request(HttpMethod.GET, userUrl, (HttpEntity) null, new VerifiedCallback(createIfNonExistent, identifier));
    }

    public static void requestLogin(boolean createIfNonExistent, AccountListener accountListener) {
        // When already signed in, the listener is called at once and never registered, so its
        // return value has no effect.
        if (currentAccount != null) {
            accountListener.onLogin(currentAccount);
        }
        else {
            // Registered before the request starts so that the later notifyAccountListeners call
            // from the callback chain reaches it.
            addAccountListener(accountListener);
            fetchUser(DeviceInfo.getIdentifier(), createIfNonExistent);
        }
    }

    public static Account getAccount() {
        return currentAccount;
    }

    public static void removeAccountListener(AccountListener accountListener) {
        accountListeners.remove(accountListener);
    }

    public static void removeLogoutListener(LogoutListener logoutListener) {
        logoutListeners.remove(logoutListener);
    }

    /**
     * A non-null exception sends onError to every listener; null sends onLogin with the current
     * account, which can still be null when VerifiedCallback finds nothing to sign in with.
     * Removing through the iterator keeps the walk valid while listeners drop out.
     */
    static void notifyAccountListeners(Exception anException) {
        synchronized (accountListeners) {
            ListIterator iterator = accountListeners.listIterator();
            while (iterator.hasNext()) {
                AccountListener listener = (AccountListener) iterator.next();
                if (anException != null) {
                    if (listener.onError(anException))
                        iterator.remove();
                }
                else {
                    if (listener.onLogin(currentAccount))
                        iterator.remove();
                }
            }
        }
    }

    /**
     * Same pattern as requestLogin, but sign-in goes through the auth screen, which gets the
     * client credentials and redirect URI as extras; AuthResultListener handles its result.
     */
    public static void authenticate(AccountListener accountListener) {
        if (currentAccount != null) {
            accountListener.onLogin(currentAccount);
        }
        else {
            addAccountListener(accountListener);
            Intent intent = ScreenLauncher.createIntent(ScreenType.AUTH);
            intent.putExtra("client_secret", ClientCredentials.clientSecret);
            intent.putExtra("client_id", ClientCredentials.clientId);
            intent.putExtra("redirect_uri", ClientCredentials.redirectUri);
            ScreenLauncher.launch(intent, new AuthResultListener());
        }
    }

    public static boolean isLoggedIn() {
        return currentAccount != null;
    }

    public static void logout() {
        // The old account is kept so logout listeners can see which account was signed out.
        Account oldAccount = currentAccount;
        currentAccount = null;
        // Writes the empty string, so the next loadAccount finds nothing to restore.
        persistAccount();
        CookieManager.getInstance().removeAllCookie();
        synchronized (logoutListeners) {
            ListIterator iterator = logoutListeners.listIterator();
            while (iterator.hasNext()) {
                LogoutListener listener = (LogoutListener) iterator.next();
                if (listener.onLogout(oldAccount))
                    iterator.remove();
            }

        }
    }

    /**
     * Asks the server to reset verification for this device identifier; the reply goes to
     * ResetVerificationCallback.
     */
    public static void resetVerification() {
        String identifier = DeviceInfo.getIdentifier();
        String userUrl = ApiClient.appendPath(AppConfig.getUrl("kGalveraAppAPIURLKey"), "connect/verify/reset");
        userUrl = ApiClient.appendParam(userUrl, "identifier", identifier);
        ApiClient.request(HttpMethod.GET, userUrl, (HttpEntity) null, new ResetVerificationCallback());
    }

    public static void verifyUser() {
        String identifier = DeviceInfo.getIdentifier();
        String userUrl = ApiClient.appendPath(AppConfig.getUrl("kGalveraAppAPIURLKey"), "verified");
        userUrl = ApiClient.appendParam(userUrl, "identifier", identifier);

        // Same lookup as fetchUser, but the reply is handled by VerifyUserCallback instead of
        // VerifiedCallback.
        ApiClient.request(HttpMethod.GET, userUrl, (HttpEntity) null, new VerifyUserCallback());
    }

    public static void persistAccount() {
        // Stays empty when signed out, matching the length check in loadAccount.
        String jsonData = "";
        if (isLoggedIn()) {
            jsonData = currentAccount.toJson().toString();
        }

        SharedPreferences.Editor editor = AppContext.getContext().getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putString("data", jsonData);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }


}
