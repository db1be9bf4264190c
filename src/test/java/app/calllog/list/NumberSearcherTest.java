/*
 * Robolectric test of number searching. Before each test a local CallerServer is started, and it
 * is stopped after. The single test looks up two numbers through a SearchResultsAdapter and checks
 * the caller screen that opens, the analytics event, the newest-first order of the rows, a block
 * that arrives later, and the stored search count.
 */
package app.calllog.list;

import static com.galsatro.callerid.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.galsatro.callerid.App;
import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.ui.activities.CallerInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.CallerServer;

@RunWith(RobolectricTestRunner.class)
public class NumberSearcherTest {
    private CallerServer server;

    @Before
    public void startServer() throws Exception {
        server = TestPhone.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Casts one entry of the adapter's raw items array to a SearchResult. One search already gives
     * two entries, so the search rows are read from index 1 upward.
     */
    private static SearchResultsAdapter.SearchResult row(SearchResultsAdapter adapter, int i) {
        return (SearchResultsAdapter.SearchResult) adapter.items[i];
    }

    @Test
    public void searchesAreStoredAndListedNewestFirst() throws Exception {
        TestPhone.signedIn(true);
        TestPhone.callLog();
        TestPhone.contacts();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A US SIM country lets the national form "(201) 555-0177" be matched against its +1 form
        // when that number is blocked later.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // Both callbacks are empty because the test polls adapter.items instead of listening.
        final SearchResultsAdapter adapter = new SearchResultsAdapter(activity, new SearchResultsAdapter.SearchListener() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onSearchFinished(boolean empty) {
            }
        });

        // The log is cleared so that get(0) on the Analytics tag is the event from this first
        // lookup.
        ShadowLog.clear();
        adapter.actions.lookupNumber("+12015550123", "search", new SearchRefreshCallback(adapter));
        // The lookup finishes asynchronously, so waitFor polls until its row is present, which
        // makes two items in all.
        waitFor(() -> adapter.items.length == 2);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallerInfoActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("+12015550123", shown.getStringExtra("number"));
        assertEquals("cc_query_search", ShadowLog.getLogsForTag("Analytics").get(0).msg);

        // The second search is typed in national form. It is listed as typed at row 1, ahead of
        // the first search at row 2, so rows run newest first.
        adapter.actions.lookupNumber("(201) 555-0177", "search", new SearchRefreshCallback(adapter));
        waitFor(() -> adapter.items.length == 3);
        assertEquals("(201) 555-0177", row(adapter, 1).contact.phoneNumber);
        assertEquals("+12015550123", row(adapter, 2).contact.phoneNumber);

        // Blocking the E.164 form must flip the blocked flag on the row showing the national form,
        // while the other row stays unblocked.
        App.getBlockedNumberManager(activity).addBlockedNumber("+12015550177");
        waitFor(() -> row(adapter, 1).blocked);
        assertFalse(row(adapter, 2).blocked);
        // A fresh NumberSearcher's session counts two stored searches, one per lookup, so searches
        // outlive the adapter.
        assertEquals(2, new NumberSearcher(activity).daoSession.searchByNumberDao.count());
    }
}
