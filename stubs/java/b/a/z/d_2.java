// Stand-in for the sign-in stack (no network, no password check): Facebook login callback manager (compile only).
package b.a.z;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class d_2 implements b.a.h_2 {
    public interface a {
    }

    public static Map<Integer, a> a = new HashMap<>();
    public static Object b = new Object();

    public Map<Integer, a> c = new HashMap<>();

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
    }
}
