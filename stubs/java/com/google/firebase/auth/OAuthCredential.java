// Stand-in for the sign-in stack (no network, no password check): a provider credential (type only).
package com.google.firebase.auth;

public class OAuthCredential {
}
