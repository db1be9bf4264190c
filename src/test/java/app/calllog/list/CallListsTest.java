package app.calllog.list;

import static com.galsatro.callerid.TestPhone.waitFor;
import static com.galsatro.callerid.ui.activities.MainActivityTest.home;
import static com.galsatro.callerid.ui.activities.MainActivityTest.noon;
import static com.galsatro.callerid.ui.activities.MainActivityTest.rows;
import static com.galsatro.callerid.ui.activities.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;
import android.view.View;

import app.data.AppPreferences;
import app.ui.fragments.BlacklistFragment;
import app.ui.fragments.CallLogFragment;

import com.galsatro.callerid.App;
import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.ui.activities.MainActivity;
import com.galsatro.callerid.ui.components.CallerCell;
import com.galsatro.callerid.ui.components.DateHeaderCell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallListsTest {
    TestPhone.Rows callLog;

    @Before
    public void setUp() throws Exception {
        callLog = TestPhone.pastSetup();
    }

    @Test
    public void callLogGroupsOnlyConsecutiveCallsOfOneDayAndSummarisesMoreThanThree() throws Exception {
        for (int i = 0; i < 4; i++)
            TestPhone.addCall(callLog, "+12015550123", noon(1) - i * 60_000, CallLog.Calls.INCOMING_TYPE, 10);
        TestPhone.addCall(callLog, "+12015550188", noon(1) - 300_000, CallLog.Calls.MISSED_TYPE, 0);
        TestPhone.addCall(callLog, "+12015550123", noon(1) - 360_000, CallLog.Calls.OUTGOING_TYPE, 10);
        TestPhone.addCall(callLog, "+12015550123", noon(3), CallLog.Calls.INCOMING_TYPE, 10);

        MainActivity activity = home();
        CallLogFragment fragment = (CallLogFragment) shown(activity);
        waitFor(() -> fragment.presenter.items.length == 6);

        List<View> rows = rows(activity);
        String yesterday = ((DateHeaderCell) rows.get(0)).title.getText().toString();
        assertEquals(fragment.presenter.items[0], yesterday);
        assertNotEquals(yesterday, ((DateHeaderCell) rows.get(4)).title.getText().toString());
        CallerCell first = (CallerCell) rows.get(1);
        assertEquals(3, first.callsBlock.getChildCount());
        assertTrue(first.detailsView.getText().toString().startsWith("(4), "));
        assertEquals("+12015550188", ((CallGroup) fragment.presenter.items[2]).number);
        assertEquals(1, ((CallGroup) fragment.presenter.items[3]).calls.size());
        assertEquals(View.VISIBLE, rows.get(5).findViewById(com.galsatro.callerid.R.id.details_block).getVisibility());
    }

    @Test
    public void blockingANumberMarksItsCallLogRows() throws Exception {
        TestPhone.addCall(callLog, "(201) 555-0188", noon(1), CallLog.Calls.INCOMING_TYPE, 10);
        TestPhone.addCall(callLog, "+12015550123", noon(1) - 60_000, CallLog.Calls.INCOMING_TYPE, 10);
        MainActivity activity = home();
        CallLogFragment fragment = (CallLogFragment) shown(activity);
        waitFor(() -> fragment.presenter.items.length == 3);
        assertEquals(View.GONE, ((CallerCell) rows(activity).get(1)).blockedIcon.getVisibility());

        App.getBlockedNumberManager(activity).addBlockedNumber("+12015550188");
        waitFor(() -> ((CallGroup) fragment.presenter.items[1]).blocked);
        List<View> rows = rows(activity);
        assertEquals(View.VISIBLE, ((CallerCell) rows.get(1)).blockedIcon.getVisibility());
        assertEquals(View.GONE, ((CallerCell) rows.get(2)).blockedIcon.getVisibility());
    }

    @Test
    public void blockedListIsSortedByNameIgnoringCase() throws Exception {
        TestPhone.Rows contacts = TestPhone.contacts();
        TestPhone.addContact(contacts, "Zoe Brown", "+12015550111", "zoe");
        TestPhone.addContact(contacts, "adam Ray", "+12015550122", "adam");
        TestPhone.addCall(callLog, "201-555-0122", noon(1), CallLog.Calls.INCOMING_TYPE, 10);
        for (String number : new String[]{"+12015550111", "+12015550122", "+12015550133"})
            App.getBlockedNumberManager(RuntimeEnvironment.getApplication()).addBlockedNumber(number);
        new AppPreferences(RuntimeEnvironment.getApplication()).preferences.edit().putLong("lastSelectedFragment", 2).commit();

        MainActivity activity = home();
        BlacklistFragment fragment = (BlacklistFragment) shown(activity);
        waitFor(() -> fragment.presenter.items.size() == 3);

        List<CallerAdapter.ContactRow> items = fragment.presenter.items;
        assertEquals("+12015550133", items.get(0).contact.phoneNumber);
        assertEquals("adam Ray", items.get(1).contact.displayName);
        assertEquals("Zoe Brown", items.get(2).contact.displayName);
        assertEquals(1, items.get(1).calls.size());
        assertNull(items.get(2).calls);
        assertEquals(View.GONE, ((CallerCell) rows(activity).get(2)).detailsBlock.getVisibility());
    }
}
