/*
 * Robolectric tests of TutorialUtils.launchNextTutorial, which routes by the "tutorialStage" value
 * in preferences. setUp leaves sign-in, permissions and overlay all satisfied, and gives the
 * battery and vendor screens nothing to show. Each test then stores a stage, breaks one condition
 * at a time, and reads both the screen route() started and the stage saved back. A last test
 * checks the vendor power check under a Turkish default locale.
 */
package app.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;

import app.data.AppPreferences;
import app.util.PermissionUtils;

import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.ui.activities.MainActivity;
import com.galsatro.callerid.ui.activities.tutorial.TutorialCustomPowerManagement;
import com.galsatro.callerid.ui.activities.tutorial.TutorialEnableConnect;
import com.galsatro.callerid.ui.activities.tutorial.TutorialOverlay;
import com.galsatro.callerid.ui.activities.tutorial.TutorialPermissions;
import com.galsatro.callerid.ui.activities.tutorial.TutorialSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.util.Locale;

/** The router's rules: which setup screen a stored stage leads to. */
@RunWith(RobolectricTestRunner.class)
public class TutorialUtilsTest {
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(app);
        // Clears the shared stage store so that a value held from an earlier test is not reused
        // and the stage written to preferences below is the one read.
        TutorialUtils.TutorialStageStore.instance = null;
        TestPhone.signedIn(true);
        shadowOf(app).grantPermissions(PermissionUtils.requiredPermissions);
        shadowOf(app).grantPermissions(PermissionUtils.optionalPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        // No battery exemption screen and no vendor power screen on this phone.
        PermissionUtils.batteryOptimizationCache = null;
        TutorialCustomPowerManagement.vendors = null;
    }

    /** Routes from a screen that is not the home screen; the class of the screen started. */
    private String route() {
        // A plain Activity is not the home screen, so routing starts a screen and finishes the
        // caller. A MainActivity gets false instead, as a later test shows.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue(TutorialUtils.launchNextTutorial(activity));
        assertTrue(activity.isFinishing());
        // Started activities are recorded on the application's shadow, and that is where the
        // started screen is read from.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void stagesThatDoNotApplyAreSkippedAndStoredAsDone() {
        // Stage 2 with overlay permission already granted: the stages that do not apply are saved
        // as done, so the stored stage becomes 5 and the Connect screen opens.
        prefs.preferences.edit().putLong("tutorialStage", 2).commit();
        assertEquals(TutorialEnableConnect.class.getName(), route());
        assertEquals(5, prefs.preferences.getLong("tutorialStage", -1));

        // Stored as done: the overlay stage is not checked again, though it applies now.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(TutorialEnableConnect.class.getName(), route());
    }

    @Test
    public void finishedSetupYieldsToASetupScreenThatStillApplies() {
        // Stage 6 means setup is finished, so routing goes home even though Connect would still
        // apply.
        prefs.preferences.edit().putLong("tutorialStage", 6).commit();
        // Connect still applies, but it is not asked again once setup is done.
        assertTrue(TutorialEnableConnect.shouldShow(app, prefs));
        assertEquals(MainActivity.class.getName(), route());
        // The home screen stays where it is.
        assertFalse(TutorialUtils.launchNextTutorial(Robolectric.buildActivity(MainActivity.class).get()));

        // Each step leaves the earlier broken condition in place. Overlay opens first, then
        // permissions once the call log is denied, then sign-in. So sign-in wins over permissions,
        // and permissions win over overlay.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(TutorialOverlay.class.getName(), route());
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        assertEquals(TutorialPermissions.class.getName(), route());
        TestPhone.signedIn(false);
        assertEquals(TutorialSignIn.class.getName(), route());
        // None of these reroutes changed the stored stage of 6.
        assertEquals(6, prefs.preferences.getLong("tutorialStage", -1));
    }

    @Test
    public void vendorPowerScreenIsFoundUnderATurkishLocale() {
        // The manufacturer is set and its autostart activity is registered, so the vendor power
        // screen has something to open.
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        Locale locale = Locale.getDefault();
        // Under a Turkish locale the letter i changes case differently. The manufacturer match
        // must still succeed, and finally restores the default locale for later tests.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertTrue(TutorialCustomPowerManagement.shouldShow(app, prefs));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
