/*
 * Tutorial step that signs the user in through a Firebase-backed sign-in flow and advances once a
 * user exists. The action button builds email, Google and phone provider configs and validates
 * them. It then picks a light or dark theme, packs everything into FlowParameters and starts
 * KickoffActivity for a result. onStart skips the step whenever FirebaseAuth already has a current
 * user. onActivityResult advances on a successful sign-in or shows the error the flow returned.
 */
package com.galsatro.callerid.ui.activities.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.analytics.Analytics;
import app.tutorial.TutorialUtils;
import app.ui.feedback.ThemedActivity;
import lib.core.main.ui.activity.auth.flow.helper.IntentBuilder;
import app.util.SupportUtils;

import b.f.c.g_2;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.activities.tutorial.signin.AuthUI;
import com.galsatro.callerid.ui.activities.tutorial.signin.IdpResponse;
import com.galsatro.callerid.ui.activities.tutorial.signin.KickoffActivity;
import com.galsatro.callerid.ui.activities.tutorial.signin.data.model.FlowParameters;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TutorialSignIn extends ThemedActivity {
    /**
     * Signed out means FirebaseAuth reports no current user.
     */
    public static boolean isSignedOut() {
        return FirebaseAuth.getInstance().getCurrentUser() == null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_signin);

        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<AuthUI.IdpConfig> providers = new ArrayList<>();
                providers.add(new AuthUI.IdpConfig.EmailBuilder().build());
                providers.add(new AuthUI.IdpConfig.GoogleBuilder().build());
                providers.add(new AuthUI.IdpConfig.PhoneBuilder().build());

                ComponentActivity activity = TutorialSignIn.this;
                AuthUI instance = AuthUI.getInstance(g_2.c());
                ArrayList<AuthUI.IdpConfig> availableProviders = new ArrayList<>();
                // The sign-in screens follow the app's dark or light theme, checked against
                // AuthUI.applicationContext.
                int theme = ThemedActivity.isDarkTheme(AuthUI.applicationContext) ? R.style.AppThemeDark_Activity : R.style.AppThemeLight_Activity;

                Objects.requireNonNull(providers, "idpConfigs cannot be null");
                // A list whose only provider is anonymous is rejected with IllegalStateException.
                if (providers.size() == 1 && providers.get(0).providerId.equals("anonymous")) {
                    throw new IllegalStateException("Sign in as guest cannot be the only sign in method. In this case, sign the user in anonymously your self; no UI is needed.");
                }

                // Each provider may appear only once
                availableProviders.clear();
                // contains uses equals, so two configs that are equal under IdpConfig's equals
                // throw. The list was cleared just before, so it holds only this call's configs.
                for (AuthUI.IdpConfig config : providers) {
                    if (availableProviders.contains(config)) {
                        throw new IllegalArgumentException("Each provider can only be set once. " + config.providerId + " was set twice.");
                    }
                    availableProviders.add(config);
                }

                // An empty list falls back to the default provider config. With the three
                // providers added above, this branch is not reached.
                if (availableProviders.isEmpty()) {
                    availableProviders.add(new AuthUI.IdpConfig.DefaultBuilder().build());
                }

                // Both the context used for the intent and the app name passed to FlowParameters
                // are read from the AuthUI instance's app object.
                g_2 app = instance.app;
                app.a();
                Context appContext = app.d;
                g_2 sameApp = instance.app;
                sameApp.a();
                String appName = sameApp.e;

                FlowParameters parameters = new FlowParameters(appName, availableProviders, null, theme, -1, null, null, false, true, false,
                        false, false, null, null, null);
                Intent intent = IntentBuilder.createIntent(appContext, KickoffActivity.class, parameters);

                // Started for a result so that onActivityResult receives the outcome under
                // SIGN_IN_REQUEST_CODE.
                activity.startActivityForResult(intent, SIGN_IN_REQUEST_CODE);
                Analytics.logCode(15, SupportUtils.getDeviceInfo(), null);
            }
        });

        ((TextView)findViewById(R.id.disclaimer)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including after the sign-in flow returns, so a user signed in by
        // then also advances here.
        if (!isSignedOut())
            TutorialUtils.showNextTutorial(this);
    }

    /**
     * Private request code linking startActivityForResult to onActivityResult.
     */
    private static final int SIGN_IN_REQUEST_CODE = 12345;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SIGN_IN_REQUEST_CODE: {
                // The response is parsed from the result intent and may be null, which is checked
                // before its error is read.
                IdpResponse response = IdpResponse.fromResultIntent(data);
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Success needs both RESULT_OK and a current user. For example, RESULT_OK with no
                // user still counts as a failure.
                boolean signinSuccess = resultCode == Activity.RESULT_OK && user != null;

                if (signinSuccess) {
                    TutorialUtils.showNextTutorial(this);
                } else if (response != null && response.error != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(response.error.getMessage());
                    builder.setPositiveButton(R.string.btn_ok, null);
                    builder.show();
                }
            }
        }
    }
}
