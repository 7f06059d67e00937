// Stand-in for FinestWebView, thefinestartist's in-app browser (not served): show(url) opens
// FinestWebViewActivity on the url with the builder's listeners. It has no toolbar, so the
// colour setters change nothing.
package com.thefinestartist.finestwebview;

import android.content.Context;
import android.content.Intent;

import com.thefinestartist.finestwebview.listeners.JavaScriptInjectionSource;
import com.thefinestartist.finestwebview.listeners.OverrideUrlLoadingHandler;

public class FinestWebView {

    public static class Builder {
        private final Context context;
        private JavaScriptInjectionSource injectionSource;
        private OverrideUrlLoadingHandler urlLoadingHandler;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder toolbarColor(int color) {
            return this;
        }

        public Builder titleColor(int color) {
            return this;
        }

        public Builder iconDefaultColor(int color) {
            return this;
        }

        public Builder urlColor(int color) {
            return this;
        }

        public Builder progressBarColor(int color) {
            return this;
        }

        public Builder iconPressedColor(int color) {
            return this;
        }

        public Builder withJavaScriptInjectionSource(JavaScriptInjectionSource injectionSource) {
            this.injectionSource = injectionSource;
            return this;
        }

        public Builder withOverrideUrlLoadingHandler(OverrideUrlLoadingHandler urlLoadingHandler) {
            this.urlLoadingHandler = urlLoadingHandler;
            return this;
        }

        public void show(String url) {
            FinestWebViewActivity.injectionSource = injectionSource;
            FinestWebViewActivity.urlLoadingHandler = urlLoadingHandler;
            context.startActivity(new Intent(context, FinestWebViewActivity.class).putExtra(FinestWebViewActivity.EXTRA_URL, url));
        }
    }
}
