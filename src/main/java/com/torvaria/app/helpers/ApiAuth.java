/*
 * Builds request headers for two API versions. V2 headers carry the WebView cookies for the app
 * URL, and V3 headers carry a JWT fetched from the V2 config endpoint using those same cookies.
 * The token is kept in a static field and reused until it is within ten seconds of expiry, then
 * fetched again. Fetch failures are only logged and leave the field null, so the next V3 header
 * request tries again.
 */
package com.torvaria.app.helpers;

import android.util.Log;
import android.webkit.CookieManager;

import com.auth0.android.jwt.JWT;
import com.torvaria.app.TorvariaApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiAuth {

    private final static String TAG = "ApiAuth";

    private static final String APP_URL = TorvariaApplication.APP_URL;
    private static final String API_V2_CONFIG_URL = APP_URL + "/api/v2/config";

    /**
     * Token shared by every caller of this class; null means none has been fetched yet or the last
     * fetch failed.
     */
    private static JWT jwtToken = null;

    /**
     * Reads the cookies the WebView's CookieManager holds for APP_URL; the result can be null when
     * no cookies are stored.
     */
    private static String getAppCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(APP_URL);
    }

    public static Map<String, String> getApiV2AuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", getAppCookies());
        return headers;
    }

    private static String getValidJwtToken() {

        // A token expiring within the next 10,000 ms counts as expired, so expiry at now plus 5
        // seconds triggers a refetch.
        Date futureTimeThreshold = new Date(System.currentTimeMillis() + 10000L);
        boolean isLoggedInAlready = TorvariaApplication.getLoggedIn();

        // When logged out this returns null without reading or clearing the cached token.
        if (!isLoggedInAlready)
            return null;

        if (jwtToken == null ||
                jwtToken.getExpiresAt().before(futureTimeThreshold)) {

            // Token is not present or is about to expire
            Log.i(TAG, "Fetching new V3 access token");

            // Cleared before fetching so that any failure below leaves null instead of the old
            // token.
            jwtToken = null; //invalidate jwt

            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(API_V2_CONFIG_URL).openConnection();

                connection.setRequestMethod("GET");
                // Redirects are not followed, so the JSON must come straight from the config URL.
                connection.setInstanceFollowRedirects(false);

                for(Map.Entry<String, String> header: getApiV2AuthHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }

                connection.connect();

                // Throws IOException for HTTP error statuses, which the outer catch logs.
                InputStream stream = connection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder result = new StringBuilder();
                String line;

                // A read error is only logged, after which parsing still runs on whatever text was
                // read so far.
                try {
                    while ((line = reader.readLine()) != null) {
                        result.append(line + "\n");
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Encountered error getting new V3 access token", ex);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        Log.e(TAG, "Encountered error getting new V3 access token", ex);
                    }
                }

                // The body must be a JSON object with a string accessToken; a missing key throws
                // JSONException, leaving the cached token null.
                JSONObject resultJson = new JSONObject(result.toString());
                String jwt = resultJson.getString("accessToken");
                jwtToken = new JWT(jwt);
            } catch (ProtocolException ex){
                Log.e(TAG, "Encountered error getting new V3 access token", ex);
            } catch (IOException ex) {
                Log.e(TAG, "Encountered error getting new V3 access token", ex);
            } catch (JSONException ex) {
                Log.e(TAG, "Encountered error getting new V3 access token", ex);
            }
        }

        return (jwtToken != null) ?
            jwtToken.toString() :
            null;
    }

    /**
     * Returns an empty map rather than null when no token is available, so callers can always
     * iterate it; otherwise the map holds a single Authorization header using the JWT scheme.
     */
    public static Map<String, String> getApiV3AuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        String token = getValidJwtToken();

        if (token == null) {
            Log.w(TAG, "No V3 access token available");
        } else {
            headers.put("Authorization", "JWT " + token);
        }

        return headers;
    }
}
