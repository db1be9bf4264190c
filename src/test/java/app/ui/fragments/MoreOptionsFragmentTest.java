/*
 * Robolectric tests of MoreOptionsFragment, reached by picking More options in the home screen's
 * bottom bar. The panel shows the signed-in user's name and the build. Sign-out, once confirmed,
 * clears both the in-memory and the stored caller caches, signs out of FirebaseAuth and returns to
 * sign-in. Contact us starts a chooser for a mail whose attachment is a system info file shared
 * through FileProvider.
 */
package app.ui.fragments;

import static com.galsatro.callerid.ui.activities.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.callerid.lookup.CachedCallerData;
import app.callerid.lookup.CallerInfoCache;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.ui.activities.MainActivity;
import com.galsatro.callerid.ui.activities.MainActivityTest;
import com.galsatro.callerid.ui.activities.tutorial.TutorialSignIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MoreOptionsFragmentTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        // Puts the phone past setup before each test builds the home screen.
        TestPhone.pastSetup();
        app = RuntimeEnvironment.getApplication();
    }

    /** The home screen with More options picked in the bottom bar. */
    public static MainActivity moreOptions() {
        MainActivity home = MainActivityTest.home();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.mi_view_more);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home) instanceof MoreOptionsFragment);
        return home;
    }

    @Test
    public void showsTheUserAndTheBuild() {
        MainActivity home = moreOptions();
        MoreOptionsFragment more = (MoreOptionsFragment) shown(home);
        // The title is the current FirebaseAuth user's display name, and the version label reads
        // "Build 1.0".
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getDisplayName(), more.titleView.getText().toString());
        assertEquals("Build 1.0", ((TextView) home.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void signOutAfterConfirmClearsCachesAndReturnsToSignIn() {
        MainActivity home = moreOptions();
        CallerInfoCache cache = App.getCallerInfoCache(app);
        // One lookup fills resultsByNumber, and one CachedCallerData row is written to storage, so
        // both caches hold data before sign-out.
        cache.getCallerInfo("+12015550123", false);
        cache.offlineCache.sessionManager.cacheCallerData(new CachedCallerData("+12015550123", 1, null, null, null));

        // Sign-out asks first. The positive button confirms it, and idling lets the work posted on
        // the main looper run.
        home.findViewById(R.id.signout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After confirming there is no Firebase user, both caches are empty, the sign-in screen
        // has started and the home screen is finishing.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(cache.resultsByNumber.isEmpty());
        assertEquals(0, cache.offlineCache.sessionManager.remoteCallerInfoDao.count());
        assertEquals(TutorialSignIn.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void contactUsMailsTheSystemInfoThroughTheFileProvider() throws Exception {
        // FileProvider keeps its roots in a static; an earlier test's files folder is gone
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so it is made accessible. Clearing the map makes FileProvider resolve
        // its roots again against this test's application.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        MainActivity home = moreOptions();
        home.findViewById(R.id.contact_us).performClick();
        // Contact us starts an ACTION_CHOOSER that wraps an ACTION_SEND mail. The attachment's URI
        // uses the provider authority and the path /files/system_info.txt.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galsatro.callerid.provider", attached.getAuthority());
        assertEquals("/files/system_info.txt", attached.getPath());
        // The file under getFilesDir is read back as UTF-8 and must hold the version line.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "system_info.txt").toPath()),
                StandardCharsets.UTF_8).contains("Nize version: 1.0"));
    }
}
