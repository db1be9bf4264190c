// Stand-in for the sign-in stack (no network, no password check): an OAuth provider's sign-in (compile only).
package app.ui.signin.provider;

import app.ui.signin.viewmodel.SignInViewModel;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OAuthCredential;

public class OAuthSignInHandler extends SignInViewModel {
    public void handleSuccess(boolean linking, String providerId, FirebaseUser user, OAuthCredential credential, boolean newUser) {
    }
}
