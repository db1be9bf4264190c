// Stand-in for the sign-in stack (no network, no password check): Facebook login login logger source (compile only).
package b.a.x;

import android.content.Context;

public class a {
    public static b.a.a0.l a(Context context) {
        return null;
    }
}
