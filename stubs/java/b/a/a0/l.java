// Stand-in for the sign-in stack (no network, no password check): Facebook login login event logger (compile only).
package b.a.a0;

import android.os.Bundle;

public class l {
    public String d;
    public b.a.a.u b_4;

    public static Bundle b(String authId) {
        return new Bundle();
    }
}
