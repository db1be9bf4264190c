/*
 * Immutable holder of a provider id, an email and a name, with an all-empty EMPTY instance.
 */
package app.ui.signin.model;

import android.text.TextUtils;

/**
 * Data class for obtained credentials.
 */
public final class Credentials {

    public static final Credentials EMPTY =
            new Credentials("", "", "");

    public final String providerId;
    public final String email;
    public final String name;

    public Credentials(String providerId, String email, String name) {
        this.providerId = providerId;
        this.email = email;
        this.name = name;
    }

    /**
     * A non-empty name and email are required, and providerId is not checked. Since Credentials
     * does not override equals, the EMPTY test compares identity.
     */
    public static boolean isValid(Credentials result) {
        return !EMPTY.equals(result)
                && !TextUtils.isEmpty(result.name)
                && !TextUtils.isEmpty(result.email);
    }
}
