// Stand-in for the sign-in stack (no network, no password check): Facebook login screen (compile only; not in the manifest).
package com.facebook;

import android.app.Activity;

public class FacebookActivity extends Activity {
}
