package com.torvaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torvaria.app.activities.MainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone would and prints its first screen. Not one of the tests: run it with
 * mvn test -Dtest=StartApp -Dtorvaria.appUrl=URL. Robolectric's WebView loads nothing, so this plays the
 * page's part: the page starts, fails when its URL can't be reached, and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The URL the activity asked its WebView to load.
        String url = shadowOf(webView).getLastLoadedUrl();

        client.onPageStarted(webView, url, null);
        // A real connection decides the page's outcome; any HTTP status counts as reached.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Five-second limits keep an unreachable host from stalling the run.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            System.out.println("Torvaria: the web app answered HTTP " + connection.getResponseCode());
        } catch (IOException e) {
            // An unreachable URL is reported as a WebView connection error, so the app shows its
            // error screen.
            client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        // The page finishes after any error, in WebView's order.
        client.onPageFinished(webView, url);

        System.out.println("Torvaria: WebView loaded " + url);
        if (activity.isWebViewVisible()) {
            System.out.println("Torvaria: showing the web app");
        } else {
            TextView message = activity.findViewById(R.id.loadingMessage);
            System.out.println("Torvaria: showing the loading screen: " + message.getText());
        }
    }
}
