// Stand-in for the sign-in stack (no network, no password check): Facebook login event logging switch (compile only).
package b.a;

public class w {
    public static boolean c() {
        return false;
    }
}
