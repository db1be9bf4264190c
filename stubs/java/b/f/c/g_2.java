// Stand-in for the sign-in stack (no network, no password check): the default app, holding the application context.
package b.f.c;

import android.content.Context;

public class g_2 {
    private static final g_2 instance = new g_2();

    /** The application context, set once by init. */
    public Context d;
    /** The app's name. */
    public String e = "[DEFAULT]";

    /**
     * Called from Application.onCreate, before anything signs in or reads the signed-in user.
     */
    public static void init(Context context) {
        instance.d = context.getApplicationContext();
    }

    public static g_2 c() {
        return instance;
    }

    /** Nothing to check: this app is never deleted. */
    public void a() {
    }
}
