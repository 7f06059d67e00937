/*
 * Routes and monitors navigation in the app's main WebView. shouldOverrideUrlLoading picks a
 * display rule for each URL: an external app, a styled in-app browser, or inline. Inline URLs can
 * still be diverted by handleAppUrlLoading into document downloads or native login flows.
 * onPageStarted, onReceivedError and onPageFinished share pageLoadUrl, pageLoadError and
 * loadStart, so an error on the URL being loaded makes onPageFinished show a retry screen instead
 * of the web view. PDF downloads look up a filename first, then reuse an existing file or queue a
 * DownloadManager job, and open or announce the file when that job's completion broadcast arrives.
 */
package com.torvaria.app.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torvaria.app.TorvariaApplication;
import com.torvaria.app.R;
import com.torvaria.app.activities.FacebookLoginActivity;
import com.torvaria.app.activities.GoogleSignInActivity;
import com.torvaria.app.activities.MainActivity;
import com.torvaria.app.appapiv3.generated.type.ScreenDisplayBy;
import com.torvaria.app.helpers.ApiAuth;
import com.torvaria.app.helpers.CheckNetwork;
import com.torvaria.app.helpers.GetRemoteDocumentFilename;
import com.thefinestartist.finestwebview.FinestWebView;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorvariaWebViewClient extends WebViewClient {
    private static final String TAG = TorvariaWebViewClient.class.getSimpleName();
    private static final String PDF_MIME_TYPE = "application/pdf";
    /**
     * False in the shown code, so returning !LOAD_URL_INLINE (true) tells the WebView the app
     * handled the URL, and returning LOAD_URL_INLINE (false) lets it load inline.
     */
    private static boolean LOAD_URL_INLINE = false;

    private static String appHost;
    /**
     * Static, so every new client overwrites it for all instances; it prefixes the login/signup
     * checks and the injected script URLs.
     */
    private static String appUrl;
    private View loadingSpinner;
    private MainActivity mainActivity;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Set only for failures of the URL held in pageLoadUrl, and cleared at each onPageStarted, so
     * it describes the current main-page load alone.
     */
    private boolean pageLoadError = false;
    /**
     * URL of the main load in progress; it is null between onPageFinished and the next
     * onPageStarted, so errors arriving then are only logged.
     */
    private String pageLoadUrl = null;
    /**
     * Null means no load has started, which makes the logged load time -1.
     */
    private Date loadStart;


    public TorvariaWebViewClient(MainActivity app, SharedPreferences preferences) {
        appHost = TorvariaApplication.APP_URL.substring(TorvariaApplication.APP_URL.lastIndexOf("/") + 1);
        appUrl = TorvariaApplication.APP_URL;
        loadingSpinner = app.findViewById(R.id.loadingSpinner);
        this.mainActivity = app;
        this.preferences = preferences;
        editor = preferences.edit();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // N.B. the URL passed is the URL requested/failed to load not the URL being viewed.
        Log.d(TAG, "onReceivedError(): " + failingUrl + " " + description);
        // Only a failure of the page being loaded marks the load as failed; failing images,
        // scripts or frames are just logged.
        if(failingUrl.equals(pageLoadUrl)) {
            Log.e(TAG, "HTTP error. Error code:"+errorCode+". URL: " + failingUrl + " " + description);
            Log.i(TAG, "User will see connection retry view");
            pageLoadError = true;
        } else {
            Log.i(TAG, "HTTP error. Error code:"+errorCode+". URL: " + failingUrl + " " + description);
        }

    }

    /**
     * On newer SDKs this callback also reports subresource failures, and the URL comparison in the
     * older overload filters those out.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        // Redirect to deprecated method, so we can use it in all SDK versions
        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Status errors such as 404 or 500 are only logged and never set pageLoadError, so the
        // error page is shown like a successful load.
        Log.d(TAG, "onReceivedHttpError(): " + request.getUrl() + " received " + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted(): " + url);

        // Recorded first so onPageFinished can time the load and onReceivedError can match
        // failures against this URL.
        loadStart = new Date();
        pageLoadUrl = url;

        if ( !CheckNetwork.isInternetAvailable(view.getContext()) ) {
            // Internet connection failed before page had started loading. User will see a message display.
            mainActivity.showLoadingScreen(mainActivity.getString(R.string.no_network_connection_message), true, true);
        }

        // Show the loading spinner unless pull-to-refresh is already showing progress
        if ( !mainActivity.swipeRefreshLayout.isRefreshing() ) {
            // Pull-to-refresh already shows its own indicator, so the spinner would duplicate it.
            loadingSpinner.setVisibility(View.VISIBLE);
        }

        // Reset at the start of each load so an error from the previous page does not carry over;
        // errors for this URL arrive later through onReceivedError.
        pageLoadError = false;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "onPageFinished(): " + url);

        Date loadEnd = new Date();
        // onPageFinished can arrive without a matching onPageStarted; loadStart is then null, and
        // the time is logged as -1 instead of throwing.
        if (loadStart == null) {
            Log.w(TAG, "onPageFinished was called before onPageStarted: " + url);
        }
        // Cleared before the outcome is used, so any late error for this URL no longer counts as a
        // main-page failure.
        pageLoadUrl = null;
        long timeTaken = loadStart == null ? -1 : loadEnd.getTime() - loadStart.getTime();
        Log.d(TAG, String.format("Page load time for %s was %dms", url, timeTaken));
        loadStart = null;

        // Both progress indicators are cleared whatever the outcome, so neither stays visible over
        // an error screen.
        loadingSpinner.setVisibility(View.GONE);
        if ( mainActivity.swipeRefreshLayout.isRefreshing() ) {
            mainActivity.swipeRefreshLayout.setRefreshing(false);
        }

        if (pageLoadError) {
            // Separates lost connectivity from other failures; the two showLoadingScreen calls
            // pass different messages and different first flags.
            if ( !CheckNetwork.isInternetAvailable(mainActivity.getWebView().getContext()) ) {
                // Internet connection failed during a page load. User will see a message display.
                mainActivity.showLoadingScreen(mainActivity.getString(R.string.no_network_connection_message), false, true);
            } else {
                // Error was not Internet connection related. User will see a general message display.
                mainActivity.showLoadingScreen(mainActivity.getString(R.string.app_loading_error_message), true, true);
            }
        } else {
            mainActivity.showTorvariaWebView();

            // Login state is inferred from the finished URL: any URL containing /dashboard means
            // logged in, login or signup pages under appUrl mean logged out, and other pages leave
            // it unchanged.
            if (url.contains("/dashboard")) {
                Log.i(TAG, "Got Dashboard");
                TorvariaApplication.setLoggedIn(true);
            } else if (url.startsWith(appUrl + "/login") || url.startsWith(appUrl + "/signup")) {
                TorvariaApplication.setLoggedIn(false);
            }
        }

    }

    private boolean handleAppUrlLoading(Context context, Uri url) {
        // Matches paths such as /documents/42/download; at least one character must sit between
        // documents/ and /download.
        if ( url.getPath().matches(".*/documents/(.+)/download.*") ) {

            // Any asAttachment value other than exactly "yes", including a missing one, is treated
            // as a request to view.
            if ( !"yes".equals(url.getQueryParameter("asAttachment")) ) {

                // A view document (PDF) request
                Log.i(TAG, "Starting document download for viewing: " + url.toString());

                if (isPDFSupported(context)) {
                    // there is a PDF app installed handle download and opening
                    downloadAndOpenPDF(context, url.toString());
                } else {
                    // no PDF handling app is installed on this device
                    Toast.makeText(context, context.getString(R.string.pdf_viewer_not_installed),
                            Toast.LENGTH_SHORT).show();
                }
                // Returned even when no viewer is installed, so the WebView never navigates to the
                // raw download URL.
                return !LOAD_URL_INLINE;
            } else {
                // A download document request
                Log.i(TAG, "Starting document download: " + url.toString());
                // A download-only request skips the viewer check because the file is saved, not
                // opened.
                downloadPDF(context, url.toString());
                return !LOAD_URL_INLINE;
            }

        } else if (url.getPath().matches("/(login|signup)/.*")) {
            Log.i(TAG, "Intercepted login/signup URL " + url.toString());
            // A logged-in user following a login or signup link is not navigated anywhere.
            if (TorvariaApplication.getLoggedIn()) {
                Log.i(TAG, "Already logged in");
                return !LOAD_URL_INLINE;
            }
            // Only two-segment paths such as /login/google are routed; /login/google/extra falls
            // through to the error log and loads inline.
            String[] uriPathSegments = url.getPathSegments().toArray(new String[0]);
            if (uriPathSegments.length == 2) {
                String authType = uriPathSegments[0];
                String provider = uriPathSegments[1];
                if ("login".equals(authType) || "signup".equals(authType)) {
                    // Stored for any recognised auth type before the provider is checked, so it is
                    // set even when the provider matches none of the branches below.
                    TorvariaApplication.setAuthType(authType);
                    if ("facebook".equals(provider)) {
                        Log.i(TAG, "Starting facebook "+authType+" process");
                        context.startActivity(new Intent(context, FacebookLoginActivity.class));
                        return !LOAD_URL_INLINE;
                    } else if ("google".equals(provider)) {
                        Log.i(TAG, "Starting google " + authType + " process");
                        context.startActivity(new Intent(context, GoogleSignInActivity.class));
                        return !LOAD_URL_INLINE;
                    } else if ("starling".equals(provider)) {
                        Log.i(TAG, "Starting starling " + authType + " process");
                        // This provider's flow runs inside the WebView itself.
                        return LOAD_URL_INLINE;
                    }
                }
            }
            Log.e(TAG, "Unrecognised login/signup type: "+url.getPath());
            // An unknown provider or segment count loads inline as an ordinary page.
            return LOAD_URL_INLINE;
        } else {
            return LOAD_URL_INLINE;

        }
    }

    private void launchNativeBrowser(WebView appView, String url) {
        // Launch the URL using an external web browser application.
        Log.d(TAG, "Launching URL " + url + " with native browser/OS");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets startActivity work whether or not the WebView's context is an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appView.getContext().startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            // There isn't an activity installed that can handle this particular type of URL/protocol.
            Log.w(TAG, "No native activity available to handle: " + url);
        }
    }

    /**
     * Opens a FinestWebView for the URL. Before injecting into each page, it asks the main
     * WebView's JavaScript what to inject, and its link handler reuses the same routing rules as
     * the main client.
     */
    private void launchInAppBrowser(WebView appView, String url) {
        // Launch the URL using the in-app browser.
        // Style the browser to match the app's look and feel.
        Log.d(TAG, "Launching URL " + url + " with in-app browser");

        Context context = appView.getContext();

        // Colours are ARGB ints; the 0x90 alpha makes the URL text and pressed icons partly
        // transparent.
        new FinestWebView.Builder(context)
            .toolbarColor(0xFF00BA9D)
            .titleColor(0xFFFFFFFF)
            .iconDefaultColor(0xFFFFFFFF)
            .urlColor(0x90FFFFFF)
            .progressBarColor(0xFFFFFFFF)
            .iconPressedColor(0x90FFFFFF)
            .withJavaScriptInjectionSource((pageUrl, webView, pageLoadedCallback) ->
                    appView.evaluateJavascript("TorvariaApp.getInAppBrowserContext(" + JSONObject.quote(pageUrl) + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String scriptInstructionData) {
                            final String LOG_TAG = "InAppBrowser";
                            Log.i(LOG_TAG, "TorvariaApp.getInAppBrowserContext("+pageUrl+") returned "+scriptInstructionData);
                            // evaluateJavascript returns the JSON encoding of the result, so a
                            // JavaScript null or undefined arrives as the string "null" and means
                            // there is nothing to inject.
                            if ( !(scriptInstructionData == null || scriptInstructionData.equals("null")) ) {
                                // The result is a JSON string literal. Dropping the outer quotes
                                // and unescaping \" restores the object text, e.g.
                                // "{\"script\":\"a.js\",\"state\":[]}" becomes
                                // {"script":"a.js","state":[]}.
                                scriptInstructionData = scriptInstructionData.substring(1,scriptInstructionData.length()-1);
                                scriptInstructionData = scriptInstructionData.replaceAll("\\\\\"", "\"");
                                try {
                                    JSONObject obj = new JSONObject(scriptInstructionData);
                                    // script is a path relative to appUrl, and state is an array
                                    // of name/value objects; a missing key throws JSONException.
                                    String scriptUrl = appUrl + "/" + obj.getString("script");
                                    JSONArray state = obj.getJSONArray("state");
                                    Log.i(LOG_TAG, "Injecting "+scriptUrl+" to in-app browser for "+pageUrl+") with "+state.length()+" state variables");
                                    String jsCode = "";
                                    for (int i=0; i < state.length(); i++) {
                                        JSONObject o = state.getJSONObject(i);
                                        Log.i(LOG_TAG, o.getString("name")+"="+o.getString("value"));
                                        String stateValue = o.getString("value");
                                        stateValue = stateValue.replaceAll("\\\\\"","\"");
                                        // Example: {"name":"token","value":"abc"} appends
                                        // token="abc"; so each state value becomes a global
                                        // assignment.
                                        jsCode += o.getString("name") + "=\"" + stateValue + "\";";
                                    }
                                    // The assignments come first in the same injected code, so the
                                    // state variables are set before the async script tag added to
                                    // head starts loading scriptUrl.
                                    jsCode +=   "(function(d, script) {" +
                                        "    script = d.createElement('script');" +
                                        "    script.type = 'text/javascript';" +
                                        "    script.async = true;" +
                                        "    script.src = '"+scriptUrl+"';" +
                                        "    d.getElementsByTagName('head')[0].appendChild(script);" +
                                        "}(document));";
                                    Log.d(LOG_TAG, jsCode);
                                    pageLoadedCallback.injectJavaScript(jsCode);
                                } catch (JSONException e) {
                                    // Malformed data or missing keys stop injection for this page
                                    // only; the page itself still loads.
                                    Log.e(LOG_TAG, e.toString(), e);
                                }
                            }
                        }
                    }))
            .withOverrideUrlLoadingHandler((webView, linkUrl) -> {
                final String LOG_TAG = "InAppBrowser";

                Uri url_uri = Uri.parse(linkUrl);
                Log.d(LOG_TAG,"decidePolicyFor for " + linkUrl);
                ScreenDisplayBy displayHint;
                // The listed OAuth hosts open in the native browser, matching the main client's
                // rule.
                if (linkUrl.matches("^https://(demo-oauth\\.possiblefs\\.com|((oauth|oauth-sandbox)\\.starlingbank\\.com))/.*")) {
                    displayHint = ScreenDisplayBy.LAUNCHUSINGNATIVE;
                } else if ("starlingbank".equals(url_uri.getScheme()) || "starlingbankdemo".equals(url_uri.getScheme())) {
                    ((Activity) webView.getContext()).finish();
                    // A redirect to either custom app scheme closes the in-app browser and sends
                    // the main WebView to the dashboard; the LAUNCHUSINGNATIVE branch then also
                    // hands the scheme URL to the OS.
                    appView.loadUrl(MainActivity.appDashboardUrl);
                    displayHint = ScreenDisplayBy.LAUNCHUSINGNATIVE;
                }
                else {
                    displayHint = TorvariaApplication.getAppConfig().getScreenRoutingRule(linkUrl);
                }
                // Returning false keeps the link in the in-app browser, and returning true means
                // the handler has taken it.
                switch (displayHint) {
                    case LAUNCHUSINGINAPPBROWSER:
                        // keep the link in the in-app browser
                        return false;
                    case LAUNCHUSINGNATIVE:
                        // open the link through the native browser/OS
                        launchNativeBrowser(appView, linkUrl);
                        return true;
                    case SHOWINLINE:
                        // close the in-app browser activity and open the link in the app
                        Log.d(LOG_TAG, "opening "+linkUrl+") using Torvaria app and closing in-app browser");
                        ((Activity) webView.getContext()).finish();
                        // Inline links load in the main WebView after the in-app browser activity
                        // is finished.
                        appView.loadUrl(linkUrl);
                        return true;
                    // Covers a null-free rule that none of the three cases handles.
                    default:
                        Log.w(TAG, "No routing rule matched so displaying using in-app browser");
                        return false;
                }
            })
            .show(url);

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView appView, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading(): " + url);
        Uri url_uri = Uri.parse(url);
        // The fixed authorise URL and the listed OAuth hosts bypass the app config and open
        // natively; every other URL uses the config's routing rule.
        ScreenDisplayBy displayHint;
        if ( url.startsWith("https://www.dropbox.com/oauth2/authorize") ) {
            // Dropbox authorisation is always launched natively.
            displayHint = ScreenDisplayBy.LAUNCHUSINGNATIVE;
        } else if   (url.matches("^https://(demo-oauth\\.possiblefs\\.com|((oauth|oauth-sandbox)\\.starlingbank\\.com))/.*")) {
            displayHint = ScreenDisplayBy.LAUNCHUSINGNATIVE;
        } else {
            displayHint = TorvariaApplication.getAppConfig().getScreenRoutingRule(url);
        }
        switch(displayHint) {
            case LAUNCHUSINGINAPPBROWSER:
                launchInAppBrowser(appView, url);
                // don't go through with switching to this url inline in webview
                return !LOAD_URL_INLINE;
            case LAUNCHUSINGNATIVE:
                launchNativeBrowser(appView, url);
                // don't go through with switching to this url inline in webview
                return !LOAD_URL_INLINE;
            case SHOWINLINE:
                // Inline URLs can still be diverted by handleAppUrlLoading into document downloads
                // or native login.
                return handleAppUrlLoading(appView.getContext(), url_uri);
            default:
                // no rule matched the URL
                Log.w(TAG, "No routing rule matched so displaying inline");
                // An unmatched rule is treated exactly like SHOWINLINE.
                return handleAppUrlLoading(appView.getContext(), url_uri);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        // Returning null lets the WebView fetch every request itself.
        return null;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.d(TAG, "onReceivedHttpAuthRequest(): " + host + ":" + realm);
        handler.proceed("", "");
    }

    private void downloadAndOpenPDF(Context context, String pdfUrl) {
        // alwaysOpen true opens the file once it is downloaded and hides the system download
        // notification.
        getFilenameDownloadAndOptionallyOpenPDF(context,pdfUrl,true);
    }

    private void downloadPDF(Context context, String pdfUrl) {
        // alwaysOpen false only saves the file and shows a completion notification and toast.
        getFilenameDownloadAndOptionallyOpenPDF(context,pdfUrl,false);
    }

    private void getFilenameDownloadAndOptionallyOpenPDF(Context context, String pdfUrl,
                                                         boolean alwaysOpen) {
        // The looked-up filename arrives in onPostExecute and is handed to the static download
        // step, which also handles a null name.
        GetRemoteDocumentFilename getRemoteDocumentFilename = new GetRemoteDocumentFilename(context) {
            @Override
            protected void onPostExecute(String resultFilename) {
                TorvariaWebViewClient.downloadAndOptionallyOpenPDF(context, pdfUrl, alwaysOpen, resultFilename);
            }
        };
        getRemoteDocumentFilename.execute(pdfUrl);
    }

    private static void downloadAndOptionallyOpenPDF(final Context context, final String pdfUrl,
                                                     final boolean alwaysOpen, String resultFilename) {

        final String unknownFilename = context.getString(R.string.pdf_unknown_filename);
        String filename = resultFilename;
        // With no looked-up name, a name is built from the URL; any exception, such as too few
        // segments, falls back to the unknown-filename string.
        if ( filename == null ) {
            try {
                // Derive a filename from a segment of the URL, falling back to the unknown filename.
                filename = pdfUrl.replaceAll("\\^https\\?://", "").split("//?")[5] + ".pdf";
            } catch      (Exception e) {
                filename = context.getString(R.string.pdf_unknown_filename);
            }
        }
        // The app-specific external Downloads directory is also the destination given to
        // DownloadManager, so this path matches the downloaded file.
        final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        // Check if the PDF file has already been downloaded and exists on the device
        if ( file.exists() && ! filename.equals(unknownFilename) ) {
            // TODO only works if there is an intent to open the pdf i.e. a pdf viewer installed
            Uri uri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", file);
            // An existing file is reused only when it has a real name, since every unnamed
            // document shares the unknown filename and could be a different file.
            TorvariaWebViewClient.openPDF(context, uri);
        } else {

            // Indeterminate dialog; the completion receiver acts only while it is still showing.
            final ProgressDialog progress = ProgressDialog.show(context,
                    context.getString(R.string.pdf_show_download_progress_title),
                    context.getString(R.string.pdf_show_download_progress_content), true);

            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfUrl));
            request.allowScanningByMediaScanner();

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);

            // A file that will be opened gets no notification, while a saved-only file notifies on
            // completion so the user can find it.
            if (alwaysOpen) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            } else {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename);

            // Set API authorisation header values
            Map<String, String> authHeaders = ApiAuth.getApiV2AuthHeaders();
            // DownloadManager fetches the file itself, so the API auth headers must travel on the
            // request.
            for(Map.Entry<String, String> header : authHeaders.entrySet()) {
                request.addRequestHeader(header.getKey(), header.getValue());
            }

            final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // A one-element array lets the anonymous receiver read the id, which is assigned after
            // the receiver is created.
            final long[] downloadId = new long[1];
            // Set BroadcastReceiver to handle finishing download.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_DOWNLOAD_COMPLETE fires for every download, so other downloads are
                    // ignored, as is any completion after the dialog has gone.
                    if (!progress.isShowing() || intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0]) {
                        return;
                    }
                    // Unregistered first, so each receiver handles exactly one completion.
                    context.unregisterReceiver(this);
                    progress.dismiss();
                    long dId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    Cursor c = dm.query(new DownloadManager.Query().setFilterById(dId));
                    // A failed or missing download just closes the dialog with no message.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            if ( alwaysOpen) {
                                Uri uri = FileProvider.getUriForFile(context,
                                        context.getApplicationContext().getPackageName() + ".provider", file);
                                TorvariaWebViewClient.openPDF(context, uri);
                            } else {
                                Toast.makeText(context, context.getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    c.close();
                }
            };
            // Registered before enqueue so the completion broadcast cannot be missed.
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            // The id returned here is what the receiver compares against EXTRA_DOWNLOAD_ID.
            downloadId[0] = dm.enqueue(request);
        }

    }

    private static void openPDF(final Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the external viewer open the FileProvider content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, PDF_MIME_TYPE);
        Log.i(TAG, " ************* OPEN PDF: "+uri);
        context.startActivity(intent);
    }

    private static boolean isPDFSupported(final Context context) {
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        // Use a local test PDF file to check whether any installed app can view PDFs.
        File testUrlFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), context.getString(R.string.pdf_test_filename));
        // The test file need not exist; the content URI only gives the query a PDF-typed URI to
        // match against installed viewers.
        Uri testUrlUri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", testUrlFile);
        testIntent.setDataAndType(testUrlUri, PDF_MIME_TYPE);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity can view PDFs as a default handler.
        return (list.size() > 0);
    }

    /**
     * The given SslError does not satisfy the criteria by which the WebViewClient determined that it
     * was acceptable to proceed with the connection.
     *
     * @param view    The WebView being displayed
     * @param handler The SslErrorHandler that should be used to continue
     *                or cancel the load
     * @param error   The SslError that was encountered
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.d(TAG, "onReceivedSslError(): " + error.toString());
        // Defers to the default WebViewClient handling, which cancels the load.
        super.onReceivedSslError(view, handler, error);
    }
}
