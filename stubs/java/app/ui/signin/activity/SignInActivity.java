// Stand-in for the sign-in stack (no network, no password check): a provider's sign-in screen (compile only).
package app.ui.signin.activity;

import android.app.Activity;

import com.galsatro.callerid.ui.activities.tutorial.signin.data.model.FlowParameters;

public class SignInActivity extends Activity {
    public FlowParameters getFlowParams() {
        return null;
    }
}
