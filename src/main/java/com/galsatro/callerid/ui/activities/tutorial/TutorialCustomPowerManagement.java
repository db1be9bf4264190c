/*
 * Offers a tutorial step that sends the user to a manufacturer-specific auto-start or
 * power-management screen when the device has one. findVendor builds a static map of manufacturer
 * keys to PowerManagementVendor entries on first use. It matches the upper-cased
 * Build.MANUFACTURER against those keys and returns the entry only if that entry's screen
 * component resolves on this device. The activity fills its layout from the entry's resources and
 * marks the step done on tap before launching the screen. onStart re-checks shouldShow so the step
 * is skipped once done or when no screen exists.
 */
package com.galsatro.callerid.ui.activities.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.Analytics;
import app.data.AppPreferences;
import app.tutorial.TutorialUtils;
import app.ui.feedback.ThemedActivity;
import app.util.SupportUtils;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.components.TutorialButton;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TutorialCustomPowerManagement extends ThemedActivity {

    /**
     * Shared by all calls and instances, filled once by the first findVendor call and never
     * rebuilt, so the API-level-dependent entries reflect the running device.
     */
    public static HashMap<String, PowerManagementVendor> vendors;

    /**
     * Returns the current user's serial number as a decimal string. It returns an empty string
     * when the user service is absent, the call returns null, or any of the caught reflection
     * errors occurs.
     */
    public static String getUserSerial(Context context) {
        String userSerial = "";

        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (userManager != null) {
            try {
                // Resolved through reflection: the serial of the current user
                Object userHandle = android.os.Process.class.getMethod("myUserHandle").invoke(android.os.Process.class);
                // The method is looked up by the handle's runtime class, and the result is cast to
                // Long. A null result leaves the empty string in place.
                Long userSerialLong = (Long) userManager.getClass().getMethod("getSerialNumberForUser", userHandle.getClass()).invoke(userManager, userHandle);
                if (userSerialLong != null) {
                    userSerial = String.valueOf(userSerialLong);
                }
            }
            catch (NullPointerException |NoSuchMethodException |
                    IllegalArgumentException |InvocationTargetException |IllegalAccessException ignored) { }
        }

        return userSerial;
    }

    public static PowerManagementVendor findVendor(Context context) {
        boolean anyExists = false;
        // Built only on first use, so later calls reuse the same entries.
        if (vendors == null) {
            vendors = new HashMap<String, PowerManagementVendor>();

            vendors.put("XIAOMI", new PowerManagementVendor(R.string.tutorial_cpm_xiaomi_0, R.string.tutorial_cpm_xiaomi_1, R.string.tutorial_btn_add_cube_xiaomi, R.drawable.img_tutorial_cpm_xiaomi) {
                @Override
                public ComponentName getComponentName() {
                    return new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                }

                // This launchSettings behaves the same as the default in PowerManagementVendor: it
                // starts the component and reports false on any exception.
                @Override
                public boolean launchSettings(Context context) {
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(getComponentName());
                        context.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            });
            // This entry keeps the default launchSettings from PowerManagementVendor.
            vendors.put("MEIZU", new PowerManagementVendor(R.string.tutorial_cpm_meizu_0, R.string.tutorial_cpm_meizu_1, R.string.tutorial_btn_add_cube_meizu, R.drawable.img_tutorial_cpm_meizu) {
                @Override
                public ComponentName getComponentName() {
                    return new ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity");
                }
            });
            // The entry for this key depends on the API level: one screen below N, another from O
            // through Q. There is no entry for N, N_MR1 or above Q, so findVendor returns null
            // there for this manufacturer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                vendors.put("HUAWEI", new PowerManagementVendor(R.string.tutorial_cpm_huawei_23less_0, R.string.tutorial_cpm_huawei_23less_1, R.string.tutorial_btn_add_cube_huawei_23less, R.drawable.img_tutorial_cpm_huawei_23less) {
                    @Override
                    public ComponentName getComponentName() {
                        return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                    }

                    @Override
                    @SuppressLint("ObsoleteSdkInt")
                    public boolean launchSettings(Context context) {
                        try {
                            String userSerial = getUserSerial(context);
                            String command = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + userSerial;
                            Runtime.getRuntime().exec(command);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                });
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                vendors.put("HUAWEI", new PowerManagementVendor(R.string.tutorial_cpm_huawei_2627_0, R.string.tutorial_cpm_huawei_2627_1, R.string.btn_ok_got_it, R.drawable.img_tutorial_cpm_huawei_2628) {
                    @Override
                    public ComponentName getComponentName() {
                        // From P on, the start-up list is a different activity than on O and
                        // O_MR1.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                        else
                            return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
                    }

                    @Override
                    public boolean launchSettings(Context context) {
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(getComponentName());
                            context.startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                });
            }
        }

        // Locale.ROOT keeps the upper-casing independent of the device language. For example,
        // "Xiaomi" becomes "XIAOMI" and matches that key, while a null manufacturer becomes an
        // empty string and skips the loop.
        String vendor = (android.os.Build.MANUFACTURER != null ? android.os.Build.MANUFACTURER : "").toUpperCase(Locale.ROOT);

        if (!vendor.isEmpty())
            for (Map.Entry<String, PowerManagementVendor> entry : vendors.entrySet()) {
                if (vendor.equals(entry.getKey())) {
                    PowerManagementVendor v = entry.getValue();
                    ComponentName componentName = v.getComponentName();

                    Intent i = new Intent();
                    i.setComponent(componentName);

                    // A key match counts only if its component resolves to at least one activity
                    // under MATCH_DEFAULT_ONLY. Otherwise the loop goes on and anyExists records
                    // the miss for the log below.
                    boolean exists = (context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
                    if (exists)
                        return v;
                    else
                        anyExists = true;
                }
            }

        // A known vendor matched, but its settings screen was not found
        if (anyExists)
            Analytics.logCode(3, SupportUtils.getDeviceInfo(), null);

        return null;
    }

    /**
     * True only while the step is not marked done and findVendor finds a resolvable screen. Each
     * call re-runs findVendor, including its logging when a matched screen does not resolve.
     */
    public static boolean shouldShow(Context context, AppPreferences prefs) {
        SharedPreferences preferences = prefs.preferences;
        boolean tutorialCustomPMDone = preferences.getBoolean("tutorialCustomPMDone", false);

        return (!tutorialCustomPMDone && (findVendor(context) != null));
    }

    /**
     * Assigned in onCreate, which runs before onStart reads it.
     */
    public AppPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_cpm);

        prefs = new AppPreferences(this);

        final Activity activity = this;
        final PowerManagementVendor vendor = findVendor(this);
        final TutorialButton btn = (TutorialButton)findViewById(R.id.action_button);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marked done before launching, so when the user returns, onStart sees shouldShow
                // false and advances.
                SharedPreferences.Editor editor = prefs.preferences.edit();
                editor.putBoolean("tutorialCustomPMDone", true);
                editor.apply();

                boolean launched = false;
                if (vendor != null) {
                    launched = vendor.launchSettings(activity);
                }

                // With no vendor, or when the screen failed to start, the tutorial advances at
                // once instead of waiting for a return.
                if (!launched)
                    TutorialUtils.showNextTutorial(activity);
            }
        });

        // With no vendor, the layout's own title, text, image and button label stay as they are.
        if (vendor != null) {
            ((TextView)findViewById(R.id.title)).setText(vendor.titleRes);
            ((TextView)findViewById(R.id.text)).setText(vendor.textRes);

            ImageView image = (ImageView)findViewById(R.id.image);
            image.setImageResource(vendor.imageRes);

            btn.setText(vendor.buttonRes);
            // The content description uses the same string as the button text, so accessibility
            // services read the visible label.
            btn.setContentDescription(getString(vendor.buttonRes));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!shouldShow(this, prefs))
            TutorialUtils.showNextTutorial(this);
    }

    /**
     * Per-manufacturer description made of four resource IDs for the layout and the component of
     * the settings screen. Subclasses supply getComponentName and may replace launchSettings.
     */
    public abstract static class PowerManagementVendor {
        public final int titleRes;
        public final int textRes;
        public final int buttonRes;
        public final int imageRes;

        public abstract ComponentName getComponentName();

        public PowerManagementVendor(int titleRes_, int textRes_, int buttonRes_, int imageRes_) {
            titleRes = titleRes_;
            textRes = textRes_;
            buttonRes = buttonRes_;
            imageRes = imageRes_;
        }

        /**
         * Returns true when startActivity does not throw and false on any exception, which the
         * click handler treats as a failed launch.
         */
        public boolean launchSettings(Context context) {
            try {
                Intent intent = new Intent();
                intent.setComponent(getComponentName());
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
