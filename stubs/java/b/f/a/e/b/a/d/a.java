// Stand-in for the sign-in stack (no network, no password check): a sign-in account type (type only).
package b.f.a.e.b.a.d;

public class a {
}
