/*
 * Hosts the web app in a WebView, with pull-to-refresh and a loading overlay. onCreate wires the
 * views, installs TorvariaWebViewClient and a JavaScript bridge named TorvariaAndroid, registers a
 * connectivity receiver and loads APP_URL. The public methods let other objects that hold this
 * activity show or hide the overlay, reload the page, or toggle pull-to-refresh. The static
 * current field lets the sign-in activities reach this instance through continueSocialLogin.
 * Config updates run only between onResume and onPause.
 */
package com.torvaria.app.activities;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvaria.app.R;
import com.torvaria.app.TorvariaApplication;
import com.torvaria.app.adapters.TorvariaConnectionChangeReceiver;
import com.torvaria.app.adapters.TorvariaWebViewClient;
import com.torvaria.app.adapters.TorvariaWebappInterface;
import com.torvaria.app.appapiv3.AppConfigUpdater;

public class MainActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Passed to AppConfigUpdater.schedule: 300 seconds, or five minutes.
     */
    private static final int APP_CONFIG_UPDATE_INTERVAL_SECS = 300;

    /**
     * Computed once, when the class loads, from APP_URL.
     */
    public static String appDashboardUrl = TorvariaApplication.APP_URL + "/dashboard";
    /**
     * The most recently created instance. It is set in onCreate and never cleared, so
     * continueSocialLogin always drives the newest activity's WebView.
     */
    private static MainActivity current;

    public SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;
    private View loadingScreen;
    private TextView loadingMessage;
    private View retryButton;
    private TorvariaConnectionChangeReceiver connectionChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the sign-in activities that return later can find this instance.
        current = this;
        setContentView(R.layout.activity_main);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        webView = findViewById(R.id.webView);
        loadingScreen = findViewById(R.id.loadingScreen);
        loadingMessage = findViewById(R.id.loadingMessage);
        retryButton = findViewById(R.id.retryButton);

        retryButton.setOnClickListener(v -> reconnectToTorvaria());
        swipeRefreshLayout.setOnRefreshListener(this);
        // The web app and the TorvariaAndroid bridge both need JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // The client receives the private preferences file "com.torvaria.app".
        webView.setWebViewClient(new TorvariaWebViewClient(this, getSharedPreferences("com.torvaria.app", MODE_PRIVATE)));
        // Page scripts see the bridge object as window.TorvariaAndroid.
        webView.addJavascriptInterface(new TorvariaWebappInterface(this), "TorvariaAndroid");

        connectionChangeReceiver = new TorvariaConnectionChangeReceiver(this);
        // A receiver registered at runtime must be unregistered, which onDestroy does.
        registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        webView.loadUrl(TorvariaApplication.APP_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scheduling here and pausing in onPause keeps config updates running only while the
        // activity is in the foreground.
        AppConfigUpdater.schedule(this, APP_CONFIG_UPDATE_INTERVAL_SECS);
    }

    @Override
    protected void onPause() {
        AppConfigUpdater.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectionChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the web history first and leaves the activity only when that history
        // is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Pull-to-refresh: reloading " + webView.getUrl());
        webView.reload();
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * With hideWebView false the overlay covers a page that stays visible underneath. With true
     * the WebView becomes INVISIBLE, so it keeps its layout space, unlike GONE.
     */
    public void showLoadingScreen(String message, boolean showRetry, boolean hideWebView) {
        loadingMessage.setText(message);
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        loadingScreen.setVisibility(View.VISIBLE);
        if (hideWebView) {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    public void showTorvariaWebView() {
        loadingScreen.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Only VISIBLE counts, so after showLoadingScreen(..., true) this returns false.
     */
    public boolean isWebViewVisible() {
        return webView.getVisibility() == View.VISIBLE;
    }

    public void reconnectToTorvaria() {
        Log.i(TAG, "Reconnecting to " + webView.getUrl());
        // Reloads the current URL; the retry button is wired to this method in onCreate.
        webView.reload();
    }

    public void modal(boolean shown) {
        // Pull-to-refresh is off while the web app shows a modal
        runOnUiThread(() -> swipeRefreshLayout.setEnabled(!shown));
    }

    // Hands a social sign-in's token to the web app, which completes the log-in or sign-up
    public static void continueSocialLogin(String provider, String accessToken) {
        // Example: with auth type "login", provider "google" and token "a b", this loads APP_URL +
        // "/login/google?access_token=a%20b"; Uri.encode escapes the token so it fits in the
        // query.
        current.webView.loadUrl(TorvariaApplication.APP_URL + "/" + TorvariaApplication.getAuthType() + "/"
                + provider + "?access_token=" + Uri.encode(accessToken));
    }
}
