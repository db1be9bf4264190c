// Stand-in for the sign-in stack (no network, no password check): an account collision (never thrown here).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public String n;
    public OAuthCredential m;
}
