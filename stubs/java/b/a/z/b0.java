// Stand-in for the sign-in stack (no network, no password check): Facebook login theme holder (compile only).
package b.a.z;

public class b0 {
    public static int l;
}
