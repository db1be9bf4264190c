// Stand-in for the sign-in stack (no network, no password check): Facebook login logging behaviour (type only).
package b.a;

public class p {
}
