// Stand-in for the sign-in stack (no network, no password check): a provider sign-in result (none is made here).
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser m();

    Object g();

    Object W();
}
