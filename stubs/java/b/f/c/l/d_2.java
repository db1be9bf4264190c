// Stand-in for the sign-in stack (no network, no password check): a sign-in provider (compile only).
package b.f.c.l;

public interface d_2 {
    String a();
}
