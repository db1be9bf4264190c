// Stand-in for the sign-in stack (no network, no password check): Facebook login token (compile only).
package com.facebook;

public class AccessToken {
    /** Whether a token is held: never. */
    public static boolean a() {
        return false;
    }
}
