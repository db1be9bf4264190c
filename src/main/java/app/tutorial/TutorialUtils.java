/*
 * Drives the first-run tutorial as a sequence of stages from 0 up to 6, stored as the long
 * "tutorialStage" in shared preferences, with -1 meaning the tutorial has never started.
 * launchNextTutorial walks from the stored stage, skipping and saving past stages whose screen is
 * not needed, and starts the matching activity in place of the caller; showNextTutorial first
 * marks the current stage done. Once stage 6 is reached, earlier screens can still be shown again
 * while sign-in, permissions or power settings need attention. The rest are argument, state,
 * thread and string helpers that throw standard exceptions on failure.
 */
package app.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.analytics.Analytics;
import app.data.AppPreferences;
import app.util.PermissionUtils;
import app.util.SupportUtils;

import b.f.a.e.h.h.kj;

import com.galsatro.callerid.ui.activities.MainActivity;
import com.galsatro.callerid.ui.activities.tutorial.TutorialBatteryOptimization;
import com.galsatro.callerid.ui.activities.tutorial.TutorialCustomPowerManagement;
import com.galsatro.callerid.ui.activities.tutorial.TutorialEnableConnect;
import com.galsatro.callerid.ui.activities.tutorial.TutorialOverlay;
import com.galsatro.callerid.ui.activities.tutorial.TutorialPermissions;
import com.galsatro.callerid.ui.activities.tutorial.TutorialSignIn;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.CheckForNull;

import org.checkerframework.checker.nullness.qual.EnsuresNonNull;

public class TutorialUtils {
    /**
     * Lazily created single instance; it holds no stage state, so all stage data lives in the
     * preferences passed to each call.
     */
    public static class TutorialStageStore {
        public static TutorialStageStore instance = null;

        public static synchronized TutorialStageStore getInstance() {
            if (instance == null) {
                instance = new TutorialStageStore();
            }
            return instance;
        }

        /**
         * The stored long is cast to int; a missing or negative value is replaced by 0, written
         * back and logged with analytics code 13, so this first call is also what makes isFirstRun
         * return false from then on.
         */
        public int getStage(AppPreferences preferences) {
            int stage = (int) preferences.sharedPreferences.getLong("tutorialStage", -1);
            if (stage < 0) {
                SharedPreferences.Editor editor = preferences.sharedPreferences.edit();
                editor.putLong("tutorialStage", 0);
                editor.apply();
                Analytics.logCode(13, SupportUtils.getDeviceInfo(), null);
                stage = 0;
            }

            return stage;
        }

        /**
         * Stage 6 is the last: below it the stage is raised by one, logged as
         * cc_tutorial_stage_done_ plus the old stage, and saved; at 6 it is returned unchanged.
         * Example: stage 2 logs cc_tutorial_stage_done_2 and returns 3.
         */
        public int advanceStage(AppPreferences preferences) {
            int stage = getStage(preferences);
            if (stage < 6) {
                int newStage = stage + 1;
                String deviceInfo = SupportUtils.getDeviceInfo();
                Analytics analytics = Analytics.provider == null ? null : Analytics.provider.get();
                if (analytics != null) {
                    analytics.logEvent("cc_tutorial_stage_done" + "_" + stage, deviceInfo, null);
                }
                SharedPreferences.Editor editor = preferences.sharedPreferences.edit();
                editor.putLong("tutorialStage", newStage);
                editor.apply();

                stage = newStage;
            }

            return stage;
        }
    }

    /**
     * Reads the stored stage without writing it, so it must be asked before getStage, advanceStage
     * or launchNextTutorial store 0.
     */
    public static boolean isFirstRun(AppPreferences preferences) {
        Objects.requireNonNull(TutorialStageStore.getInstance());
        int stage = (int) preferences.sharedPreferences.getLong("tutorialStage", -1);
        return stage < 0;
    }

    /**
     * Moves stored progress onto a six-stage count once: when tutorialNumStages is not 6 (missing
     * counts as 5), a user whose stage equals that count is moved to 6, and the count is then set
     * to 6 so later calls do nothing. Example: count missing and stage 5 gives stage 6; stage 3
     * stays 3; a stored count of -1 only has the count rewritten.
     */
    public static void completeTutorialStages(AppPreferences preferences) {
        Objects.requireNonNull(TutorialStageStore.getInstance());
        long numStages = (int) preferences.sharedPreferences.getLong("tutorialNumStages", 5);
        if (numStages != 6) {
            if ((numStages != -1) && ((int) preferences.sharedPreferences.getLong("tutorialStage", -1) == numStages)) {
                SharedPreferences.Editor editor = preferences.sharedPreferences.edit();
                editor.putLong("tutorialStage", 6);
                editor.apply();
            }

            SharedPreferences.Editor editor = preferences.sharedPreferences.edit();
            editor.putLong("tutorialNumStages", 6);
            editor.apply();
        }
    }

    /**
     * Counts the current stage as done before choosing the next screen; returns whether a new
     * activity was started.
     */
    public static boolean showNextTutorial(Activity activity) {
        AppPreferences preferences = new AppPreferences(activity);
        TutorialStageStore store = TutorialStageStore.getInstance();
        store.advanceStage(preferences);

        return launchNextTutorial(activity);
    }

    /**
     * Returns false and does nothing when the chosen screen is the calling activity itself;
     * otherwise starts it, finishes the caller and returns true.
     */
    public static boolean launchNextTutorial(Activity activity) {
        AppPreferences preferences = new AppPreferences(activity);
        TutorialStageStore store = TutorialStageStore.getInstance();
        int stage = store.getStage(preferences);

        Class activityClass = null;
        // Each stage either names its screen or, when not needed, is advanced and saved, and the
        // loop retries; it ends because advanceStage climbs to 6 and the default branch always
        // picks MainActivity. Example: stage 2 with the overlay screen not needed moves to 3.
        while (activityClass == null) {
            switch (stage) {
                case 0:
                    if (TutorialSignIn.isSignedOut())
                        activityClass = TutorialSignIn.class;
                    break;
                case 1:
                    activityClass = TutorialPermissions.class;
                    break;
                case 2:
                    if (TutorialOverlay.shouldShow(activity))
                        activityClass = TutorialOverlay.class;
                    break;
                case 3:
                    if (TutorialBatteryOptimization.shouldShow(activity, preferences))
                        activityClass = TutorialBatteryOptimization.class;
                    break;
                case 4:
                    if (TutorialCustomPowerManagement.shouldShow(activity, preferences))
                        activityClass = TutorialCustomPowerManagement.class;
                    break;
                case 5:
                    if (TutorialEnableConnect.shouldShow(activity, preferences))
                        activityClass = TutorialEnableConnect.class;
                    break;
                default:
                    activityClass = MainActivity.class;
                    break;
            }

            if (activityClass == null)
                stage = store.advanceStage(preferences);
        }

        // Reaching the main screen does not skip prerequisites: sign-in, the permission check
        // returning 2, overlay, battery optimization and custom power management are rechecked in
        // that order, and the first that applies is shown without changing the stored stage.
        if (activityClass == MainActivity.class) {
            if (TutorialSignIn.isSignedOut())
                activityClass = TutorialSignIn.class;
            else {
                if (PermissionUtils.getMissingPermissions(activity, null) == 2)
                    activityClass = TutorialPermissions.class;
                else if (TutorialOverlay.shouldShow(activity))
                    activityClass = TutorialOverlay.class;
                else if (TutorialBatteryOptimization.shouldShow(activity, preferences))
                    activityClass = TutorialBatteryOptimization.class;
                else if (TutorialCustomPowerManagement.shouldShow(activity, preferences))
                    activityClass = TutorialCustomPowerManagement.class;
            }
        }

        if (activityClass.equals(activity.getClass()))
            return false;

        Intent intent = new Intent(activity, activityClass);
        // Leaving the overlay screen starts the next activity in a new task with the old task
        // cleared.
        if (activity instanceof TutorialOverlay)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);

        activity.finish();

        return true;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Compares the current thread's looper with the handler's; a thread with no looper reports
     * "null current looper" in the message.
     */
    public static void checkCalledOn(Handler h) {
        Looper current = Looper.myLooper();
        if (current != h.getLooper()) {
            String currentName = current != null ? current.getThread().getName() : "null current looper";
            throw new IllegalStateException(
                    "Must be called on " + h.getLooper().getThread().getName() + " thread, but got " + currentName + ".");
        }
    }

    /**
     * Throws when the current thread's looper is not the main looper, including on threads without
     * a looper.
     */
    public static void checkMainThread(String errorMessage) {
        boolean isOnMain = Looper.getMainLooper() == Looper.myLooper();
        if (!isOnMain)
            throw new IllegalStateException(errorMessage);
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either throws; otherwise the same
     * string is returned.
     */
    @EnsuresNonNull("#1")
    public static String checkNotEmpty(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return string;
    }

    @EnsuresNonNull("#1")
    public static String checkNotEmpty(String string, Object errorMessage) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return string;
    }

    public static void checkNotMainThread(String errorMessage) {
        boolean isOnMain = Looper.getMainLooper() == Looper.myLooper();
        if (isOnMain)
            throw new IllegalStateException(errorMessage);
    }

    @EnsuresNonNull("#1")
    public static <T extends Object> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    /**
     * A null errorMessage gives the exception message "null" through String.valueOf.
     */
    @EnsuresNonNull("#1")
    public static <T extends Object> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Substitutes the arguments in order for each "%s" in the template, after turning each into a
     * string in place, which overwrites the caller's array. Unused placeholders stay as literal
     * "%s", and surplus arguments are appended in square brackets. Example: "a=%s b=%s" with [1]
     * gives "a=1 b=%s"; "x=%s" with [1, 2, 3] gives "x=1 [2, 3]".
     */
    public static String lenientFormat(
            @CheckForNull String template, @CheckForNull Object... args) {
        for (int i = 0; i < args.length; i++) {
            args[i] = lenientToString(args[i]);
        }

        // The buffer starts at the template length plus 16 characters per argument and grows if
        // the result is longer.
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int templateStart = 0;
        int i = 0;
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        builder.append(template, templateStart, template.length());

        // if we run out of placeholders, append the extra args in square braces
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }

        return builder.toString();
    }

    /**
     * Never throws from toString: null becomes "null", and a throwing toString is logged as a
     * warning and replaced by text naming the object's class, identity hash and exception class.
     */
    private static String lenientToString(@CheckForNull Object o) {
        if (o == null) {
            return "null";
        } else {
            try {
                return o.toString();
            } catch (Exception e) {
                // Default toString() behavior - see Object.toString()
                String objectToString =
                        o.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(o));
                Logger.getLogger("com.google.common.base.Strings")
                        .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                                "Exception during lenientFormat for " + objectToString, e);
                return "<" + objectToString + " threw " + e.getClass().getName() + ">";
            }
        }
    }

    /**
     * True for null or a zero-length string; whitespace counts as non-empty.
     */
    public static boolean isNullOrEmpty(@CheckForNull String value) {
        int ignored = kj.a;
        return value == null || value.isEmpty();
    }
}
