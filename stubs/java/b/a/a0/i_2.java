// Stand-in for the sign-in stack (no network, no password check): Facebook login login configuration (compile only).
package b.a.a0;

import java.util.Collection;
import java.util.Set;

public class i_2 {
    public Set<String> a_4;
    public String b_4;

    public i_2(Collection<String> permissions) {
    }
}
