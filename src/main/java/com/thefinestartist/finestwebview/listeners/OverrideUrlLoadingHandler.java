/*
 * Decides, for a given WebView and URL, whether URL loading is overridden.
 */
package com.thefinestartist.finestwebview.listeners;

import android.webkit.WebView;

public interface OverrideUrlLoadingHandler {
    boolean shouldOverrideUrlLoading(WebView view, String url);
}
