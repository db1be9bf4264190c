/*
 * Offers a tutorial step to turn on the connect feature. The step appears only when the config
 * flag "tutorial_showConnectOption" is true and "nizeConnectEnabled" is still false. Accepting
 * stores the flag, schedules the connect sync and moves on. Declining moves on without storing
 * anything. onResume re-evaluates the same condition to skip the step when it no longer applies.
 */
package com.galsatro.callerid.ui.activities.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import app.analytics.Analytics;
import app.analytics.ConfigSync;
import app.sync.ConnectWorkScheduler;
import app.data.AppPreferences;
import app.tutorial.TutorialUtils;
import app.ui.feedback.ThemedActivity;

import com.galsatro.callerid.R;

public class TutorialEnableConnect extends ThemedActivity {

    public static boolean shouldShow(Context context, AppPreferences prefs) {
        // initExperiments runs before the config flag is read, both here and in onResume.
        ConfigSync.initExperiments(context);
        SharedPreferences preferences = prefs.preferences;
        boolean nizeConnectEnabled = preferences.getBoolean("nizeConnectEnabled", false);
        boolean showConnectOption = ConfigSync.getBoolean("tutorial_showConnectOption");

        return (showConnectOption && !nizeConnectEnabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logCode(19, null, null);

        setContentView(R.layout.activity_tutorial_connect);

        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logCode(20, null, null);

                Activity activity = TutorialEnableConnect.this;
                AppPreferences appPrefs = new AppPreferences(activity);

                SharedPreferences.Editor editor = appPrefs.preferences.edit();
                // The flag is set before the sync is scheduled with the same AppPreferences
                // instance.
                editor.putBoolean("nizeConnectEnabled", true);
                editor.apply();

                ConnectWorkScheduler.scheduleConnectSync(activity, appPrefs);

                TutorialUtils.showNextTutorial(activity);
            }
        });

        findViewById(R.id.ignore_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logCode(21, null, null);

                // Nothing is stored on decline, so a later shouldShow check can offer the step
                // again.
                Activity activity = TutorialEnableConnect.this;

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
        ConfigSync.initExperiments(this);
        boolean nizeConnectEnabled = preferences.getBoolean("nizeConnectEnabled", false);
        boolean showConnectOption = ConfigSync.getBoolean("tutorial_showConnectOption");
        // Same test as shouldShow, run on each resume so the step is passed over once the feature
        // is on or the config flag is off.
        boolean shouldShow = (showConnectOption && !nizeConnectEnabled);

        if (!shouldShow)
            TutorialUtils.showNextTutorial(this);
    }
}
