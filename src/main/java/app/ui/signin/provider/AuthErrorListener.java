/*
 * Turns a sign-in exception into a failure Resource and passes it to the handler's result.l. A
 * FirebaseAuthUserCollisionException is wrapped in a FirebaseUiUserCollisionException with code
 * 13, the provider's a() value and the collision's n and m fields. A mapped Firebase code of 36
 * becomes a UserCancellationException. Every other exception, Firebase or not, is passed on
 * unchanged.
 */
package app.ui.signin.provider;

import com.galsatro.callerid.ui.activities.tutorial.signin.FirebaseUiUserCollisionException;
import com.galsatro.callerid.ui.activities.tutorial.signin.data.model.UserCancellationException;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;

import app.ui.signin.model.Resource;
import app.ui.signin.viewmodel.SignInViewModel;

import app.solver.AuthErrorMapper;

public class AuthErrorListener implements b.f.a.e.m.d_2 {

    public final OAuthSignInHandler viewModel;
    public final b.f.c.l.d_2 provider;

    public AuthErrorListener(OAuthSignInHandler viewModel, b.f.c.l.d_2 provider) {
        this.viewModel = viewModel;
        this.provider = provider;
    }

    @Override
    public void b(Exception e) {
        if (e instanceof FirebaseAuthException) {
            // The code is computed for every Firebase exception but tested only after the
            // collision check, so a collision is wrapped whatever its code.
            final int errorCode = AuthErrorMapper.fromThrowable((FirebaseAuthException) e);

            if (e instanceof FirebaseAuthUserCollisionException) {
                final FirebaseAuthUserCollisionException collisionException =
                        (FirebaseAuthUserCollisionException) e;

                // This assignment compiles only if OAuthSignInHandler is a SignInViewModel
                // subtype, which is what gives access to result.
                SignInViewModel viewModel = this.viewModel;
                Resource failure = Resource.failure(
                        new FirebaseUiUserCollisionException(
                                13,
                                "Recoverable error.",
                                provider.a(),
                                collisionException.n,
                                collisionException.m
                        )
                );
                viewModel.result.l(failure);
            } else if (errorCode == 36) {
                // The user cancelled the sign-in
                SignInViewModel viewModel = this.viewModel;
                Resource failure = Resource.failure(new UserCancellationException());
                viewModel.result.l(failure);
            } else {
                SignInViewModel viewModel = this.viewModel;
                Resource failure = Resource.failure(e);
                viewModel.result.l(failure);
            }
        } else {
            SignInViewModel viewModel = this.viewModel;
            Resource failure = Resource.failure(e);
            viewModel.result.l(failure);
        }
    }
}
