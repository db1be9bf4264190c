// Stand-in for the sign-in stack (no network, no password check): Facebook login callback manager (compile only).
package b.a;

import android.content.Intent;

public interface h_2 {
    void a(int requestCode, int resultCode, Intent data);
}
