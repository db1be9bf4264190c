// Stand-in for the sign-in stack (no network, no password check): the one local user.
package com.google.firebase.auth;

public class FirebaseUser {
    public String getDisplayName() {
        return "Local user";
    }

    /** The local user has no e-mail. */
    public String getEmail() {
        return null;
    }

    /** The local user has no phone number. */
    public String getPhoneNumber() {
        return null;
    }

    public String getUid() {
        return "local-user";
    }
}
