/*
 * Collects diagnostic details about the device, the installed app and the user, and hands them to
 * a mail app as a feedback message. sendFeedback builds the text through buildSystemInfo, which
 * gathers values from the other getters here and from PermissionUtils. The installation ID is
 * persisted in preferences and the device string is cached in a static field, so repeated reports
 * carry the same values. formatFileSize stands apart as a helper that turns byte counts into
 * readable sizes.
 */
package app.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.data.AppPreferences;

import com.galsatro.callerid.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class SupportUtils {
    /**
     * Failures are absorbed at each level. A failed system-info build yields empty text. A failed
     * attachment falls back to putting the text in the message body. Any other exception means no
     * chooser appears.
     */
    public static void sendFeedback(Context context) {
        AppPreferences prefs = new AppPreferences(context);

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");

            String systemInfo;
            try {
                systemInfo = SupportUtils.buildSystemInfo(context, prefs);
            } catch (Exception ex) {
                systemInfo = "";
            }

            try {
                // The file in the app's private files directory is overwritten on each call. It is
                // exposed to the mail app through a FileProvider content URI with a read grant,
                // because another app can't read a private file path directly.
                File systemInfoFile = new File(context.getFilesDir(), "system_info.txt");
                try (FileOutputStream systemInfoStream = new FileOutputStream(systemInfoFile)) {
                    systemInfoStream.write(systemInfo.getBytes());
                }

                String authority = "com.galsatro.callerid.provider";
                Uri fileUri = FileProvider.getUriForFile(context, authority, systemInfoFile);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ex) {
                intent.putExtra(Intent.EXTRA_TEXT, "\n\n--\n" + systemInfo);
            }

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Nize Feedback - " + SupportUtils.getUserId(prefs));

            Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.text_send_mail));
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(chooserIntent);
        } catch (Exception ex) {
        }
    }

    public static String deviceInfo = null;
    /**
     * Builds "model|product|release" once and caches it, leaving missing fields empty: model "M1",
     * product "p1" and release "12" give "M1|p1|12".
     */
    public static String getDeviceInfo() {
        if (deviceInfo == null) {
            StringBuilder builder = new StringBuilder();
            String model = Build.MODEL;
            builder.append(model == null ? "" : model);
            builder.append("|");

            String product = Build.PRODUCT;
            builder.append(product == null ? "" : product);
            builder.append("|");

            String version = Build.VERSION.RELEASE;
            builder.append(version != null ? version : "");

            deviceInfo = builder.toString();
        }

        return deviceInfo;
    }

    /**
     * Returns 0 if the package can't be found, and buildSystemInfo then prints the date of time
     * zero.
     */
    public static long getInstallTime(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ex) {
            return 0;
        }
    }

    /**
     * Generates a brace-wrapped random UUID on the first call and stores it under "userId", so
     * later calls return the same ID; apply() writes to disk in the background, but the in-memory
     * preferences see the value at once.
     */
    public static String getUserId(AppPreferences prefs) {
        String userId = prefs.sharedPreferences.getString("userId", "");
        if (userId.isEmpty()) {
            userId = '{' + UUID.randomUUID().toString() + '}';
            SharedPreferences.Editor editor = prefs.sharedPreferences.edit();
            editor.putString("userId", userId);
            editor.apply();
        }

        return userId;
    }

    public static String buildSystemInfo(Context context, AppPreferences prefs) {
        final String dateFormat = "yyyy-MM-dd";
        String installTime = new SimpleDateFormat(dateFormat, Locale.US).format(
                new Date(getInstallTime(context)));

        StringBuilder builder = new StringBuilder();
        builder.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
        builder.append("Device model: ").append(getDeviceInfo()).append('\n');
        builder.append("Hardware: ").append(Build.HARDWARE).append('\n');

        builder.append("Nize version: ").append(getAppVersion(context)).append('\n');
        builder.append("Nize package name: ").append(context.getPackageName()).append('\n');

        builder.append("Installation ID: ").append(getUserId(prefs)).append('\n');
        builder.append("User ID: ").append(getFirebaseUserId()).append('\n');
        builder.append("Country-Language: ").append(Locale.getDefault().getCountry()).append("-").append(Locale.getDefault().getLanguage()).append('\n');
        builder.append("Install date: ").append(installTime).append('\n');

        builder.append("Nize Connect enabled: ").append(prefs.sharedPreferences.getBoolean("nizeConnectEnabled", false)).append('\n');
        builder.append("Block low-rated callers: ").append(prefs.sharedPreferences.getBoolean("blockLowRated", true)).append('\n');
        // Before Android M this line reads "unavailable" instead of a boolean.
        builder.append("Battery optimization disabled: ").append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PermissionUtils.isIgnoringBatteryOptimizations(context) : "unavailable").append('\n');
        return builder.toString();
    }

    /**
     * Returns null when no Firebase user is signed in, which the report prints as "null".
     */
    public static String getFirebaseUserId() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        return firebaseUser == null ? null : firebaseUser.getUid();
    }

    /**
     * Returns the package's versionName, or "version_not_found" if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "version_not_found";
        }
    }

    /**
     * digitGroups is the whole power of 1024 at or below size, found through logarithms. For 1536,
     * log10(1536)/log10(1024) ≈ 1.06, giving group 1 and "1.5 kB". For 5000000 the ratio is ≈
     * 2.23, giving group 2 and "4.8 MB". Zero and negative sizes print "0 B".
     */
    public static String formatFileSize(long size) {
        if (size <= 0)
            return "0 B";

        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
        return decimalFormat.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static NotificationChannel notificationChannel;
}
