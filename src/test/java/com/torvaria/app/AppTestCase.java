/*
 * Shared setup for the app tests. One MockWebServer serves HTTPS on localhost, answers each
 * request from the responses map by path and logs it to the requests list, and hands its URL to
 * the app through a system property. Before each test the shared state is reset and MainActivity
 * is built through its lifecycle; after each it is torn down. Subclasses then play page loads with
 * loadPage, poll with waitFor and read the recorded requests with request.
 */
package com.torvaria.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvaria.app.activities.MainActivity;
import com.torvaria.app.appapiv3.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the phone would, with the web app at a local HTTPS server that answers by path. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Static, and started only while null, so every test class that sees this field shares one
     * server and one port.
     */
    static MockWebServer server;
    /**
     * Concurrent collections, because the server's own threads write them while the test thread
     * reads them.
     */
    static final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    /**
     * Every request received since the current test's setup, oldest first.
     */
    static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    WebViewClient client;

    // Runs before the sandbox creates TorvariaApplication, which reads the app URL once
    @BeforeClass
    public static void startServer() throws Exception {
        // Starting once keeps the port, and so the URL the app already read, the same for later
        // classes.
        if (server != null) {
            return;
        }
        // A self-signed certificate whose subject alternative name is localhost, so the host name
        // in the app URL matches it.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // The lookup uses the encoded path alone, so a query string is ignored
                // (DOCUMENT_URL?asAttachment=yes still gets the /documents/42/download answer),
                // and an unstaged path gets 404.
                MockResponse response = responses.get(request.getRequestUrl().encodedPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("torvaria.appUrl", "https://localhost:" + server.getPort());

        // Connections that use the JVM's default trust store accept the self-signed server only if
        // its certificate is in that store, so it is written to a temporary PKCS12 file named by
        // the javax.net.ssl properties.
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with null input creates an empty key store.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("localhost", localhost.certificate());
        File trustStoreFile = File.createTempFile("localhost", ".p12");
        trustStoreFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out, "localhost".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "localhost");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Before
    public void startApp() {
        // Static state outlives a test, so staged responses, recorded requests, login flag and app
        // config go back to defaults before the activity starts.
        responses.clear();
        requests.clear();
        TorvariaApplication.setLoggedIn(false);
        TorvariaApplication.setAppConfig(AppConfig.getDefault());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // setup() runs create, start and resume, so the app URL has been loaded before the test
        // body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getWebView();
        // The client the activity installed on its WebView, which tests call directly.
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void stopApp() {
        // Ends this test's activity through pause, stop and destroy before the next test builds
        // its own.
        controller.pause().stop().destroy();
    }

    /**
     * Plays a successful load: start, then finish with no error in between.
     */
    void loadPage(String url) {
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    // Runs the main looper until the condition holds, for ten seconds at the most
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the ten seconds; each round idles the main looper so that
        // callbacks posted from background threads run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    // The latest request for the path
    static RecordedRequest request(String path) {
        // Stays null when the path was never requested; later matches overwrite earlier ones.
        RecordedRequest latest = null;
        for (RecordedRequest request : requests) {
            if (request.getRequestUrl().encodedPath().equals(path)) {
                latest = request;
            }
        }
        return latest;
    }
}
