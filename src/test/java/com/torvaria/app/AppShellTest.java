/*
 * Tests the shell around the web app in MainActivity. A loading screen hides the WebView until a
 * page finishes, and it shows offline and error messages with a retry button. The shell also
 * reloads when connectivity returns, answers HTTP auth with empty credentials, turns
 * pull-to-refresh off during web app modals and stores the install referrer. Robolectric's WebView
 * loads nothing, so the tests call the WebViewClient callbacks in the order a real load would.
 * They fake connectivity through the ConnectivityManager shadow followed by a broadcast.
 */
package com.torvaria.app;

import static com.torvaria.app.TorvariaApplication.APP_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torvaria.app.adapters.TorvariaWebappInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class AppShellTest extends AppTestCase {

    /**
     * Makes the active network a connected Wi-Fi network, or removes it; CheckNetwork reads
     * exactly this, and a null active network counts as offline.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void changeConnectivity() {
        // Receivers run on the main looper, so the looper is idled to deliver the broadcast before
        // the test asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays a failed load in the order a WebView reports it: start, error, then finish.
     */
    private void failPage(String url) {
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        client.onPageFinished(webView, url);
    }

    /**
     * Checks that the WebView is hidden behind the loading screen, that the screen shows the given
     * string resource, and whether retry is offered.
     */
    private void assertLoadingScreen(int message, boolean retryShown) {
        assertFalse(activity.isWebViewVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingScreen).getVisibility());
        assertEquals(activity.getString(message), ((TextView) activity.findViewById(R.id.loadingMessage)).getText().toString());
        assertEquals(retryShown, activity.findViewById(R.id.retryButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void startLoadsAppUrlAndShowsWebViewWhenPageFinishes() {
        View spinner = activity.findViewById(R.id.loadingSpinner);
        // setup() already loaded the app URL with JavaScript enabled.
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // While a page loads, the spinner shows and the WebView stays hidden.
        client.onPageStarted(webView, APP_URL, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertFalse(activity.isWebViewVisible());

        client.onPageFinished(webView, APP_URL);
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(activity.isWebViewVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingScreen).getVisibility());
    }

    @Test
    public void offlineAndFailedLoadsShowTheirScreensAndRetryReconnects() {
        // Starting offline shows the no-network message with retry offered.
        setNetwork(false);
        client.onPageStarted(webView, APP_URL, null);
        assertLoadingScreen(R.string.no_network_connection_message, true);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", APP_URL);
        client.onPageFinished(webView, APP_URL);
        // After the error and the finish, the message stays but the retry button is hidden.
        assertLoadingScreen(R.string.no_network_connection_message, false);
        // The broadcast while still offline must not reload; only the one after the network
        // connects reloads, once.
        changeConnectivity();
        setNetwork(true);
        changeConnectivity();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With the network up, a failed load shows the loading-error message and offers retry.
        failPage(APP_URL);
        assertLoadingScreen(R.string.app_loading_error_message, true);

        // Retry reloads again, taking the count from the reconnect's one to two.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void httpAuthRequestProceedsWithEmptyCredentials() {
        // The handler subclass records what the client passes to proceed; both must be empty
        // strings, not null.
        String[] credentials = new String[2];
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                credentials[0] = username;
                credentials[1] = password;
            }
        }, "localhost", "Torvaria");
        assertEquals("", credentials[0]);
        assertEquals("", credentials[1]);
    }

    @Test
    public void reconnectsWhenTheNetworkComesBackWhileTheWebViewIsHidden() {
        // The first broadcast after startup is expected to cause no reload.
        changeConnectivity();
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // A later broadcast while the WebView is still hidden reloads once and shows a toast.
        changeConnectivity();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals("Internet connection now available", ShadowToast.getTextOfLatestToast());

        // After a page finishes the WebView is visible, so a further broadcast must leave the
        // count at one.
        loadPage(APP_URL);
        changeConnectivity();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void pullToRefreshReloadsAndIsOffWhileTheWebAppShowsAModal() {
        // Calling onRefresh as the swipe layout would must reload the WebView.
        activity.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // The web app reaches native code through the JavaScript interface registered as
        // TorvariaAndroid; calling modalShown does what the page's script would.
        TorvariaWebappInterface bridge = (TorvariaWebappInterface) shadowOf(webView).getJavascriptInterface("TorvariaAndroid");
        bridge.modalShown(true);
        assertFalse(activity.swipeRefreshLayout.isEnabled());
        bridge.modalShown(false);
        assertTrue(activity.swipeRefreshLayout.isEnabled());
    }

    @Test
    public void installReferrerIsStoredWithoutItsLeadingMark() {
        // Referrer broadcasts reach the app's receiver through the main looper; an empty referrer
        // must store nothing, not even the received flag.
        SharedPreferences preferences = app.getSharedPreferences("com.torvaria.app", Context.MODE_PRIVATE);
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        app.sendBroadcast(referral.putExtra("referrer", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.contains("installReferrerReceived"));

        // A leading ? is dropped before storing, so ?utm_source=partner&utm_medium=banner is
        // stored as utm_source=partner&utm_medium=banner, and the received flag is set.
        app.sendBroadcast(referral.putExtra("referrer", "?utm_source=partner&utm_medium=banner"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=partner&utm_medium=banner", preferences.getString("installationReferral", null));
        assertTrue(preferences.getBoolean("installReferrerReceived", false));
    }
}
