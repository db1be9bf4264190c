// Stand-in for the sign-in stack (no network, no password check): a sign-in error (never thrown here).
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    /** The error code name, e.g. ERROR_WEB_CONTEXT_CANCELED. */
    public String l;
}
