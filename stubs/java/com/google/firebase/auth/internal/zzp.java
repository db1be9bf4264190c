// Stand-in for the sign-in stack (no network, no password check): extra sign-in result info (compile only).
package com.google.firebase.auth.internal;

public class zzp {
    public boolean n;
}
