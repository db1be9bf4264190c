// Stand-in for the sign-in stack (no network, no password check): Facebook login error (compile only).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
