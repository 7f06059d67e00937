/*
 * Volley JSON request whose headers come from ApiAuth's API v2 auth headers plus a fixed
 * User-Agent; method, body and callbacks pass straight to JsonObjectRequest.
 */
package com.torvaria.app.appapiv2;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvaria.app.helpers.ApiAuth;

import java.util.Map;

import org.json.JSONObject;

public class ApiV2Request extends JsonObjectRequest {
    private final static String TAG = ApiV2Request.class.getSimpleName();

    public ApiV2Request(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // The map returned by ApiAuth is written into directly, so it must be mutable.
        Map<String, String> params = ApiAuth.getApiV2AuthHeaders();
        params.put("User-Agent", "HttpURLConnection PortalAndroidApp/65/2.4.3");
        return  params;
    }
}
