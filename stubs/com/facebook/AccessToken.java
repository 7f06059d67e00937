// Stand-in for the Facebook SDK (Facebook Login, a sign-in service that is not rebuilt here).
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
