// Stand-in for the sign-in stack (no network, no password check): Facebook login argument checks (compile only).
package b.a.z;

public class a0 {
    public static void f(Object arg, String name) {
    }

    /** Checks that the SDK is set up: always. */
    public static void h() {
    }
}
