/*
 * Performs the same forwarding as LinkSuccessListener: it casts e's argument to AuthResult and
 * passes false, the provider's a(), m(), g() as an OAuthCredential and W()'s zzp n field to
 * handleSuccess.
 */
package app.ui.signin.provider;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.internal.zzp;

public class SignInSuccessListener implements b.f.a.e.m.e_2 {

    public final OAuthSignInHandler handler;
    public final b.f.c.l.d_2 provider;

    public SignInSuccessListener(
            OAuthSignInHandler handler,
            boolean forceEmailFetch,
            b.f.c.l.d_2 provider) {
        this.handler = handler;
        this.provider = provider;
    }

    @Override
    public void e(Object obj) {
        // Like the casts below, this throws ClassCastException when the object is of another type.
        AuthResult authResult = (AuthResult) obj;
        handler.handleSuccess(
                false,
                provider.a(),
                authResult.m(),
                (OAuthCredential) authResult.g(),
                ((zzp) authResult.W()).n
        );
    }
}
