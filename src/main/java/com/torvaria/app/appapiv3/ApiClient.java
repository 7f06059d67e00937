/*
 * Lazily builds one shared Apollo GraphQL client for APP_URL + "/api/v3/graphql". Its OkHttp
 * interceptor calls ApiAuth.getApiV3AuthHeaders() on every request and sets each header, so
 * changes to the headers after the client is built still take effect.
 */
package com.torvaria.app.appapiv3;

import com.apollographql.apollo.ApolloClient;
import com.torvaria.app.TorvariaApplication;
import com.torvaria.app.helpers.ApiAuth;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ApiClient {
    private static ApolloClient apolloClient;

    /**
     * synchronized so that concurrent first calls build only one client.
     */
    public static synchronized ApolloClient getClient() {
        if (apolloClient == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request.Builder request = chain.request().newBuilder();
                        for (Map.Entry<String, String> header : ApiAuth.getApiV3AuthHeaders().entrySet()) {
                            // header() replaces any existing header with the same name instead of
                            // adding a duplicate.
                            request.header(header.getKey(), header.getValue());
                        }
                        return chain.proceed(request.build());
                    })
                    .build();
            apolloClient = ApolloClient.builder()
                    .serverUrl(TorvariaApplication.APP_URL + "/api/v3/graphql")
                    .okHttpClient(okHttpClient)
                    .build();
        }
        return apolloClient;
    }
}
