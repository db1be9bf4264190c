// Stand-in for the sign-in stack (no network, no password check): holds an int that is read and never used.
package b.f.a.e.h.h;

public class kj {
    public static int a;
}
