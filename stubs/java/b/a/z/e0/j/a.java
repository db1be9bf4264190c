// Stand-in for the sign-in stack (no network, no password check): Facebook login crash guard (compile only).
package b.a.z.e0.j;

public class a {
    public static boolean b(Object o) {
        return false;
    }

    public static void a(Throwable t, Object o) {
    }
}
