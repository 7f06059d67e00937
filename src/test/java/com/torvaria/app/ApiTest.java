/*
 * Tests how the app talks to its APIs through the shared local HTTPS server. Once a session cookie
 * is set and a dashboard page finishes, the app fetches a JWT from /api/v2/config, and the v3
 * GraphQL query carries it and replaces the link-routing rules. Server errors leave the rules in
 * place, and v2 requests carry the WebView session cookie and the app's user agent. Each test
 * stages responses by path before triggering the app, then reads the recorded requests.
 */
package com.torvaria.app;

import static com.torvaria.app.TorvariaApplication.APP_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.CookieManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torvaria.app.appapiv2.ApiV2Request;
import com.torvaria.app.appapiv2.ApiV2RequestSender;
import com.torvaria.app.appapiv3.AppConfig;
import com.torvaria.app.helpers.ApiAuth;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

public class ApiTest extends AppTestCase {

    // A JWT that expires within ApiAuth's ten seconds of margin, so each call fetches it again
    private static String expiringJwt() {
        // URL-safe, unpadded, unwrapped Base64 is the encoding JWT segments use, so the token
        // decodes like a real one.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        // The expiry is in epoch seconds, five seconds ahead: if now is 1000 s, exp is 1005.
        String payload = "{\"exp\":" + (System.currentTimeMillis() / 1000 + 5) + "}";
        // The header, payload and signature are joined by dots, the three-part form a JWT parser
        // splits on.
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(payload.getBytes(), flags) + ".signature";
    }

    /**
     * Sets up what the app treats as logged in: a session cookie for the app URL, a staged config
     * answer holding the JWT, and a finished dashboard load.
     */
    private void logIn(String jwt) {
        CookieManager.getInstance().setCookie(APP_URL, "session=s1");
        // The config endpoint answers with a JSON object whose accessToken is the JWT that later
        // queries must send back.
        responses.put("/api/v2/config", new MockResponse().setBody("{\"accessToken\":\"" + jwt + "\"}"));
        loadPage(APP_URL + "/dashboard");
    }

    @Test
    public void appConfigFromTheApiReplacesTheRoutingRules() throws Exception {
        String jwt = expiringJwt();
        logIn(jwt);
        // The staged rule matches every URL with the pattern .* and sends it to another app, so
        // the routing check below can pass only if these rules replaced the defaults.
        responses.put("/api/v3/graphql", new MockResponse().setBody("{\"data\":{\"getAppConfig\":{\"__typename\":\"AppConfig\","
                + "\"screenDisplayRules\":[{\"__typename\":\"ScreenDisplayRule\",\"uri\":\".*\",\"displayBy\":\"launchUsingNative\"}]}}}"));
        // Keeping the current config lets the wait detect the swap by identity; the test relies on
        // the pause and resume to send the config query.
        AppConfig defaults = TorvariaApplication.getAppConfig();
        controller.pause().resume();
        waitFor(() -> TorvariaApplication.getAppConfig() != defaults);

        assertEquals("session=s1", request("/api/v2/config").getHeader("Cookie"));
        RecordedRequest query = request("/api/v3/graphql");
        assertEquals("JWT " + jwt, query.getHeader("Authorization"));
        // The query must ask for the config of the android environment.
        assertTrue(query.getBody().readUtf8().contains("\"variables\":{\"env\":\"android\"}"));
        // Under the default rules an app page such as /documents stays in the WebView (see the
        // link-routing tests), so a takeover with ACTION_VIEW proves the new rules apply.
        assertTrue(client.shouldOverrideUrlLoading(webView, APP_URL + "/documents"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void loggedOutQueriesCarryNoJwtAndServerErrorsKeepTheRules() throws Exception {
        // No login is staged here, so the query must go out without an Authorization header and no
        // JWT may be requested.
        responses.put("/api/v3/graphql", new MockResponse().setResponseCode(500));
        AppConfig rules = TorvariaApplication.getAppConfig();
        controller.pause().resume();
        waitFor(() -> request("/api/v3/graphql") != null);
        assertNull(request("/api/v3/graphql").getHeader("Authorization"));
        assertNull(request("/api/v2/config"));
        // The pause gives any late update time to land; assertSame then shows the 500 answer left
        // the very same config object in place.
        Thread.sleep(200);
        assertSame(rules, TorvariaApplication.getAppConfig());
    }

    @Test
    public void aJwtAboutToExpireIsFetchedAgain() {
        // Each call finds the JWT inside its expiry margin and fetches it again.
        logIn(expiringJwt());
        assertNotNull(ApiAuth.getApiV3AuthHeaders().get("Authorization"));
        assertNotNull(ApiAuth.getApiV3AuthHeaders().get("Authorization"));
        // The count covers every config request since setup, the page load included, and expects
        // exactly two.
        assertEquals(2, requests.stream().filter(r -> r.getPath().equals("/api/v2/config")).count());
    }

    @Test
    public void apiV2RequestsCarryTheSessionAndUserAgent() throws Exception {
        CookieManager.getInstance().setCookie(APP_URL, "session=s1");
        responses.put("/api/v2/profile", new MockResponse().setBody("{\"name\":\"Ada\"}"));
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        // A GET with no body; success and failure go to the two callbacks, which fill the atomic
        // references that the wait polls.
        ApiV2RequestSender.makeRequest(new ApiV2Request(Request.Method.GET, APP_URL + "/api/v2/profile", null, answer::set, error::set));
        waitFor(() -> answer.get() != null);
        assertEquals("Ada", answer.get().getString("name"));
        assertEquals("session=s1", request("/api/v2/profile").getHeader("Cookie"));
        // The user agent must contain the app's PortalAndroidApp/ marker.
        assertTrue(request("/api/v2/profile").getHeader("User-Agent").contains("PortalAndroidApp/"));

        // Restaging the same path with a 403 makes the next request fail, and the error's
        // networkResponse must keep the status code.
        responses.put("/api/v2/profile", new MockResponse().setResponseCode(403).setBody("{\"error\":\"forbidden\"}"));
        ApiV2RequestSender.makeRequest(new ApiV2Request(Request.Method.GET, APP_URL + "/api/v2/profile", null, answer::set, error::set));
        waitFor(() -> error.get() != null);
        assertEquals(403, error.get().networkResponse.statusCode);
    }
}
