/*
 * Robolectric tests of the caller context menu fragment, which is found under the tag "CCM". The
 * menu is opened either from the caller details screen's toolbar "more" item or from a call log
 * row's more button. The tests click items and check block state, dialogs, started intents, the
 * clipboard and which items are visible. setUp starts a local CallerServer, sets a US SIM country
 * and grants the required and optional permissions, and tearDown stops the server.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.ui.activities.CallerInfoActivity;
import com.galsatro.callerid.ui.activities.MainActivity;
import com.galsatro.callerid.ui.activities.NumberFeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.PermissionUtils;
import server.CallerServer;

@RunWith(RobolectricTestRunner.class)
public class CallerContextMenuFragmentTest {
    private static final String NUMBER = "+12015550123";
    private Application app;
    private CallerServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestPhone.startServer();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        shadowOf(app).grantPermissions(PermissionUtils.requiredPermissions);
        shadowOf(app).grantPermissions(PermissionUtils.optionalPermissions);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the queued main looper tasks so that fragment transactions, dialogs and posted work
     * finish before anything is asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu as the caller details screen opens it from its toolbar's "more". */
    private View detailsMenu(String number) {
        // The number is passed as the "number" extra, and setup() drives the activity through to
        // resume.
        CallerInfoActivity activity = Robolectric.buildActivity(CallerInfoActivity.class,
                new Intent(app, CallerInfoActivity.class).putExtra("number", number)).setup().get();
        idle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.more));
        return shownMenu(activity);
    }

    private static View shownMenu(FragmentActivity activity) {
        idle();
        return ((CallerContextMenuFragment) activity.getSupportFragmentManager().findFragmentByTag("CCM")).getView();
    }

    private static boolean shown(View menu, int id) {
        return menu.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns whichever dialog was shown last. For an item that opens no dialog, this can be an
     * older dialog or null, and callers ignore it then.
     */
    private static Dialog click(View view) {
        view.performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog click(View menu, int id) {
        return click(menu.findViewById(id));
    }

    /**
     * The positive button is a View, so click(yes(dialog)) presses it through the View overload
     * and idles afterwards.
     */
    private static View yes(Dialog dialog) {
        return ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void blockBlocksThenYesOpensReportForm() {
        View menu = detailsMenu(NUMBER);
        assertFalse(shown(menu, R.id.caller_action_unblock));
        // Block acts at once, before any confirmation. The dialog that follows only asks about
        // reporting the number as spam.
        Dialog ask = click(menu, R.id.caller_action_block);
        assertTrue(App.getBlockedNumberManager(app).isBlocked(NUMBER));
        assertEquals(app.getString(R.string.confirm_block_report_spam), message(ask));
        click(yes(ask));
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(NumberFeedbackActivity.class.getName(), report.getComponent().getClassName());
        // Yes opens the feedback form with the number in the "normalizedNumber" extra.
        assertEquals(NUMBER, report.getStringExtra("normalizedNumber"));
    }

    @Test
    public void unblockFromCallLogRowRemovesNumber() throws Exception {
        // The number is blocked before the home screen is built, so its call log row offers
        // unblock rather than block.
        App.getBlockedNumberManager(app).addBlockedNumber(NUMBER);
        // Adds an incoming call from one minute ago, lasting 30 seconds.
        TestPhone.addCall(TestPhone.pastSetup(), NUMBER, System.currentTimeMillis() - 60_000, android.provider.CallLog.Calls.INCOMING_TYPE, 30);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.list);
        View more = null;
        // The call log row loads asynchronously, so this polls for up to 10 seconds with 50 ms
        // sleeps. Under Robolectric the RecyclerView only creates its row views after an explicit
        // measure and layout, here 360 by 640, and only then can more_options be found.
        for (long end = System.currentTimeMillis() + 10_000; more == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 360, 640);
            more = list.findViewById(R.id.more_options);
        }
        more.performClick();
        View menu = shownMenu(main);
        // Opened from a call log row, the menu offers search, and it hides block because the
        // number is already blocked.
        assertTrue(shown(menu, R.id.caller_action_search));
        assertFalse(shown(menu, R.id.caller_action_block));
        click(menu, R.id.caller_action_unblock);
        assertFalse(App.getBlockedNumberManager(app).isBlocked(NUMBER));
    }

    @Test
    public void copyPutsNumberOnClipboard() {
        click(detailsMenu(NUMBER), R.id.caller_action_copy);
        String number = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The clipboard text may be formatted, so it is stripped to + and digits before comparing.
        // The toast must contain the text exactly as copied.
        assertEquals(NUMBER, number.replaceAll("[^+0-9]", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(number));
    }

    @Test
    public void callAsksThenCalls() {
        // The call item asks first, so no activity is started until yes is pressed.
        Dialog confirm = click(detailsMenu(NUMBER), R.id.caller_action_call_contact);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        click(yes(confirm));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent's data has the number as its scheme-specific part.
        assertEquals(NUMBER, call.getData().getSchemeSpecificPart());
    }

    @Test
    public void itemsHiddenAsTheCallerAllows() {
        View menu = detailsMenu(NUMBER);
        // For a valid number that is not a contact, these five items show on the details screen.
        for (int id : new int[]{R.id.caller_action_call_contact, R.id.caller_action_send_message, R.id.caller_action_report,
                R.id.caller_action_block, R.id.caller_action_copy})
            assertTrue(shown(menu, id));
        // These items stay hidden for that same number.
        for (int id : new int[]{R.id.caller_action_search, R.id.caller_action_unblock, R.id.caller_action_info,
                R.id.caller_action_create_contact, R.id.caller_action_open_contact})
            assertFalse(shown(menu, id));
        // A number that is not a valid one can be called and copied, but not reported or blocked.
        menu = detailsMenu("1234");
        assertTrue(shown(menu, R.id.caller_action_copy));
        assertFalse(shown(menu, R.id.caller_action_report));
        assertFalse(shown(menu, R.id.caller_action_block));
        // A contact's menu opens the contact instead of creating one.
        TestPhone.addContact(TestPhone.contacts(), "Ann", "+12015550177", "ann");
        menu = detailsMenu("+12015550177");
        assertTrue(shown(menu, R.id.caller_action_open_contact));
        assertFalse(shown(menu, R.id.caller_action_create_contact));
    }
}
