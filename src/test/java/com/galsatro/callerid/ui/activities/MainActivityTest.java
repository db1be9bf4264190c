/*
 * Tests the home screen's three tabs (call log, search and blocked list) against a fake call log
 * and contacts from TestPhone, with a local server only for search. home() builds and sets up a
 * fresh MainActivity, shown() returns the fragment in the container, and rows() forces a layout of
 * that fragment's RecyclerView so the cells can be inspected. The tab chosen last is stored in
 * preferences as lastSelectedFragment, which tests write directly, 1 for search and 2 for blocked,
 * to open a tab without clicking. tearDown stops the server if one was started and clears the
 * callerid.server property.
 */
package com.galsatro.callerid.ui.activities;

import static com.galsatro.callerid.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calllog.list.CallGroup;
import app.calllog.list.CallerAdapter;
import app.calllog.list.SearchResultsAdapter;
import app.data.AppPreferences;
import app.ui.fragments.BlacklistFragment;
import app.ui.fragments.CallLogFragment;
import app.ui.fragments.SearchFragment;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.ui.components.CallerCell;
import com.galsatro.callerid.ui.components.DateHeaderCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import server.CallerServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    TestPhone.Rows callLog;
    CallerServer server;

    /** Noon, the given number of days ago. */
    public static long noon(int daysAgo) {
        // Only the hour is set, so minutes and seconds stay those of now. Calls placed a minute or
        // two before noon(1) still fall on the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return calendar.getTimeInMillis();
    }

    public static MainActivity home() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The list's rows as laid out on screen. */
    public static List<View> rows(MainActivity activity) {
        RecyclerView list = shown(activity).getView().findViewById(R.id.list);
        // A RecyclerView creates its children only through measure and layout. 480 by 4000 px is
        // meant to fit every row, so the children cover the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    @Before
    public void setUp() throws Exception {
        callLog = TestPhone.pastSetup();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null)
            server.stop();
        // System properties last for the whole JVM, so the property is cleared to keep it out of
        // the next test.
        System.clearProperty("callerid.server");
    }

    @Test
    public void homeOpensOnCallLogWithRowsGroupedUnderDateHeaders() throws Exception {
        // Three calls yesterday and one three days ago make five items: a header, John's row with
        // both of yesterday's calls ((201) 555-0123 matching +12015550123), the 0188 row, a second
        // header, and John's older call on its own.
        TestPhone.addCall(callLog, "+12015550123", noon(1), CallLog.Calls.INCOMING_TYPE, 30);
        TestPhone.addCall(callLog, "(201) 555-0123", noon(1) - 60_000, CallLog.Calls.MISSED_TYPE, 0);
        TestPhone.addCall(callLog, "+12015550188", noon(1) - 120_000, CallLog.Calls.OUTGOING_TYPE, 10);
        TestPhone.addCall(callLog, "+12015550123", noon(3), CallLog.Calls.INCOMING_TYPE, 5);
        TestPhone.addContact(TestPhone.contacts(), "John Smith", "+12015550123", "john");

        MainActivity activity = home();
        CallLogFragment fragment = (CallLogFragment) shown(activity);
        waitFor(() -> fragment.presenter.items.length == 5);

        List<View> rows = rows(activity);
        assertEquals(5, rows.size());
        assertTrue(rows.get(0) instanceof DateHeaderCell && rows.get(3) instanceof DateHeaderCell);
        CallerCell john = (CallerCell) rows.get(1);
        assertEquals("John Smith", john.nameView.getText().toString());
        assertEquals(View.VISIBLE, john.numberView.getVisibility());
        assertEquals(2, john.callsBlock.getChildCount());
        // The initials come from the contact name John Smith.
        assertEquals("JS", john.avatar.contactInfo.profile.initials);
        assertEquals(View.GONE, john.blockedIcon.getVisibility());
        assertEquals(1, ((CallerCell) rows.get(2)).callsBlock.getChildCount());
        assertEquals(1, ((CallGroup) fragment.presenter.items[4]).calls.size());
        // When rows exist, the empty label is expected to be INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, fragment.emptyLabel.getVisibility());
    }

    @Test
    public void bottomBarSwitchesTabsAndNextStartOpensTheLastOne() throws Exception {
        MainActivity activity = home();
        assertTrue(shown(activity) instanceof CallLogFragment);

        activity.findViewById(R.id.mi_view_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SearchFragment);

        activity.findViewById(R.id.mi_view_blocked).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof BlacklistFragment);
        // Choosing the blocked tab is expected to store 2.
        assertEquals(2, new AppPreferences(activity).preferences.getLong("lastSelectedFragment", -1));

        // A fresh activity reads lastSelectedFragment and is expected to open on the blocked tab.
        MainActivity next = home();
        assertTrue(shown(next) instanceof BlacklistFragment);

        next.findViewById(R.id.mi_view_calllog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(next) instanceof CallLogFragment);
        // After switching back, the next start is expected to open the call log.
        assertTrue(shown(home()) instanceof CallLogFragment);
    }

    @Test
    public void numberTypedIntoBlockDialogIsListedWithItsCalls() throws Exception {
        TestPhone.addCall(callLog, "+12015550199", System.currentTimeMillis(), CallLog.Calls.INCOMING_TYPE, 3);
        new AppPreferences(RuntimeEnvironment.getApplication()).preferences.edit().putLong("lastSelectedFragment", 2).commit();
        MainActivity activity = home();
        BlacklistFragment fragment = (BlacklistFragment) shown(activity);
        waitFor(() -> fragment.noEntriesLabel.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.block_number).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("(201) 555-0199");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> fragment.presenter.items.size() == 1);

        CallerAdapter.ContactRow row = fragment.presenter.items.get(0);
        assertEquals("+12015550199", row.contact.phoneNumber);
        assertEquals(1, row.calls.size());
        assertEquals(View.INVISIBLE, fragment.noEntriesLabel.getVisibility());
        assertEquals(View.VISIBLE, ((CallerCell) rows(activity).get(0)).blockedIcon.getVisibility());
    }

    @Test
    public void pickedContactIsListedAsBlocked() throws Exception {
        // Registers PickedPhone as the contacts provider, so that the contact picked later
        // resolves through it.
        TestPhone.addContact(Robolectric.setupContentProvider(PickedPhone.class, ContactsContract.AUTHORITY), "Mary Jones", "201-555-0144", "mary");
        new AppPreferences(RuntimeEnvironment.getApplication()).preferences.edit().putLong("lastSelectedFragment", 2).commit();
        MainActivity activity = home();
        BlacklistFragment fragment = (BlacklistFragment) shown(activity);

        activity.findViewById(R.id.block_contact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Fakes the picker's answer with a data row URI. The number behind it, 201-555-0144, is
        // expected to end up blocked as +12015550144.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        waitFor(() -> fragment.presenter.items.size() == 1);
        assertEquals("Mary Jones", fragment.presenter.items.get(0).contact.displayName);
        assertTrue(App.getBlockedNumberManager(activity).isBlocked("+12015550144"));
    }

    @Test
    public void searchedNumberOpensDetailsAndIsListedNewestFirstUntilCleared() throws Exception {
        server = TestPhone.startServer();
        TestPhone.report(server, "another-user", "+12015550177", "Acme Loans", "pushy", 5);
        TestPhone.addCall(callLog, "(201) 555-0177", noon(1), CallLog.Calls.MISSED_TYPE, 0);
        new AppPreferences(RuntimeEnvironment.getApplication()).preferences.edit().putLong("lastSelectedFragment", 1).commit();
        MainActivity activity = home();
        SearchFragment fragment = (SearchFragment) shown(activity);
        SearchResultsAdapter history = fragment.historyModel;
        waitFor(() -> fragment.noEntriesLabel.getVisibility() == View.VISIBLE);

        SearchView search = (SearchView) activity.toolbar.getMenu().findItem(R.id.search).getActionView();
        // Passing true submits the query, as pressing search would.
        search.setQuery("+12015550177", true);
        // The result is expected at index 1. Each new search takes index 1 again and pushes older
        // results down, so the newest comes first.
        waitFor(() -> history.items.length == 2);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallerInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("+12015550177", details.getStringExtra("number"));
        assertEquals("Acme Loans", ((SearchResultsAdapter.SearchResult) history.items[1]).contact.displayName);

        search.setQuery("+12015550166", true);
        waitFor(() -> history.items.length == 3);
        assertEquals("+12015550166", ((SearchResultsAdapter.SearchResult) history.items[1]).contact.phoneNumber);
        // The older 0177 result is expected to carry the missed call logged as (201) 555-0177.
        assertEquals(1, ((SearchResultsAdapter.SearchResult) history.items[2]).calls.size());
        assertEquals(View.INVISIBLE, fragment.noEntriesLabel.getVisibility());

        activity.toolbar.getMenu().performIdentifierAction(R.id.clear, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> history.items.length == 0 && fragment.noEntriesLabel.getVisibility() == View.VISIBLE);
        // Loads the history again after the clear and waits for the historyRoller to become
        // INVISIBLE. Finding it still empty shows that the clear was stored, not just shown.
        history.loadSearchResults();
        waitFor(() -> fragment.historyRoller.getVisibility() == View.INVISIBLE);
        assertEquals(0, history.items.length);
    }

    @Test
    public void callLogReloadsWhenACallEnds() throws Exception {
        MainActivity activity = home();
        CallLogFragment fragment = (CallLogFragment) shown(activity);
        waitFor(() -> fragment.emptyLabel.getVisibility() == View.VISIBLE);

        TestPhone.addCall(callLog, "+12015550155", System.currentTimeMillis(), CallLog.Calls.INCOMING_TYPE, 8);
        // The same local broadcast that OnPhoneStateTest expects on IDLE after a call.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.galsatro.callerid.call_ended"));
        // One second on the looper clock lets a delayed reload run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> fragment.presenter.items.length == 2);
        assertEquals(View.INVISIBLE, fragment.emptyLabel.getVisibility());
    }

    /** The contacts, answering the picker's row query (no projection) with the phone number. */
    public static class PickedPhone extends TestPhone.Rows {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A query with no projection gets the phone number column, so the picked data row
            // yields its number; a given projection passes through unchanged.
            return super.query(uri, projection != null ? projection : new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, selection, selectionArgs, sortOrder);
        }
    }
}
