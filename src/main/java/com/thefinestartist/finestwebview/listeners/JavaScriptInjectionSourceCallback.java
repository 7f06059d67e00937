/*
 * Receives the JavaScript text that a JavaScriptInjectionSource produces.
 */
package com.thefinestartist.finestwebview.listeners;

public interface JavaScriptInjectionSourceCallback {
    void injectJavaScript(String javaScript);
}
