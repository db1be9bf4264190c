/*
 * Tests the caller screen against a local CallerServer. The cases are posting and deleting the
 * user's report through the feedback form, voting a comment helpful, listing only this number's
 * calls under recents, rebinding when block state or caller info changes, and the reduced screen
 * of an invalid number. Static helpers play the system's part: callerInfo opens the screen,
 * openForm and back run the activity lifecycle around the form, answer presses dialog buttons, and
 * await drives the main looper while background requests run. query and post go straight to the
 * server, to check what the screen sent or to seed what it shows.
 */
package com.galsatro.callerid.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.calllog.list.NumberSearcher;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.ui.components.CallLogCallCell;
import com.galsatro.callerid.ui.components.CommentCell;
import com.galsatro.callerid.ui.components.ReportsView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.CallerServer;

@RunWith(RobolectricTestRunner.class)
public class CallerInfoActivityTest {
    static final String NUMBER = "+12015550123";

    /**
     * Static so the static helpers can reach them; setUp replaces both before each test.
     */
    static Application app;
    static CallerServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        server = TestPhone.startServer();
        TestPhone.signedIn(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void reportPostedFromFormShowsOnReportsTabAndDeletingRemovesIt() throws Exception {
        // Page "comments" asks for the reports tab; the invalid-number test asks for the same page
        // and is expected to land on page 0.
        ActivityController<CallerInfoActivity> info = callerInfo(NUMBER, "comments");
        ReportsView reports = view(info.get(), ReportsView.class);
        assertEquals(View.VISIBLE, reports.noEntriesLabel.getVisibility());

        reports.findViewById(R.id.add_report).performClick();
        NumberFeedbackActivity form = openForm(info).get();
        form.ratingBar.setRating(4);
        // Passing false for filter sets the category text without filtering the field's
        // suggestions.
        form.categoryInput.setText("Telemarketer", false);
        form.nameInput.setText("Acme Dental");
        form.commentInput.setText("Reminder calls");
        form.addButton.performClick();
        assertEquals(app.getString(R.string.text_feedback_success), answer(DialogInterface.BUTTON_POSITIVE));
        back(form, info);

        // Checks the server's record directly, as local-user, rather than only the screen.
        JSONObject own = query(NUMBER, "local-user").getJSONObject("thisUserComment");
        assertEquals("Reminder calls", own.getString("text"));
        assertEquals(4, own.getInt("callerTypeID"));
        CallerInfoActivity screen = info.get();
        await(() -> texts(reports).contains("Reminder calls"));
        assertEquals(View.GONE, reports.noEntriesLabel.getVisibility());
        assertEquals("Acme Dental", screen.presentNameView.getText().toString());
        assertEquals("4", screen.ratingView.getText().toString());
        assertEquals("Telemarketer", screen.categoryView.getText().toString());

        reports.findViewById(R.id.edit).performClick();
        form = openForm(info).get();
        form.deleteButton.performClick();
        assertEquals(app.getString(R.string.confirm_remove_report), answer(DialogInterface.BUTTON_POSITIVE));
        back(form, info);

        // The user's own comment is expected to be gone from the server, so the answer has no
        // thisUserComment key.
        assertFalse(query(NUMBER, "local-user").has("thisUserComment"));
        await(() -> reports.noEntriesLabel.getVisibility() == View.VISIBLE);
        assertFalse(texts(reports).contains("Reminder calls"));
    }

    @Test
    public void helpfulVoteOnAnotherUsersCommentRaisesTheCount() throws Exception {
        post(NUMBER, "another-user", "{\"callerName\":\"Acme\",\"text\":\"Sells windows\",\"callerTypeID\":4,\"userScore\":7}");
        // Opened with the intent that the app's own search builds, not with a hand-made one.
        CallerInfoActivity screen = Robolectric.buildActivity(CallerInfoActivity.class, lookUp(NUMBER)).setup().get();
        ReportsView reports = view(screen, ReportsView.class);
        await(() -> texts(reports).contains("Sells windows"));
        CommentCell cell = view(reports, CommentCell.class);
        assertEquals("0", cell.helpfulButton.getText().toString());

        cell.helpfulButton.performClick();
        // await covers the round trip of the vote before the count is read.
        await(() -> cell.helpfulButton.isSelected());
        assertEquals("1", cell.helpfulButton.getText().toString());
        assertEquals(1, query(NUMBER, "local-user").getJSONArray("comments").getJSONObject(0).getInt("helpful"));
    }

    @Test
    public void recentsTabListsThisNumbersCallsOnly() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        long now = System.currentTimeMillis();
        TestPhone.Rows calls = TestPhone.callLog();
        // The same number in local format, expected to match the screen's +1 number. The
        // +13125550000 call belongs to another number, so only two cells are expected.
        TestPhone.addCall(calls, "(201) 555-0123", now - 60000, CallLog.Calls.INCOMING_TYPE, 125);
        TestPhone.addCall(calls, "+13125550000", now - 50000, CallLog.Calls.OUTGOING_TYPE, 30);
        TestPhone.addCall(calls, NUMBER, now - 40000, CallLog.Calls.MISSED_TYPE, 0);

        ActivityController<CallerInfoActivity> info = callerInfo(NUMBER, null);
        await(() -> views(info.get().pager, CallLogCallCell.class).size() == 2);
        List<String> shown = texts(info.get().pager);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.title_call_incoming)));
        assertTrue(shown.contains(app.getString(R.string.title_call_missed)));
        // A duration of 125 seconds is expected to be shown as minutes and seconds, 02:05.
        assertTrue(shown.contains("02:05"));
        assertFalse(shown.contains(app.getString(R.string.title_call_outgoing)));
    }

    @Test
    public void shownScreenRebindsWhenBlockStateOrCallerInfoChanges() throws Exception {
        CallerInfoActivity screen = callerInfo(NUMBER, null).get();
        assertEquals(View.VISIBLE, screen.addReportLabel.getVisibility());
        // No idle or lookup runs before the check, so the screen is expected to rebind at once
        // when the blocked list changes.
        App.getBlockedNumberManager(app).addBlockedNumber(NUMBER);
        assertEquals(View.VISIBLE, screen.blockedExpanded.getVisibility());

        post(NUMBER, "another-user", "{\"callerName\":\"Acme\",\"callerTypeID\":5,\"userScore\":9}");
        // Running a fresh lookup is what brings the new server data to the screen that is already
        // shown; the returned intent is not used.
        lookUp(NUMBER);
        assertEquals("Acme", screen.presentNameView.getText().toString());
        // A userScore of 9 is expected to show as rating 1, so the screen does not show the raw
        // score.
        assertEquals("1", screen.ratingView.getText().toString());
        assertEquals("Spam", screen.categoryView.getText().toString());
        assertEquals(View.GONE, screen.addReportLabel.getVisibility());

        shadowOf(screen).clickMenuItem(R.id.more);
        idle();
        // The more menu opens as a dialog fragment tagged CCM.
        DialogFragment menu = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CCM");
        menu.getDialog().findViewById(R.id.caller_action_unblock).performClick();
        idle();
        assertEquals(View.GONE, screen.blockedExpanded.getVisibility());
    }

    @Test
    public void invalidNumberHasNoReportsTabAndNoAddReport() {
        // Even though page comments is asked for, the invalid number's adapter is expected to hold
        // a single page.
        ActivityController<CallerInfoActivity> info = callerInfo("123", "comments");
        await(() -> info.get().pager.getAdapter() != null);
        assertEquals(1, info.get().pager.getAdapter().getItemCount());
        assertEquals(0, info.get().pager.getCurrentItem());
        assertEquals(View.GONE, info.get().addReportLabel.getVisibility());
    }

    // ---- shared with NumberFeedbackActivityTest

    static ActivityController<CallerInfoActivity> callerInfo(String number, String page) {
        Intent intent = new Intent(app, CallerInfoActivity.class).putExtra("number", number).putExtra("page", page);
        ActivityController<CallerInfoActivity> controller = Robolectric.buildActivity(CallerInfoActivity.class, intent).setup();
        // setup() takes the activity through resume, and this idle runs the work it posted before
        // the test reads the screen.
        idle();
        return controller;
    }

    /** The form the caller screen just started, as the system starts it on top of that screen. */
    static ActivityController<NumberFeedbackActivity> openForm(ActivityController<? extends Activity> caller) {
        // Follows the system's order when one activity starts another: the caller is paused, the
        // new one is created and resumed, and then the caller is stopped.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NumberFeedbackActivity.class.getName(), started.getComponent().getClassName());
        caller.pause();
        ActivityController<NumberFeedbackActivity> form = Robolectric.buildActivity(NumberFeedbackActivity.class, started).setup();
        caller.stop();
        idle();
        return form;
    }

    /** Waits until the form closes and the caller screen is back on top. */
    static void back(NumberFeedbackActivity form, ActivityController<? extends Activity> caller) {
        await(form::isFinishing);
        // Brings the stopped caller back through restart, start and resume, as happens when the
        // form on top of it finishes.
        caller.restart().resume();
        idle();
    }

    /** Waits for the latest dialog, presses one of its buttons, returns its message. */
    static String answer(int button) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read before the click, since clicking an AlertDialog button dismisses the
        // dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog may be a framework AlertDialog or an AppCompat one; both have getButton, but
        // they share no common type that has it.
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(button).performClick();
        else
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
        return message;
    }

    /** Runs the main thread (its clock moving on) until the condition holds, while requests run. */
    static void await(BooleanSupplier condition) {
        // Gives the condition twenty seconds of wall time and sleeps 10 ms between checks. Each
        // pass also moves the looper clock 20 ms, so posted delays run out while background
        // threads get real time to answer.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; ) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    static void idle() {
        // Moves the fake clock 20 ms and runs whatever falls due within it, not only what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static <T extends View> T view(Activity activity, Class<T> type) {
        // Waits because views can be added after setup, for example once a pager page is created.
        await(() -> !views(activity.getWindow().getDecorView(), type).isEmpty());
        return views(activity.getWindow().getDecorView(), type).get(0);
    }

    static <T extends View> T view(View root, Class<T> type) {
        await(() -> !views(root, type).isEmpty());
        return views(root, type).get(0);
    }

    /**
     * Walks the tree depth first, parent before children, so get(0) in view() is the first match
     * in tree order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The texts of the visible text views under root. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class))
            if (view.isShown())
                texts.add(view.getText().toString());
        return texts;
    }

    /** The app's own search of a number (from a screen of the app); returns the caller screen it opens. */
    static Intent lookUp(String number) {
        boolean[] done = {false};
        // NumberSearcher needs an Activity, so a blank one is built just for the search.
        new NumberSearcher(Robolectric.buildActivity(Activity.class).setup().get()).lookupNumber(number, "search", new NumberSearcher.SearchCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(boolean success) {
                // done is set only on success, so a failed search leaves await to time out.
                done[0] = success;
            }
        });
        await(() -> done[0]);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The server's answer to a query of number by user. */
    static JSONObject query(String number, String user) throws Exception {
        // The query runs as the given user, so thisUserComment in the answer is that user's own
        // report.
        return new JSONObject(TestPhone.request(server, "GET", "query/" + number, user, null));
    }

    /** A report sent by another user straight to the server. */
    static void post(String number, String user, String body) throws Exception {
        assertTrue(new JSONObject(TestPhone.request(server, "POST", "addComment/" + number, user, new JSONObject(body))).getBoolean("success"));
    }
}
