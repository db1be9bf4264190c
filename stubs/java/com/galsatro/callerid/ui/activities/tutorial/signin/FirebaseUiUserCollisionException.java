// Stand-in for the sign-in stack (no network, no password check): an account collision (compile only).
package com.galsatro.callerid.ui.activities.tutorial.signin;

import com.google.firebase.auth.OAuthCredential;

public class FirebaseUiUserCollisionException extends Exception {
    public FirebaseUiUserCollisionException(int code, String message, String providerId, String email, OAuthCredential credential) {
        super(message);
    }
}
