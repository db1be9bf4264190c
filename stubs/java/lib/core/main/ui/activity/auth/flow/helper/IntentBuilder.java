// Stand-in for the sign-in stack (no network, no password check): the intent that starts a sign-in screen.
package lib.core.main.ui.activity.auth.flow.helper;

import android.content.Context;
import android.content.Intent;

import com.galsatro.callerid.ui.activities.tutorial.signin.data.model.FlowParameters;

public class IntentBuilder {
    public static Intent createIntent(Context context, Class<?> activityClass, FlowParameters flowParams) {
        return new Intent(context, activityClass);
    }
}
