// Stand-in for the sign-in stack (no network, no password check): Facebook login manager (compile only).
package com.facebook.login;

import android.content.Context;

import java.util.Map;

public class LoginManager {
    public static String b_4 = "LoginManager";

    public int d;
    public b.a.a0.b_2 e_4;
    public String g;
    public b.a.a0.q h;

    public static LoginManager a() {
        return new LoginManager();
    }

    /** Whether a permission asks to publish or manage: none here. */
    public static boolean b(String permission) {
        return false;
    }

    /** Reports a finished login. */
    public void c(Context context, LoginClient.Result.b_2 code, Map<String, String> extras, Exception error, boolean wasLoginActivityTried, LoginClient.Request request) {
    }
}
