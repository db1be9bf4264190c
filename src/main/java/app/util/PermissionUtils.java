/*
 * Checks the runtime, battery-optimization and overlay permissions the app depends on, and opens
 * the matching system settings screens. The checks return plain results with no side effects. The
 * one exception is the battery-optimization capability, which is computed once and kept in a
 * static field for the life of the process. The open and request methods start activities from the
 * given Activity; they report failure through their return value or fall back to the app's details
 * screen.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {
    @SuppressLint("InlinedApi")
    public static String[] requiredPermissions = {
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.PROCESS_OUTGOING_CALLS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.CALL_PHONE,
    };

    /**
     * Optional permissions are added to the check only on Android O and later; see
     * getMissingPermissions.
     */
    @SuppressLint("InlinedApi")
    public static String[] optionalPermissions = {
        Manifest.permission.ANSWER_PHONE_CALLS,
    };

    /**
     * Returns 1 when every checked permission is granted and 2 otherwise. outMissingPermissions,
     * if given, is cleared and filled with the missing names only in the second case, so a result
     * of 1 leaves its old contents as they were.
     */
    public static int getMissingPermissions(Context context, List<String> outMissingPermissions) {
        List<String> missingPermissions = new ArrayList<>();

        List<String> totalPermissions = new ArrayList<>(Arrays.asList(requiredPermissions));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            totalPermissions.addAll(Arrays.asList(optionalPermissions));
        }
        String[] permissions = totalPermissions.toArray(new String[0]);

        for (String permission : permissions) {
            // A RuntimeException from the check is swallowed, so that permission is not reported
            // as missing.
            try {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    missingPermissions.add(permission);
            } catch (RuntimeException ex) {
            }
        }

        if (missingPermissions.isEmpty())
            return 1;

        if (outMissingPermissions != null) {
            outMissingPermissions.clear();
            outMissingPermissions.addAll(missingPermissions);
        }

        return 2;
    }

    public static Boolean batteryOptimizationCache = null;
    @SuppressLint("InlinedApi")
    public static boolean canIgnoreBatteryOptimizations(Context context) {
        // The answer is computed on the first call and cached, so later calls return it even if
        // the device state changes. do/while(false) lets each early condition break out while the
        // cache still holds false.
        if (batteryOptimizationCache == null) {
            batteryOptimizationCache = false;
            do {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    break;

                // One manufacturer is excluded outright, so on those devices the answer is false
                // whatever the intent would resolve to.
                if (Build.MANUFACTURER.equalsIgnoreCase("meizu"))
                    break;

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // True only when some activity can handle the request-ignore-optimizations intent
                // for this package.
                batteryOptimizationCache = (intent.resolveActivity(context.getPackageManager()) != null);

            } while(false);
        }

        return batteryOptimizationCache;
    }

    /**
     * Battery optimization does not exist before Android M, so the result there is true; a missing
     * PowerManager also counts as ignoring.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return (pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName()));
    }

    /**
     * Before Android M the overlay permission is granted at install time, so the result is true.
     * From M on, a grant reported by Settings gives true. On exactly Android O the method falls
     * back to the app-ops mode and then to a probe. Any other version without a grant gives false.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (Settings.canDrawOverlays(context))
            return true;

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                return true;
            }

            // Probe the permission by adding and removing a test overlay view
            try {
                WindowManager windowManager =  (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                // If no WindowManager is available the probe is skipped and the method still
                // returns true; any exception thrown by addView counts as no permission.
                if (windowManager != null) {
                    View testView = new View(context);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSPARENT);
                    testView.setLayoutParams(params);
                    // Adding a 0×0 untouchable, unfocusable overlay throws when the permission is
                    // missing; if it succeeds, the view is removed straight away.
                    windowManager.addView(testView, params);
                    windowManager.removeView(testView);
                }

                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * Before Android M nothing is opened and the result is true; from M on, the result is false
     * only if the settings activity can't be started.
     */
    public static boolean openBatterySettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                return false;
            }
        }

        return true;
    }

    /**
     * Before Android M nothing is opened. If starting the overlay screen fails with
     * ActivityNotFoundException, the app details screen is opened instead.
     */
    public static void openOverlaySettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));

            // Without a screen for this package, the overlay screen for all apps is opened.
            if (intent.resolveActivity(activity.getPackageManager()) == null)
                intent.setData(null);

            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openAppSettings(activity);
            }
        }
    }

    /**
     * Opens the system prompt that asks to exempt this package from battery optimization; the
     * return value follows the same rule as openBatterySettings.
     */
    @SuppressLint("BatteryLife")
    public static boolean requestIgnoreBatteryOptimizations(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                return false;
            }
        }

        return true;
    }
}
