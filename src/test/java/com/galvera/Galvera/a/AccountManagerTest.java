/*
 * Runs AccountManager's flows from start to end under Robolectric, with a local server started for
 * each test. The listeners append to one event list that next reads in order. Where a screen is
 * needed, the test builds the started ScreenActivity and sends the page's request itself. setUp
 * resets static configuration and the current account, because both live on across tests.
 */
package com.galvera.Galvera.a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvera.Galvera.e.AppConfig;
import com.galvera.Galvera.e.AppContext;
import com.galvera.Galvera.e.ClientCredentials;
import com.galvera.Galvera.view.ScreenActivity;
import com.galvera.Galvera.view.ScreenType;
import com.galvera.stub.GalveraServerStub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AccountManager's flows against the stand-in; the test plays only the host's part for screens. */
@RunWith(RobolectricTestRunner.class)
public final class AccountManagerTest {
    /**
     * Events in arrival order: accounts, the null-account marker, error messages and connection
     * notices.
     */
    private final ArrayList<Object> events = new ArrayList<>();
    private final AccountListener accountListener = new AccountListener() {
        public boolean onLogin(Account account) {
            // A null account is recorded as a marker string. add returns true, so this listener
            // asks to be dropped after each event, and each flow registers it again.
            return events.add(account == null ? "no account" : account);
        }

        public boolean onError(Exception exception) {
            return events.add(exception.getMessage());
        }
    };
    private final ConnectionListener connectionListener = new ConnectionListener() {
        public void onConnected() {
            events.add("connected");
        }

        public void onError(Exception exception) {
            events.add(exception.getMessage());
        }
    };
    private Application app;
    private GalveraServerStub server;
    private ScreenActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        // The server knows the id and secret that ClientCredentials is given below; a wrong secret
        // later draws a 401.
        server = GalveraServerStub.start(0, "app-id", "app-secret");
        server.addUser("alice", "wonderland");
        // All four url keys point at the same server, under different paths.
        AppConfig.setUrl("kGalveraAPIURLKey", server.baseUrl() + "/api");
        AppConfig.setUrl("kGalveraAppAPIURLKey", server.baseUrl() + "/app");
        AppConfig.setUrl("kGalveraAccessTokenURLKey", server.baseUrl() + "/oauth/token");
        AppConfig.setUrl("kGalveraAuthorizeURLKey", server.baseUrl() + "/oauth/authorize");
        ClientCredentials.clientId = "app-id";
        ClientCredentials.clientSecret = "app-secret";
        ClientCredentials.redirectUri = "x-app://auth";
        // Device login takes its user identifier from ANDROID_ID, as the first test shows.
        setIdentifier("device-1");
        // Clears any account left over from an earlier test, because currentAccount is static.
        AccountManager.currentAccount = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setIdentifier(String identifier) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, identifier);
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, about 10 seconds in all. Each round drains the
     * main looper so that AsyncTask results and posted callbacks run, and the first non-null
     * answer is returned.
     */
    private static <T> T await(Supplier<T> answer) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = answer.get();
            if (value != null)
                return value;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    private Object next() throws InterruptedException {
        return await(() -> events.isEmpty() ? null : events.remove(0));
    }

    private Account login() throws Exception {
        // The cast makes a failed login fail the test at once.
        AccountManager.requestLogin(true, accountListener);
        return (Account) next();
    }

    private static String identifier(Object account) throws Exception {
        return ((Account) account).getUser().toJson().getString("identifier");
    }

    private String saved() {
        // Reads the account text that AccountManager persisted, or null when there is none.
        return app.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE).getString("data", null);
    }

    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so that the caller can read the Location header.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private WebView openScreen(ScreenType type) throws Exception {
        // Waits for the activity the flow starts, which may come only after a background request.
        Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(type, intent.getSerializableExtra("screen_type"));
        // setup runs onCreate, so the WebView exists and has loaded its start url.
        screen = Robolectric.buildActivity(ScreenActivity.class, intent).setup().get();
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's request, with the form's input, goes to the stand-in; its redirect to the screen. */
    private static void playPage(WebView webView, String formInput) throws Exception {
        // Form input must begin with & because the start url already has a query.
        String location = get(shadowOf(webView).getLastLoadedUrl() + formInput).getHeaderField("Location");
        // The client claims only urls that start with redirect_uri, so a redirect anywhere else
        // fails here.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));
    }

    @Test
    public void deviceLoginCreatesTheUserAndSavesTheAccount() throws Exception {
        Account account = login();
        assertEquals("device-1", identifier(account));
        // The issued token must be accepted by the API's me endpoint.
        assertEquals(200, get(server.baseUrl() + "/api/me?access_token=" + account.getAccessToken()).getResponseCode());
        assertEquals(account.toJson().toString(), saved());

        AccountManager.requestLogin(true, accountListener);
        // With an account already current, the listener gets that same instance at once, with no
        // waiting.
        assertSame(account, events.remove(0));

        AccountManager.currentAccount = null;
        // With false and no current account, an account for the same user still arrives; only the
        // user is compared, not the token.
        AccountManager.requestLogin(false, accountListener);
        assertEquals(account.getUser().toJson().toString(), ((Account) next()).getUser().toJson().toString());
    }

    @Test
    public void deviceLoginOfAVerifiedIdentifierOrWithAWrongSecretGivesNoAccount() throws Exception {
        // Once its identifier is verified, device login reports a null account instead of creating
        // a user.
        server.verify("device-1");
        AccountManager.requestLogin(true, accountListener);
        assertEquals("no account", next());

        setIdentifier("device-2");
        // A new identifier with a wrong secret gets a 401, which arrives as the error message, and
        // no account is set.
        ClientCredentials.clientSecret = "wrong";
        AccountManager.requestLogin(true, accountListener);
        assertTrue(((String) next()).contains("401"));
        assertFalse(AccountManager.isLoggedIn());
    }

    @Test
    public void savedLoginIsRestoredAndLogoutClearsIt() throws Exception {
        Account account = login();
        // currentAccount is cleared so that loadAccount has to read the saved data, and the
        // listener is added first because loadAccount reports at once.
        AccountManager.currentAccount = null;
        AccountManager.addAccountListener(accountListener);
        AccountManager.loadAccount();
        assertEquals(account.toJson().toString(), ((Account) events.remove(0)).toJson().toString());

        ArrayList<Account> loggedOut = new ArrayList<>();
        // The list's add acts as the logout listener and returns true, so it is dropped after one
        // call.
        AccountManager.addLogoutListener(loggedOut::add);
        AccountManager.logout();
        assertEquals(account.getAccessToken(), loggedOut.get(0).getAccessToken());
        // Logout overwrites the saved data, so a later load finds no account.
        assertEquals("", saved());
        AccountManager.loadAccount();
        assertFalse(AccountManager.isLoggedIn());
        AccountManager.removeAccountListener(accountListener);
    }

    /**
     * Registers the listener each time, because it drops itself after every event.
     */
    private Object verify(boolean reset) throws Exception {
        AccountManager.addAccountListener(accountListener);
        if (reset)
            AccountManager.resetVerification();
        else
            AccountManager.verifyUser();
        return next();
    }

    @Test
    public void verificationIsReportedAndReset() throws Exception {
        // Verified: verifyUser succeeds, reset succeeds, and the next check reports not verified.
        // Device login then works again, and resetting an identifier the server does not know gets
        // a 404.
        server.verify("device-1");
        assertEquals("no account", verify(false));
        assertEquals("no account", verify(true));
        assertEquals("User not verified", verify(false));
        assertEquals("device-1", identifier(login()));
        setIdentifier("unknown");
        assertTrue(((String) verify(true)).contains("404"));
    }

    @Test
    public void webLoginFailsOnAWrongPasswordOrCodeCancelsOnBackAndSavesARightOne() throws Exception {
        // A wrong password, a code that was never issued and a back press all end without an
        // account; only the right password logs in.
        AccountManager.authenticate(accountListener);
        playPage(openScreen(ScreenType.AUTH), "&username=alice&password=wrong");
        assertEquals("Auth failed", next());
        AccountManager.authenticate(accountListener);
        WebView webView = openScreen(ScreenType.AUTH);
        // A made-up code goes straight to the token exchange, skipping the page, and the server's
        // rejection ends as a failure.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "x-app://auth?code=made-up");
        assertEquals("Auth failed", next());
        AccountManager.authenticate(accountListener);
        openScreen(ScreenType.AUTH);
        // Back ends the screen with 0, which reaches the listener as a canceled error.
        screen.onBackPressed();
        assertEquals("Auth canceled", next());
        assertFalse(AccountManager.isLoggedIn());

        AccountManager.authenticate(accountListener);
        playPage(openScreen(ScreenType.AUTH), "&username=alice&password=wonderland");
        Object account = next();
        assertEquals("alice", identifier(account));
        assertEquals(((Account) account).toJson().toString(), saved());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAbsentConnectionIsAddedThroughTheScreen() throws Exception {
        login();
        AccountManager.checkConnection("music", connectionListener);
        // A new user has no music connection, so the check opens the connect screen.
        openScreen(ScreenType.ADD_CONNECTION);
        screen.onBackPressed();
        assertEquals("Connection canceled", next());

        AccountManager.checkConnection("music", connectionListener);
        playPage(openScreen(ScreenType.ADD_CONNECTION), "");
        assertEquals("connected", next());
        // The service name is matched regardless of case, and an existing connection is reported
        // without opening any screen.
        AccountManager.checkConnection("MUSIC", connectionListener);
        assertEquals("connected", next());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loggedOutConnectionCheckLogsInFirst() throws Exception {
        // While logged out, the check opens the login screen first; after login,
        // ConnectionCheckListener repeats the check, which opens the connect screen.
        AccountManager.checkConnection("music", connectionListener);
        playPage(openScreen(ScreenType.AUTH), "&username=alice&password=wonderland");
        WebView webView = openScreen(ScreenType.ADD_CONNECTION);
        // The login itself reaches none of the test's listeners; only the connection outcome does.
        assertTrue(events.isEmpty());
        playPage(webView, "");
        assertEquals("connected", next());
    }
}
