// Stand-in for the sign-in stack (no network, no password check): a task success listener (compile only).
package b.f.a.e.m;

public interface e_2 {
    void e(Object result);
}
