// Stand-in for the sign-in stack (no network, no password check): a task failure listener (compile only).
package b.f.a.e.m;

public interface d_2 {
    void b(Exception e);
}
