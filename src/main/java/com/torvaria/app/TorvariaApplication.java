/*
 * Holds process-wide session state in static fields: a log-in flag, the auth type that
 * MainActivity.continueSocialLogin puts into the sign-in path, and the current AppConfig, which
 * starts as AppConfig.getDefault(). onCreate hands the application context to ContextUtil once per
 * process, before any activity starts.
 */
package com.torvaria.app;

import android.app.Application;

import com.thefinestartist.utils.content.ContextUtil;
import com.torvaria.app.appapiv3.AppConfig;

public class TorvariaApplication extends Application {
    // The web app's address; the system property torvaria.appUrl points it elsewhere
    public static final String APP_URL = System.getProperty("torvaria.appUrl", "https://app.docvault.example");

    private static boolean loggedIn = false;
    /**
     * Null until setAuthType is called; it is read when the social sign-in path is built.
     */
    private static String authType;
    private static AppConfig appConfig = AppConfig.getDefault();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the application object is fully set up before ContextUtil
        // receives it.
        ContextUtil.initialize(this);
    }

    public static boolean getLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        TorvariaApplication.loggedIn = loggedIn;
    }

    public static String getAuthType() {
        return authType;
    }

    public static void setAuthType(String authType) {
        TorvariaApplication.authType = authType;
    }

    public static AppConfig getAppConfig() {
        return appConfig;
    }

    public static void setAppConfig(AppConfig appConfig) {
        TorvariaApplication.appConfig = appConfig;
    }
}
