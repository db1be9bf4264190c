// Stand-in for the sign-in stack (no network, no password check): holds a sign-in result (compile only).
package app.ui.signin.viewmodel;

public class SignInViewModel {
    public final ResultHolder result = new ResultHolder();

    public static class ResultHolder {
        /** Posts a value. */
        public void l(Object value) {
        }
    }
}
