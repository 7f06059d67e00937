/*
 * Tests how the main WebView client routes links and documents. By the app config's screen display
 * rules, a link stays in the WebView, opens in the in-app browser activity, or goes to another app
 * through ACTION_VIEW. Pages in the in-app browser get a script from the web app, and app links
 * there go back to the main WebView. Document URLs get a HEAD request and a DownloadManager
 * download with the session cookie, then open as PDFs through the FileProvider. Downloads are
 * completed by hand through the DownloadManager shadow and the receivers registered for its
 * completion broadcast.
 */
package com.torvaria.app;

import static com.torvaria.app.TorvariaApplication.APP_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.thefinestartist.finestwebview.FinestWebViewActivity;
import com.torvaria.app.appapiv3.AppConfig;
import com.torvaria.app.appapiv3.generated.GetAppConfigQuery;
import com.torvaria.app.appapiv3.generated.type.ScreenDisplayBy;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class LinkRoutingTest extends AppTestCase {
    /**
     * Responses for this document are staged under its path, /documents/42/download.
     */
    private static final String DOCUMENT_URL = APP_URL + "/documents/42/download";

    // FileProvider keeps an authority's folders for the whole process, and each test has folders of its own
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // sCache is a private static field, so it is made accessible and read with a null
        // instance.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /**
     * Sending a link to another app shows here as an overridden URL plus a started ACTION_VIEW
     * intent carrying the URL as its data.
     */
    private void assertOpensNatively(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void linksFollowTheAppConfigRules() {
        // Under the default rules an app page stays inline, an outside https page opens the in-app
        // browser, and mailto links and the two listed authorize pages go to other apps.
        assertFalse(client.shouldOverrideUrlLoading(webView, APP_URL + "/documents"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://partner.example/help"));
        assertEquals(FinestWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertOpensNatively("mailto:support@partner.example");
        assertOpensNatively("https://www.dropbox.com/oauth2/authorize?client_id=torvaria");
        assertOpensNatively("https://oauth.starlingbank.com/authorize");

        // The new config's single rule sends every page of that host to another app, so the link
        // that opened the in-app browser above now opens natively.
        TorvariaApplication.setAppConfig(new AppConfig(new GetAppConfigQuery.GetAppConfig("AppConfig", Collections.singletonList(
                new GetAppConfigQuery.ScreenDisplayRule("ScreenDisplayRule", "^https://partner.example/.*", ScreenDisplayBy.LAUNCHUSINGNATIVE)))));
        assertOpensNatively("https://partner.example/help");

        // With activity checks on, starting an intent no activity resolves throws; the link must
        // still be overridden with nothing recorded as started.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://partner.example/nothing-opens-this"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inAppBrowserInjectsTheWebAppsScriptAndRoutesItsLinks() {
        String pageUrl = "https://partner.example/form";
        // The outside page opens the in-app browser; building that activity from the started
        // intent gives the test its WebView and client.
        client.shouldOverrideUrlLoading(webView, pageUrl);
        FinestWebViewActivity browser = Robolectric.buildActivity(FinestWebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView browserView = (WebView) shadowOf(browser).getContentView();
        WebViewClient browserClient = shadowOf(browserView).getWebViewClient();
        assertEquals(pageUrl, shadowOf(browserView).getLastLoadedUrl());

        // When a page there finishes, the main WebView is asked for the web app's context for that
        // URL, passed as a quoted JS string; an answer of null must inject nothing.
        browserClient.onPageFinished(browserView, pageUrl);
        assertEquals("TorvariaApp.getInAppBrowserContext(" + JSONObject.quote(pageUrl) + ")", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertNull(shadowOf(browserView).getLastEvaluatedJavascript());

        browserClient.onPageFinished(browserView, pageUrl);
        // evaluateJavascript returns its result as JSON, so the context object arrives as a quoted
        // string. Each state entry becomes an assignment, such as userName="...";, and the script
        // path js/autofill.js is loaded from APP_URL + /js/autofill.js.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(
                "{\"script\":\"js/autofill.js\",\"state\":[{\"name\":\"userName\",\"value\":\"Ada\"}]}"));
        String injected = shadowOf(browserView).getLastEvaluatedJavascript();
        assertTrue(injected.startsWith("userName=\"Ada\";"));
        assertTrue(injected.contains("script.src = '" + APP_URL + "/js/autofill.js';"));

        // Outside links stay in the browser; another scheme such as tel: goes out through
        // ACTION_VIEW and leaves the browser open.
        assertFalse(browserClient.shouldOverrideUrlLoading(browserView, "https://partner.example/step2"));
        assertTrue(browserClient.shouldOverrideUrlLoading(browserView, "tel:0123"));
        assertEquals("tel:0123", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(browser.isFinishing());

        // An app URL closes the browser and loads in the main WebView.
        assertTrue(browserClient.shouldOverrideUrlLoading(browserView, APP_URL + "/documents"));
        assertTrue(browser.isFinishing());
        assertEquals(APP_URL + "/documents", shadowOf(webView).getLastLoadedUrl());

        // This custom scheme is expected to load the app's dashboard in the main WebView.
        assertTrue(browserClient.shouldOverrideUrlLoading(browserView, "starlingbank://consent"));
        assertEquals(APP_URL + "/dashboard", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Registers an activity that handles ACTION_VIEW for application/pdf, so the app finds a PDF
     * viewer.
     */
    private void installPdfViewer() throws Exception {
        ComponentName viewer = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.ViewerActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    // Waits for the app's next download, then completes it as DownloadManager would
    private ShadowDownloadManager.ShadowRequest completeDownload(int number) throws Exception {
        // Download ids in the shadow count from zero, so the nth queued download has id n - 1; for
        // the first, that is 0.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor(() -> downloads.getRequestCount() == number);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(number - 1));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Another app's download finishes first; the phone hands a receiver the context that registered it: MainActivity
        for (long id : new long[] {99, number - 1L}) {
            Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(complete)) {
                receiver.onReceive(activity, complete);
            }
        }
        return request;
    }

    private void assertOpensPdf(String fileName) {
        // The PDF opens through the app's FileProvider authority under the downloads path with the
        // name URL-encoded: Statement 42.pdf becomes Statement%2042.pdf.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content://com.torvaria.app.provider/downloads/" + fileName, open.getDataString());
    }

    @Test
    public void viewingADocumentDownloadsItWithTheSessionThenOpensIt() throws Exception {
        installPdfViewer();
        android.webkit.CookieManager.getInstance().setCookie(APP_URL, "session=s1");
        // The Content-Disposition header carries the file name in quotes; the saved name must lose
        // the quotes and keep the space.
        responses.put("/documents/42/download", new MockResponse().addHeader("Content-Disposition", "attachment; filename=\"Statement 42.pdf\""));

        // The app is expected to send a HEAD request with the session cookie to learn the name,
        // then hand DownloadManager the same cookie with the notification hidden, since the file
        // is being viewed.
        assertTrue(client.shouldOverrideUrlLoading(webView, DOCUMENT_URL));
        ShadowDownloadManager.ShadowRequest download = completeDownload(1);
        assertEquals("HEAD", request("/documents/42/download").getMethod());
        assertEquals("session=s1", request("/documents/42/download").getHeader("Cookie"));
        assertTrue(download.getRequestHeaders().contains(new Pair<>("Cookie", "session=s1")));
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, download.getNotificationVisibility());
        // The file lands in a Download folder under the name from the header.
        assertTrue(download.getDestination().getPath().endsWith("/Download/Statement 42.pdf"));
        assertOpensPdf("Statement%2042.pdf");
    }

    @Test
    public void documentsAlreadyDownloadedOpenAtOnceAndOthersNeedAViewerAndAName() throws Exception {
        // With no PDF viewer installed, the link is still taken over, but only a toast appears.
        assertTrue(client.shouldOverrideUrlLoading(webView, DOCUMENT_URL));
        assertEquals(app.getString(R.string.pdf_viewer_not_installed), ShadowToast.getTextOfLatestToast());

        installPdfViewer();
        // Nothing is staged, so the HEAD request gets a 404 with no name, and the file takes the
        // app's unknown-file-name string.
        client.shouldOverrideUrlLoading(webView, DOCUMENT_URL);
        ShadowDownloadManager.ShadowRequest download = completeDownload(1);
        assertTrue(download.getDestination().getPath().endsWith("/Download/" + app.getString(R.string.pdf_unknown_filename)));

        // A file already in the app's external Downloads folder under the header's name is
        // expected to be opened straight away.
        responses.put("/documents/42/download", new MockResponse().addHeader("Content-Disposition", "attachment; filename=Kept.pdf"));
        File kept = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Kept.pdf");
        assertTrue(kept.createNewFile());
        // Discards the open from the previous download, so the next activity checked is this
        // one's.
        shadowOf(activity).getNextStartedActivity();
        client.shouldOverrideUrlLoading(webView, DOCUMENT_URL);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertOpensPdf("Kept.pdf");
    }

    @Test
    public void downloadingADocumentNotifiesThenToasts() throws Exception {
        responses.put("/documents/42/download", new MockResponse().addHeader("Content-Disposition", "attachment; filename=Invoice.pdf"));
        // The asAttachment query marks a download rather than a view; the server ignores the query
        // and answers with the staged header, and the notification must stay visible when the
        // download completes.
        assertTrue(client.shouldOverrideUrlLoading(webView, DOCUMENT_URL + "?asAttachment=yes"));
        ShadowDownloadManager.ShadowRequest download = completeDownload(1);
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, download.getNotificationVisibility());
        assertEquals(app.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
    }
}
