// Stand-in for the sign-in stack (no network, no password check): signs the local user in at once and returns OK.
package com.galsatro.callerid.ui.activities.tutorial.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {
    /**
     * No screen: it finishes in onCreate, so the caller is only paused.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAuth.getInstance().signIn();
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
