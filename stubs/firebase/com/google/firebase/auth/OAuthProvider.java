// Stand-in for Firebase's OAuthProvider (e.g. "apple.com"): names the provider of a web sign-in.
package com.google.firebase.auth;

public class OAuthProvider {

    public static Builder newBuilder(String providerId) {
        // The provider id is dropped; the SDK's provider keeps it for the sign-in.
        return new Builder();
    }

    public static class Builder {

        public OAuthProvider build() {
            return new OAuthProvider();
        }
    }
}
