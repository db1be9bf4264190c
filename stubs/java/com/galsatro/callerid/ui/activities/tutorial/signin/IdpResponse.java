// Stand-in for the sign-in stack (no network, no password check): the outcome of the sign-in flow.
package com.galsatro.callerid.ui.activities.tutorial.signin;

import android.content.Intent;

public class IdpResponse {
    /** Why the flow failed; null on success (the local flow does not fail). */
    public Exception error;

    /**
     * Null when the flow returned no intent (cancelled).
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent == null ? null : new IdpResponse();
    }
}
