// Stand-in for the sign-in stack (no network, no password check): the one local user.
package com.google.firebase.auth;

public class FirebaseUser {
    /** Display name. */
    public String c0() {
        return "Local user";
    }

    /** E-mail: the local user has none. */
    public String d0() {
        return null;
    }

    /** Phone number: the local user has none. */
    public String f0() {
        return null;
    }

    /** User id. */
    public String j0() {
        return "local-user";
    }
}
