/*
 * Shows a tutorial step asking the user to exempt the app from battery optimization, and skips
 * forward when the step no longer applies. shouldShow and onResume apply the same test: the step
 * is needed only when the "ignoreBatteryOptimization" flag is unset, the device can grant the
 * exemption, and the app is not already exempt. The action button asks for the exemption, and the
 * ignore button records the flag and moves on. Because onResume re-runs the test, coming back with
 * the exemption granted advances the tutorial.
 */
package com.galsatro.callerid.ui.activities.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import app.data.AppPreferences;
import app.tutorial.TutorialUtils;
import app.ui.feedback.ThemedActivity;
import app.util.PermissionUtils;

import com.galsatro.callerid.R;

public class TutorialBatteryOptimization extends ThemedActivity {
    public static boolean shouldShow(Context context, AppPreferences prefs) {
        SharedPreferences preferences = prefs.preferences;
        boolean ignoreBatteryOptimization = preferences.getBoolean("ignoreBatteryOptimization", false);

        // Example: flag false, exemption supported and not yet ignoring gives true. If any one of
        // those fails, the result is false.
        return (!ignoreBatteryOptimization && PermissionUtils.canIgnoreBatteryOptimizations(context)) && (!PermissionUtils.isIgnoringBatteryOptimizations(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_battery_optimization);

        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = TutorialBatteryOptimization.this;

                // When the device cannot ask for the exemption there is nothing to request, so the
                // tutorial advances without storing the flag.
                if (PermissionUtils.canIgnoreBatteryOptimizations(activity)) {
                    // If the request could not be made, remember the choice and move on
                    if (!PermissionUtils.requestIgnoreBatteryOptimizations(activity)) {
                        // Setting the flag makes later onResume and shouldShow checks fail, so the
                        // step is not offered again. When the request is made, nothing happens
                        // here, and onResume decides after the user comes back.
                        SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("ignoreBatteryOptimization", true);
                        editor.apply();

                        TutorialUtils.showNextTutorial(activity);
                    }
                } else {
                    TutorialUtils.showNextTutorial(activity);
                }
            }
        });

        findViewById(R.id.ignore_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = TutorialBatteryOptimization.this;

                // Declining is stored in the same flag as a failed request, so the step is skipped
                // from then on.
                SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
                editor.putBoolean("ignoreBatteryOptimization", true);
                editor.apply();

                TutorialUtils.showNextTutorial(activity);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = this;
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // onResume runs again after the system request screen closes, so this check catches a
        // newly granted exemption and moves on.
        boolean shouldShow = (!preferences.getBoolean("ignoreBatteryOptimization", false) &&
                PermissionUtils.canIgnoreBatteryOptimizations(this) && !PermissionUtils.isIgnoringBatteryOptimizations(this));

        if (!shouldShow)
            TutorialUtils.showNextTutorial(this);
    }
}
