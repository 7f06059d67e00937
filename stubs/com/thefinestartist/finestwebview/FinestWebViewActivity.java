// Stand-in for FinestWebView's screen (not served): a WebView on the url. Each link it follows goes
// through the OverrideUrlLoadingHandler; when a page finishes it asks the JavaScriptInjectionSource
// and evaluates the script that the callback hands back.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.thefinestartist.finestwebview.listeners.JavaScriptInjectionSource;
import com.thefinestartist.finestwebview.listeners.OverrideUrlLoadingHandler;

public class FinestWebViewActivity extends Activity {
    static final String EXTRA_URL = "url";
    static JavaScriptInjectionSource injectionSource;
    static OverrideUrlLoadingHandler urlLoadingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final JavaScriptInjectionSource source = injectionSource;
        final OverrideUrlLoadingHandler handler = urlLoadingHandler;
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handler.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                source.getJavaScriptToInject(url, view, javaScript -> view.evaluateJavascript(javaScript, null));
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
