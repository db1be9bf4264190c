// Stand-in for the sign-in stack (no network, no password check): Facebook login event logger (compile only).
package b.a.a;

import android.os.Bundle;

public class u {
    public u a_4;

    public void f(String eventName, Double valueToSum, Bundle parameters) {
    }
}
