/*
 * Robolectric tests that open the settings screen the way a user does (home activity, the more
 * tab, the settings entry) and then click its preferences. They check three things: the theme
 * switch recreates the activity with the other theme, the download button's status summary, and
 * the scheduling and cancelling of connect work in WorkManager. setUp leaves each test with a
 * fresh WorkManager and a signed-in user past setup, and starts the local server, which tearDown
 * stops. settings() must run before anything reads controller.
 */
package app.ui.fragments;

import static com.galsatro.callerid.TestPhone.waitFor;
import static com.galsatro.callerid.ui.activities.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.galsatro.callerid.R;
import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.connect.NizeConnectPictureWork;
import com.galsatro.callerid.connect.NizeConnectWork;
import com.galsatro.callerid.connect.NizeDisconnectWork;
import com.galsatro.callerid.data.offline.OfflineDatabase;
import com.galsatro.callerid.ui.activities.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.CallerServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    Application app;
    CallerServer server;
    /**
     * Set by settings(). After a recreate, get() returns the new activity instance, so tests read
     * the current activity through this controller rather than keeping one.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Builds the manifest providers first, which resets WorkManager's statics left over from
        // an earlier test. It also grants every permission and stores a finished tutorial stage,
        // as finishing setup leaves the phone.
        TestPhone.pastSetup();
        app = RuntimeEnvironment.getApplication();
        // Starts on a free port and stores its base URL in a system property, which is how the app
        // finds it.
        server = TestPhone.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Home screen, More options, Settings. */
    SettingsFragment settings() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the navigation is touched.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // The main looper is paused under Robolectric, so posted work such as fragment
        // transactions only runs when idle() is called after each step.
        idle();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.mi_view_more);
        idle();
        home.findViewById(R.id.settings).performClick();
        idle();
        // shown gives the fragment the activity currently displays; the cast fails the test if the
        // click opened something else.
        return (SettingsFragment) shown(home);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(SettingsFragment settings, String key) {
        // findPreference returns null for an unknown key, so a mistyped key ends in a
        // NullPointerException rather than a silent pass.
        settings.findPreference(key).performClick();
        idle();
    }

    @Test
    public void darkThemeSwitchRecreatesWithTheOtherTheme() {
        SettingsFragment settings = settings();
        MainActivity light = controller.get();
        // The activity starts with the light theme before the switch is touched.
        assertEquals(R.style.AppThemeLight_Activity, (int) ReflectionHelpers.callInstanceMethod(light, "getThemeResId"));
        click(settings, "appThemeIsDark");
        // idleFor also advances the looper clock by 100 ms, so work posted with a delay up to that
        // point runs as well as work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MainActivity dark = controller.get();
        // A new instance is the proof that the activity was recreated rather than merely restyled.
        assertTrue(dark != light);
        assertEquals(R.style.AppThemeDark_Activity, (int) ReflectionHelpers.callInstanceMethod(dark, "getThemeResId"));
        // After the recreate the settings screen is restored, not the home screen.
        assertTrue(shown(dark) instanceof SettingsFragment);
    }

    @Test
    public void downloadButtonEnqueuesTheDownloadAndShowsItsStatus() throws Exception {
        // Without any report the server has no regional database to offer, so this report is what
        // gives the download something to fetch.
        TestPhone.report(server, "another-user", "+12015550123", "Acme Loans", "Offers loans every day", 8);
        SettingsFragment settings = settings();
        Preference stats = settings.findPreference("offlineDatabaseStats");
        // Before any download nothing is stored, so the summary reads unknown. waitFor idles the
        // main looper until this holds, failing after 20 s.
        waitFor(() -> app.getString(R.string.pref_summary_offlineDatabaseStats_unknown).equals(stats.getSummary()));
        click(settings, "downloadOfflineDatabase");
        // Formatting with an empty argument gives the text before the description, which the full
        // summary then appends. This assumes the placeholder ends the string.
        String installed = app.getString(R.string.pref_summary_offlineDatabaseStats_present, "");
        waitFor(() -> String.valueOf(stats.getSummary()).startsWith(installed));
        // The download stores its info as JSON under offlineDB in the default preferences; the
        // expected summary is rebuilt from that JSON.
        JSONObject stored = new JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString("offlineDB", ""));
        assertEquals(installed + new OfflineDatabase.RegionalDbInfo(stored).getDescription(), stats.getSummary());

        // Offline: the failure stays shown after its work is pruned
        server.stop();
        click(settings, "downloadOfflineDatabase");
        String failed = app.getString(R.string.pref_summary_offlineDatabaseStats_failed, "");
        waitFor(() -> String.valueOf(stats.getSummary()).startsWith(failed));
        // Waits until the unique work has no WorkInfo left, then checks that the failure text
        // still stands, so the summary does not depend on the WorkInfo still existing.
        waitFor(() -> work("NizeDownloadOfflineDatabase", true).isEmpty());
        assertTrue(String.valueOf(stats.getSummary()).startsWith(failed));
    }

    @Test
    public void connectSwitchSchedulesTheDailyJobsAndCancelsThem() throws Exception {
        SettingsFragment settings = settings();
        // The names are in sorted order because workers() sorts its result.
        List<String> daily = Arrays.asList(NizeConnectPictureWork.class.getName(), NizeConnectWork.class.getName());
        click(settings, "nizeConnectEnabled");
        waitFor(() -> workers("NizeConnect", false).equals(daily));

        click(settings, "nizeConnectEnabled");
        // Turning the switch off cancels the tagged daily work and enqueues unique work named
        // NizeConnect. It is recognised by its worker class name, which WorkManager adds as a tag
        // to every request.
        waitFor(() -> workers("NizeConnect", false).isEmpty()
                && work("NizeConnect", true).stream().anyMatch(w -> w.getTags().contains(NizeDisconnectWork.class.getName())));

        // A third toggle checks that scheduling works again after a cancel and that the stored
        // preference ends up true.
        click(settings, "nizeConnectEnabled");
        waitFor(() -> workers("NizeConnect", false).equals(daily));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("nizeConnectEnabled", false));
    }

    /** The work tagged (or uniquely named) name. */
    List<WorkInfo> work(String name, boolean unique) {
        WorkManager manager = WorkManager.getInstance(app);
        try {
            // Both queries return a future and get blocks until WorkManager answers. Checked
            // exceptions are wrapped so the method can run inside waitFor's BooleanSupplier
            // lambdas.
            return (unique ? manager.getWorkInfosForUniqueWork(name) : manager.getWorkInfosByTag(name)).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The worker classes of the unfinished work tagged (or uniquely named) name. */
    List<String> workers(String name, boolean unique) {
        List<String> workers = new ArrayList<>();
        // Finished work (succeeded, failed or cancelled) is skipped. Of the tags, only those
        // containing a dot are kept, which are the class names WorkManager adds; a running
        // NizeConnectWork tagged NizeConnect therefore yields just its class name.
        for (WorkInfo info : work(name, unique))
            for (String tag : info.getTags())
                if (!info.getState().isFinished() && tag.contains("."))
                    workers.add(tag);
        // Sorting makes the result comparable to a fixed list, whatever order the query returned.
        Collections.sort(workers);
        return workers;
    }
}
