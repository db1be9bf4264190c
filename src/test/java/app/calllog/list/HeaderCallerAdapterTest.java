package app.calllog.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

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

import java.time.Duration;
import java.util.List;

import app.util.PermissionUtils;
import server.CallerServer;

@RunWith(RobolectricTestRunner.class)
public class HeaderCallerAdapterTest {
    private static final long DAY = 86_400_000L;
    private Application app;
    private CallerServer server;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestPhone.startServer();
        TestPhone.pastSetup();
        // The phone offers the battery exemption request, so the battery banner is in the list.
        ResolveInfo request = new ResolveInfo();
        request.activityInfo = new ActivityInfo();
        request.activityInfo.packageName = "android";
        request.activityInfo.name = "RequestIgnoreBatteryOptimizations";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + app.getPackageName())), request);
        PermissionUtils.batteryOptimizationCache = null;
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ignoreBatteryOptimization", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call log's header as the home screen shows it, after the list is resumed again. */
    private HeaderCallerAdapter header() {
        if (home == null)
            home = Robolectric.buildActivity(MainActivity.class).setup();
        else
            home.pause().resume();
        idle();
        return (HeaderCallerAdapter) ((RecyclerView) home.get().findViewById(R.id.list)).getAdapter();
    }

    private HeaderCallerAdapter dueOnly(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String banner : new String[]{"appRaterNextShowTime", "nizeConnectNextShowTime", "borRNextShowTime"})
            editor.putLong(banner, banner.equals(key) ? System.currentTimeMillis() - 1000 : System.currentTimeMillis() + DAY);
        editor.commit();
        return header();
    }

    private static void click(HeaderCallerAdapter header, int id) {
        header.headerContainer.findViewById(id).performClick();
        idle();
    }

    @Test
    public void eachBannerShowsWhenDueAndCloseSnoozesIt() {
        assertEquals(0, header().headerCount());
        String[] keys = {"appRaterNextShowTime", "nizeConnectNextShowTime", "borRNextShowTime"};
        int[] marks = {R.id.rating_rb, R.id.yes_btn, R.id.ok_btn};
        long[] snoozes = {4 * DAY, 2 * DAY, DAY / 4};
        for (int i = 0; i < keys.length; i++) {
            HeaderCallerAdapter header = dueOnly(keys[i]);
            assertEquals(keys[i], 1, header.headerCount());
            assertNotNull(keys[i], header.headerContainer.findViewById(marks[i]));
            long before = System.currentTimeMillis();
            click(header, R.id.close_btn);
            assertEquals(keys[i], 0, header.headerCount());
            assertTrue(keys[i], prefs.getLong(keys[i], 0) >= before + snoozes[i]);
            assertEquals(keys[i], 0, header().headerCount());
        }
    }

    private static void rate(HeaderCallerAdapter header, float stars) {
        RatingBar bar = header.headerContainer.findViewById(R.id.rating_rb);
        bar.setRating(stars);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static boolean shown(HeaderCallerAdapter header, int id) {
        return header.headerContainer.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void lowRatingOffersFeedbackHighRatingTheStore() {
        HeaderCallerAdapter header = dueOnly("appRaterNextShowTime");
        rate(header, 2);
        assertTrue(shown(header, R.id.low_rating_layout));
        assertFalse(shown(header, R.id.high_rating_layout));
        assertTrue(prefs.getBoolean("appRaterFinalized", false));
        click(header, R.id.contact_us_btn);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(0, header.headerCount());

        prefs.edit().putBoolean("appRaterFinalized", false).commit();
        header = dueOnly("appRaterNextShowTime");
        rate(header, 5);
        assertTrue(shown(header, R.id.high_rating_layout));
        assertFalse(prefs.getBoolean("appRaterFinalized", false));
        click(header, R.id.leave_review_btn);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("appRaterFinalized", false));
        assertEquals(0, header.headerCount());
        assertEquals(0, dueOnly("appRaterNextShowTime").headerCount());
    }

    @Test
    public void connectYesEnablesAndSchedulesSync() throws Exception {
        HeaderCallerAdapter header = dueOnly("nizeConnectNextShowTime");
        click(header, R.id.yes_btn);
        assertTrue(prefs.getBoolean("nizeConnectEnabled", false));
        assertEquals(0, header.headerCount());
        List<WorkInfo> work = null;
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("NizeConnect").get();
            if (!work.isEmpty())
                break;
        }
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(0, dueOnly("nizeConnectNextShowTime").headerCount());
    }

    @Test
    public void batteryOkOpensRequestAndGrantHidesIt() {
        HeaderCallerAdapter header = dueOnly("borRNextShowTime");
        click(header, R.id.ok_btn);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals(1, header().headerCount());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(0, header().headerCount());
    }
}
