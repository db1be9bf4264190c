// Stand-in for the sign-in stack (no network, no password check): Facebook login SDK settings (compile only).
package b.a;

import android.content.Context;

import java.util.HashSet;

public class b_2 {
    public static HashSet<p> a_4 = new HashSet<>();
    /** Offset of the SDK's request codes. */
    public static int i_3 = 64206;

    /** The application id: none. */
    public static String c() {
        return null;
    }

    /** The application context: none. */
    public static Context b() {
        return null;
    }
}
