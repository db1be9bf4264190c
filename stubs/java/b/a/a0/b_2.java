// Stand-in for the sign-in stack (no network, no password check): Facebook login default audience (type only).
package b.a.a0;

public class b_2 {
}
