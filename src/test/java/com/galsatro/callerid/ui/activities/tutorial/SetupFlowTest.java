/*
 * Walks the app's first-run tutorial from start to end in Robolectric, playing both the user and
 * the system. settle catches every activity the app starts. Activities in the app's own package
 * are built, set up and kept in screens; everything else, such as permission requests and settings
 * pages, is recorded in systemScreens for the test to inspect and answer. top returns the newest
 * unfinished screen, and tap, back and answerPermissions act on it and then settle again. relaunch
 * destroys every screen and drops the in-memory stage store, so the next launch starts as a new
 * process would.
 */
package com.galsatro.callerid.ui.activities.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkManager;

import app.data.AppPreferences;
import app.tutorial.TutorialUtils;
import app.util.PermissionUtils;

import com.galsatro.callerid.R;
import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.CallerServer;

/** A fresh install walked through setup, the phone's side played as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {
    private Application app;
    private AppPreferences prefs;
    private CallerServer server;
    /**
     * Activities of this package in start order; finished ones stay in the list, so top searches
     * from the end for the newest unfinished one.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Intents with no component or aimed at another package, newest last; the tests read the
     * newest to check which system screen was asked for.
     */
    private final List<ShadowActivity.IntentForResult> systemScreens = new ArrayList<>();

    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestPhone.startServer();
        TestPhone.createProviders(app);
        TestPhone.callLog();
        TestPhone.signedIn(false);
        // Clears static state left by earlier tests, so the stage, the battery state and the
        // vendor list are worked out again for this install.
        TutorialUtils.TutorialStageStore.instance = null;
        PermissionUtils.batteryOptimizationCache = null;
        TutorialCustomPowerManagement.vendors = null;
        // The overlay permission starts refused; the tests grant it later by flipping this flag.
        ShadowSettings.setCanDrawOverlays(false);
        // The vendor screen's button shimmers for ever: frames run only as the clock moves (settle).
        ShadowChoreographer.setPaused(true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        prefs = new AppPreferences(app);
        prefs.preferences.edit().putLong("lastOfflineDatabaseCheckTime", System.currentTimeMillis()).commit();
        TestPhone.tutorialVideo(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // Removes the callerid.server system property so it does not carry over into other tests.
        System.clearProperty("callerid.server");
    }

    @Test
    public void freshInstallWalksFromSignInToHome() throws Exception {
        // This phone offers the battery exemption screen and a vendor's autostart screen.
        ComponentName battery = new ComponentName("com.android.settings", "com.android.settings.RequestIgnoreBatteryOptimizations");
        // The filter matches the exemption action with a package URI, so an intent of that shape
        // resolves to the registered battery screen; the manufacturer and the security center
        // activity make the vendor autostart step appear.
        IntentFilter filter = new IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(battery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(battery, filter);
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));

        launch();
        assertTrue(top() instanceof TutorialSignIn);
        tap(R.id.action_button);
        // Setup left the user signed out, which is why the sign-in step was shown; tapping it
        // signs the user in.
        assertFalse(TutorialSignIn.isSignedOut());

        assertTrue(top() instanceof TutorialPermissions);
        tap(R.id.action_button);
        // answerPermissions grants each requested permission that the manifest declares, which
        // moves the tutorial past this step.
        answerPermissions(true);

        assertTrue(top() instanceof TutorialOverlay);
        tap(R.id.action_button);
        // The overlay settings page is a system screen, so it is only recorded; setting the flag
        // afterwards stands for the user switching it on there.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, lastSystemScreen().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The user is still in the settings screen: the poller moves the app on.
        waitFor(() -> top() instanceof TutorialBatteryOptimization);

        tap(R.id.action_button);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, lastSystemScreen().getAction());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // back resumes the tutorial screen as if the user returned from settings; there it sees
        // the exemption and moves on.
        back();

        assertTrue(top() instanceof TutorialCustomPowerManagement);
        // The title shows that the vendor-specific screen was picked from the manufacturer.
        assertEquals(app.getString(R.string.tutorial_cpm_xiaomi_0), ((TextView) top().findViewById(R.id.title)).getText().toString());
        tap(R.id.action_button);
        assertEquals("com.miui.securitycenter", lastSystemScreen().getComponent().getPackageName());
        back();

        assertTrue(top() instanceof TutorialEnableConnect);
        tap(R.id.action_button);
        assertTrue(top() instanceof MainActivity);
        // The last step stores stage 6 and sets the enabled flag; the tagged work appears
        // asynchronously, so waitFor polls WorkManager for it.
        assertEquals(6, prefs.preferences.getLong("tutorialStage", -1));
        assertTrue(prefs.preferences.getBoolean("nizeConnectEnabled", false));
        waitFor(() -> {
            try {
                return !WorkManager.getInstance(app).getWorkInfosByTag("NizeConnect").get().isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void relaunchMidSetupReturnsToTheSameStep() throws Exception {
        launch();
        // The step survives each relaunch even though the stage store was dropped, so the stage is
        // kept beyond memory.
        relaunch();
        assertTrue(top() instanceof TutorialSignIn);
        tap(R.id.action_button);
        assertTrue(top() instanceof TutorialPermissions);
        relaunch();
        assertTrue(top() instanceof TutorialPermissions);
        // Granted outside the app (system settings): the permissions screen moves on by itself.
        shadowOf(app).grantPermissions(PermissionUtils.requiredPermissions);
        shadowOf(app).grantPermissions(PermissionUtils.optionalPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        relaunch();
        assertTrue(top() instanceof TutorialEnableConnect);
        relaunch();
        assertTrue(top() instanceof TutorialEnableConnect);
        // Skipping the connect step reaches home without writing the enabled flag, and home is
        // kept across the last relaunch.
        tap(R.id.ignore_button);
        assertTrue(top() instanceof MainActivity);
        assertFalse(prefs.preferences.contains("nizeConnectEnabled"));
        relaunch();
        assertTrue(top() instanceof MainActivity);
    }

    @Test
    public void refusedPermissionShowsRationaleThatAsksAgain() throws Exception {
        // Already signed in, so the launch opens at the permissions step.
        TestPhone.signedIn(true);
        launch();
        assertTrue(top() instanceof TutorialPermissions);
        // With a rationale due for phone state, the refusal leads to a rationale dialog that
        // cannot be cancelled, not to a settings redirect.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        tap(R.id.action_button);
        answerPermissions(false);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.enable_permissions_rationale_required), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // By the time settle returns the permissions have been asked for again, so the
        // answerPermissions below answers that new request.
        settle();

        // Asked again; refused for good this time, the button sends the user to the app's settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        answerPermissions(false);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastSystemScreen().getAction());
        shadowOf(app).grantPermissions(PermissionUtils.requiredPermissions);
        shadowOf(app).grantPermissions(PermissionUtils.optionalPermissions);
        // Coming back with everything granted moves past permissions to the overlay step.
        back();
        assertTrue(top() instanceof TutorialOverlay);
    }

    /** The launcher starts the app. */
    private void launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent is wrapped with request code -1, so open never sends a result back
        // for it.
        open(new ShadowActivity.IntentForResult(launcher, -1, null));
        settle();
    }

    /** The app's process ends and the launcher starts it again. */
    private void relaunch() throws Exception {
        // Takes every screen still alive down in start order, as a process death would; screens
        // already destroyed are skipped so none is destroyed twice.
        for (ActivityController<? extends Activity> screen : screens)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        screens.clear();
        TutorialUtils.TutorialStageStore.instance = null;
        launch();
    }

    private Activity top() {
        // Searches newest first and returns null when every screen is finishing, which makes tap
        // fail if no screen is left.
        for (int i = screens.size() - 1; i >= 0; i--)
            if (!screens.get(i).get().isFinishing())
                return screens.get(i).get();
        return null;
    }

    private void tap(int id) throws Exception {
        top().findViewById(id).performClick();
        settle();
    }

    private Intent lastSystemScreen() {
        // Throws an index error if nothing has left the app yet.
        return systemScreens.get(systemScreens.size() - 1).intent;
    }

    /** The user comes back from a system screen. */
    private void back() throws Exception {
        // Only the top screen goes through pause, stop, restart, start and resume, the callbacks a
        // real return from another app delivers, so its resume-time checks run again.
        for (ActivityController<? extends Activity> screen : screens)
            if (screen.get() == top())
                screen.pause().stop().restart().start().resume();
        settle();
    }

    /** The system's permission dialog: the user allows (or refuses) each permission the manifest declares. */
    private void answerPermissions(boolean allow) throws Exception {
        ShadowActivity.IntentForResult request = systemScreens.get(systemScreens.size() - 1);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        // The permission request must be the newest outgoing intent, sent with request code 10.
        assertEquals(10, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        List<String> declared = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        int[] results = new int[names.length];
        // Result entries start at 0, which is PERMISSION_GRANTED, so only refused or undeclared
        // names are written; granted names are also granted on the app so later checks agree. For
        // example, allowing names [A, B] where only A is declared gives [GRANTED, DENIED].
        for (int i = 0; i < names.length; i++) {
            if (allow && declared.contains(names[i]))
                shadowOf(app).grantPermissions(names[i]);
            else
                results[i] = PackageManager.PERMISSION_DENIED;
        }
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The result goes back to the top screen through the activity result path, as the
        // platform's permission dialog would send it.
        shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
    }

    /** Runs the main looper, opening what the app starts and ending what it finishes, until nothing more happens. */
    private void settle() throws Exception {
        ShadowActivity.IntentForResult next;
        do {
            // Each pass moves the main looper clock on by 20 ms, which also lets the paused
            // choreographer draw frames, and then takes at most one started activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null)
                open(next);
            // Finishing screens are taken through pause, stop and destroy here, since nothing else
            // would end them.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens))
                if (screen.get().isFinishing() && !screen.get().isDestroyed())
                    screen.pause().stop().destroy();
        } while (next != null);
    }

    private void open(ShadowActivity.IntentForResult started) throws Exception {
        ComponentName component = started.intent.getComponent();
        // A null component means an implicit intent and another package means it leaves the app;
        // both count as system screens.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            systemScreens.add(started);
            return;
        }
        // The caller is read before the new screen is added, because afterwards top would return
        // the new screen.
        Activity caller = top();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), started.intent);
        screens.add(screen);
        screen.setup();
        // A screen that finishes during its own setup hands its result to the caller at once; a
        // negative request code marks a plain start with no result wanted.
        if (started.requestCode >= 0 && screen.get().isFinishing())
            shadowOf(caller).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Waits up to ten seconds of real time, settling every 20 ms, and fails with "timed out"
        // if the condition still does not hold.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            settle();
        }
    }
}
