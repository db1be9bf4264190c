/*
 * When e receives an AuthResult, it calls the handler's handleSuccess with false, the provider's
 * a() value, the result's m(), its g() cast to OAuthCredential, and the n field of W() cast to
 * zzp.
 */
package app.ui.signin.provider;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.internal.zzp;

public class LinkSuccessListener implements b.f.a.e.m.e_2 {

    public final OAuthSignInHandler handler;
    public final b.f.c.l.d_2 provider;

    public LinkSuccessListener(
            OAuthSignInHandler handler,
            boolean forceEmailFetch,
            b.f.c.l.d_2 provider) {
        this.handler = handler;
        this.provider = provider;
    }

    @Override
    public void e(Object obj){
        // A non-AuthResult argument, or a g() or W() value of another type, throws
        // ClassCastException.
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
