// Stand-in for the sign-in stack (no network, no password check): Facebook login login result (type only).
package b.a.a0;

public class p {
}
