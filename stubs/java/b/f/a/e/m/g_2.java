// Stand-in for the sign-in stack (no network, no password check): a task (type only).
package b.f.a.e.m;

public class g_2<T> {
}
