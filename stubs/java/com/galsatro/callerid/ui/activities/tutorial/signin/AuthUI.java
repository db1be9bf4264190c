// Stand-in for the sign-in stack (no network, no password check): the sign-in flow's entry, holding the app and the providers.
package com.galsatro.callerid.ui.activities.tutorial.signin;

import android.content.Context;
import android.os.Bundle;

import b.f.c.g_2;

public class AuthUI {
    /** The application context of the last app handed to getInstance. */
    public static Context applicationContext;

    public final g_2 app;

    private AuthUI(g_2 app) {
        this.app = app;
    }

    public static AuthUI getInstance(g_2 app) {
        applicationContext = app.d;
        return new AuthUI(app);
    }

    /**
     * One sign-in provider: its id and its extra parameters.
     */
    public static class IdpConfig {
        public final String providerId;
        private final Bundle params = new Bundle();

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public Bundle getParams() {
            return params;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }

        /** The provider used when none is given: e-mail. */
        public static class DefaultBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }
    }
}
