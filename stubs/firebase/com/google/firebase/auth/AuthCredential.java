// Stand-in for Firebase's AuthCredential: a provider credential, passed on unread.
package com.google.firebase.auth;

public class AuthCredential {
}
