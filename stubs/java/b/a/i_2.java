// Stand-in for the sign-in stack (no network, no password check): Facebook login callback (compile only).
package b.a;

public interface i_2<T> {
}
