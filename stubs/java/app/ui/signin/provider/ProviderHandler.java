// Stand-in for the sign-in stack (no network, no password check): base of a provider's sign-in (compile only).
package app.ui.signin.provider;

import android.app.Application;
import android.content.Intent;

import app.ui.signin.activity.SignInActivity;

import com.google.firebase.auth.FirebaseAuth;

public class ProviderHandler<T> {
    /** The provider's settings. */
    protected T arguments;

    public ProviderHandler(Application application, String providerId) {
    }

    /** Called when the handler is dropped. */
    public void a() {
    }

    public void onCreate() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void startSignIn(FirebaseAuth auth, SignInActivity activity, String email) {
    }
}
