/*
 * Exposes methods that JavaScript in a WebView page can call, bridging the page to Segment
 * analytics, the Intercom messenger, the installed-package list and the hosting activity. Events
 * and user registrations arrive as JSON strings, are parsed with org.json and forwarded to the
 * Analytics and Intercom clients. Unread-conversation updates go the other way: one listener per
 * instance rewrites a JavaScript call and runs it in the activity's WebView. The Context passed in
 * must be a MainActivity for modalShown and the unread callback, which cast it.
 */
package com.torvaria.app.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.iid.FirebaseInstanceId;
import com.torvaria.app.activities.MainActivity;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.thefinestartist.utils.content.ContextUtil;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TorvariaWebappInterface {
    private final static String TAG = TorvariaWebappInterface.class.getSimpleName();
    /**
     * Cast to MainActivity in modalShown and onCountUpdate, so those paths require an activity
     * context.
     */
    final Context mContext;
    /**
     * Created lazily on the first registration, so this instance adds at most one listener to the
     * Intercom client.
     */
    private TorvariaConversationCounter unreadCounter = null;
    /**
     * Read once when the class is initialized and returned as-is by getDeviceToken.
     */
    public static String deviceToken = FirebaseInstanceId.getInstance().getToken();
    /**
     * Last value passed to intercomHideLauncher; static, so it is shared across all instances.
     */
    public static boolean intercomHideLauncher = false;

    public TorvariaWebappInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public boolean analyticsSendEvent(String name, String propsJsonString) {
        Log.i(TAG, "analyticsSendEvent: " + name + " " + propsJsonString);
        JSONObject props = null;

        try {
            props = new JSONObject(propsJsonString);

            if ("Screen".equals(name)) {
                Analytics.with(mContext).screen((String) props.get("name"));
            } else {
                Properties segmentProperties = new Properties();
                for (Iterator<String> iter = props.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    // Per-key try, so one unreadable value is only logged and the other keys are
                    // still copied.
                    try {
                        segmentProperties.putValue(key, props.get(key));
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }

                Analytics.with(mContext).track(name, segmentProperties);
            }

            return true;
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }

        return false;
    }

    @JavascriptInterface
    public void intercomShow() {
        Log.w(TAG, "intercomShow");
        Intercom.client().displayMessenger();
    }

    @JavascriptInterface
    public void intercomShowNewMessage(String suggestedText) {
        Log.w(TAG, "intercomShowNewMessage");
        if (suggestedText != null) {
            Intercom.client().displayMessageComposer(suggestedText);
        } else {
            Intercom.client().displayMessageComposer();
        }
    }

    @JavascriptInterface
    public void intercomHide() {
        Log.w(TAG, "intercomHide");
        Intercom.client().hideMessenger();
    }

    @JavascriptInterface
    public void intercomHideLauncher(boolean hide) {
        Log.w(TAG, "intercomHideLauncher: " + hide);
        intercomHideLauncher = hide;
        Intercom.client().setLauncherVisibility(hide ? Intercom.Visibility.GONE : Intercom.Visibility.VISIBLE);
    }

    @JavascriptInterface
    public void userRegister(String userHashJsonString) {
        Log.w(TAG, "userRegister");
        try {
            JSONObject jsonHash = new JSONObject(userHashJsonString);

            Registration registration = Registration.create().withUserId(jsonHash.getString("userId"));

            Intercom.client().setUserHash(jsonHash.getString("intercomUserHash"));
            Intercom.client().registerIdentifiedUser(registration);
            UserAttributes.Builder uaBuilder = new UserAttributes.Builder();

            // The has/isNull pair leaves keys that are absent or set to JSON null unset on the
            // builder; the same pattern guards email and createdAt.
            if (jsonHash.has("name") && !jsonHash.isNull("name")) {
                uaBuilder.withName(jsonHash.getString("name"));
            }

            if (jsonHash.has("email") && !jsonHash.isNull("email")) {
                uaBuilder.withEmail(jsonHash.getString("email"));
            }

            if (jsonHash.has("createdAt") && !jsonHash.isNull("createdAt")) {
                // createdAt is read as a long, so it must be numeric or a numeric string.
                uaBuilder.withSignedUpAt(jsonHash.getLong("createdAt"));
            }

            Intercom.client().updateUser(uaBuilder.build());

            // Analytics is identified with the same userId after the Intercom profile update.
            Analytics.with(mContext).identify(jsonHash.getString("userId"));

        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @JavascriptInterface
    public void userRegisterAnonymous() {
        Log.w(TAG, "userRegisterAnonymous");
        Intercom.client().registerUnidentifiedUser();
    }

    @JavascriptInterface
    public void userLogout() {
        // After logout the client is registered again as an unidentified user, and the analytics
        // identity is reset.
        Log.w(TAG, "userLogout");
        Intercom.client().logout();
        Intercom.client().registerUnidentifiedUser();
        Analytics.with(mContext).reset();
    }

    @JavascriptInterface
    public int intercomUnreadCount() {
        return Intercom.client().getUnreadConversationCount();
    }

    @JavascriptInterface
    public void intercomRegisterOnUnreadCountChange(String jsFunctionToCall) {
        Log.w(TAG, "intercomRegisterOnUnreadCountChange callback JS function name is now: " + jsFunctionToCall);
        if (unreadCounter == null) {
            unreadCounter = new TorvariaConversationCounter(jsFunctionToCall);
            Intercom.client().addUnreadConversationCountListener(unreadCounter);
        } else {
            unreadCounter.updateFunctionName(jsFunctionToCall);
        }
    }

    @JavascriptInterface
    public String getDeviceToken() {
        Log.w(TAG, "getDeviceToken() returning: " + deviceToken);
        return deviceToken;
    }

    @JavascriptInterface
    public void modalShown(boolean modalShown) {
        Log.i(TAG, "Modal shown = " + modalShown);
        ((MainActivity)mContext).modal(modalShown);
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = ContextUtil.getPackageManager();
        Log.i(TAG, "isAppInstalled() package:" + packageName);
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            app_installed = appInfo.enabled;
            Log.i(TAG, "package found! isEnabled? " + app_installed);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "package not found");
        }
        return app_installed;
    }

    /**
     * A non-static inner class, so the callback can reach mContext and the WebView it holds.
     */
    class TorvariaConversationCounter implements UnreadConversationCountListener {
        String cbFunctionName;

        public TorvariaConversationCounter(String cbFunctionName) {
            Log.w(TAG, "TorvariaConversationCounter created");
            this.cbFunctionName = cbFunctionName;
        }

        @Override
        public void onCountUpdate(int count) {
            // Builds a call statement; with the name "onUnread" and a count of 3 it yields
            // "onUnread(3);".
            String jsFuncToCall = cbFunctionName + "(" + count + ");";
            Log.w(TAG, "Calling callback JS function: " + jsFuncToCall);
            // evaluateJavascript exists only from KitKat (API 19); older versions run the same
            // statement by loading a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ((MainActivity)mContext).getWebView().evaluateJavascript(jsFuncToCall, null);
            } else {
                ((MainActivity)mContext).getWebView().loadUrl("javascript:" +jsFuncToCall);
            }
        }

        void updateFunctionName(String cbFunctionName){
            this.cbFunctionName = cbFunctionName;
        }
    }
}
