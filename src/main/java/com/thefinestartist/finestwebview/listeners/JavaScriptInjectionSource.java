/*
 * Supplies, for a URL and WebView, JavaScript through a callback instead of returning it.
 */
package com.thefinestartist.finestwebview.listeners;

import android.webkit.WebView;

public interface JavaScriptInjectionSource {
    void getJavaScriptToInject(String url, WebView webView, JavaScriptInjectionSourceCallback callback);
}
