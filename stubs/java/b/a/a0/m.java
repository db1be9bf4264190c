// Stand-in for the sign-in stack (no network, no password check): Facebook login login result callback (compile only).
package b.a.a0;

import com.facebook.login.LoginManager;

public class m implements b.a.z.d_2.a {
    public m(LoginManager manager, b.a.i_2<p> callback) {
    }
}
