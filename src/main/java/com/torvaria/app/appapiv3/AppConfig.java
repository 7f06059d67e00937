/*
 * Decides how a requested URL is displayed by testing the config's screen display rules in order
 * and returning the first match. getDefault builds a local rule set for use when no fetched config
 * is available.
 */
package com.torvaria.app.appapiv3;

import android.util.Log;

import com.torvaria.app.TorvariaApplication;
import com.torvaria.app.appapiv3.generated.GetAppConfigQuery;
import com.torvaria.app.appapiv3.generated.type.ScreenDisplayBy;

import java.util.LinkedList;
import java.util.List;

public class AppConfig {
    private static final String TAG = AppConfig.class.getSimpleName();

    private GetAppConfigQuery.GetAppConfig appConfig;

    public AppConfig(GetAppConfigQuery.GetAppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public ScreenDisplayBy getScreenRoutingRule(final String requestedUrl) {
        for (GetAppConfigQuery.ScreenDisplayRule rule : appConfig.screenDisplayRules()) {
            // String.matches must match the whole URL, so each rule's uri has to be a regex
            // covering the full string.
            if (requestedUrl.matches(rule.uri())) {
                Log.d(TAG, "Matched screen display rule: " + rule.uri() + " -> " + rule.displayBy());
                return rule.displayBy();
            }
        }
        // Callers must handle null when no rule's pattern matches.
        return null; // no match
    }

    private final static GetAppConfigQuery.ScreenDisplayRule buildRule(final String uri, final ScreenDisplayBy screenDisplayBy) {
        return new GetAppConfigQuery.ScreenDisplayRule("ScreenDisplayRule", uri, screenDisplayBy);
    }

    public static AppConfig getDefault() {
        List<GetAppConfigQuery.ScreenDisplayRule> screenDisplayRules = new LinkedList<>();
        // Order matters because the first match wins: app URLs display inline, other http/https
        // URLs open in the in-app browser, and anything else, such as a mailto: link, falls
        // through to the native handler.
        screenDisplayRules.add(buildRule("^" + TorvariaApplication.APP_URL + "/.*", ScreenDisplayBy.SHOWINLINE));
        screenDisplayRules.add(buildRule("^http(s|)://.*", ScreenDisplayBy.LAUNCHUSINGINAPPBROWSER));
        screenDisplayRules.add(buildRule(".*", ScreenDisplayBy.LAUNCHUSINGNATIVE));
        return new AppConfig(new DefaultConfig(screenDisplayRules));
    }

    /**
     * Lets getDefault build a GetAppConfig instance from a local rule list with the typename
     * "AppConfig".
     */
    private final static class DefaultConfig extends GetAppConfigQuery.GetAppConfig {
        public DefaultConfig(List<GetAppConfigQuery.ScreenDisplayRule> screenDisplayRules) {
            super("AppConfig", screenDisplayRules);
        }
    }
}
