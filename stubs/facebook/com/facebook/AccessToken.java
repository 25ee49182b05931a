// Stand-in for the Facebook SDK's AccessToken: none exists unless a test sets the current one.
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;
    private final String token;

    /**
     * The SDK's constructor also needs the app id, user id and permissions.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }
}
