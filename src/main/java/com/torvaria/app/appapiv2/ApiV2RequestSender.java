/*
 * Holds one Volley request queue, created and started when the class loads, and enqueues every
 * request passed to makeRequest.
 */
package com.torvaria.app.appapiv2;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

public class ApiV2RequestSender {
    private RequestQueue mRequestQueue = null;

    private ApiV2RequestSender() {
        // NoCache sends every request to the network, using HttpURLConnection through HurlStack.
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    private static final ApiV2RequestSender singleton = new ApiV2RequestSender();
    public static void makeRequest(JsonObjectRequest jsObjectRequest) {
        singleton.mRequestQueue.add(jsObjectRequest);
    }
}
