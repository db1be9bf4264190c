// Stand-in for the sign-in stack (no network, no password check): a task continuation (compile only).
package b.f.a.e.m;

public interface a<A, B> {
}
