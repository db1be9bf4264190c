// Stand-in for the sign-in stack (no network, no password check): keeps whether the local user is signed in.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import b.f.c.g_2;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    /** The signed-in user, or null when signed out. */
    public FirebaseUser f;

    /**
     * One instance per process; it starts signed in when the last run ended signed in.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
            if (preferences().getBoolean("signedIn", false))
                instance.f = new FirebaseUser();
        }
        return instance;
    }

    /** Signs the local user in (KickoffActivity). */
    public void signIn() {
        f = new FirebaseUser();
        preferences().edit().putBoolean("signedIn", true).apply();
    }

    /** Signs out. */
    public void c() {
        f = null;
        preferences().edit().putBoolean("signedIn", false).apply();
    }

    // A private file, so the sign-in survives a restart.
    private static SharedPreferences preferences() {
        return g_2.c().d.getSharedPreferences("local_sign_in", Context.MODE_PRIVATE);
    }
}
