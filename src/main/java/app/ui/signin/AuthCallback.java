/*
 * Empty class implementing b.f.a.e.m.a with type arguments ending in g_2<AuthResult>.
 */
package app.ui.signin;

import b.f.a.e.m.g_2;

import com.google.firebase.auth.AuthResult;

public class AuthCallback implements b.f.a.e.m.a<b.f.a.e.b.a.d.a, g_2<AuthResult>> {

}
