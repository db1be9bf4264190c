// Stand-in for the sign-in stack (no network, no password check): Facebook login target app (compile only).
package b.a.a0;

public class q {
    public String p;
}
