// Stand-in for the sign-in stack (no network, no password check): keeps whether the local user is signed in.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import b.f.c.g_2;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    /**
     * One instance per process; it starts signed in when the last run ended signed in.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
            if (preferences().getBoolean("signedIn", false))
                instance.currentUser = new FirebaseUser();
        }
        return instance;
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs the local user in (KickoffActivity). */
    public void signIn() {
        currentUser = new FirebaseUser();
        preferences().edit().putBoolean("signedIn", true).apply();
    }

    public void signOut() {
        currentUser = null;
        preferences().edit().putBoolean("signedIn", false).apply();
    }

    // A private file, so the sign-in survives a restart.
    private static SharedPreferences preferences() {
        return g_2.c().d.getSharedPreferences("local_sign_in", Context.MODE_PRIVATE);
    }
}
