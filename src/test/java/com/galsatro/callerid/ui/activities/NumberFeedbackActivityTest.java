/*
 * Robolectric tests of the report form for one number, built on the caller screen tests' fixtures.
 * Each test starts the form the way the app does, works its inputs and buttons, and answers the
 * dialog that follows with answer. It then checks the server's record through query and the app's
 * block list. setUp runs CallerInfoActivityTest's own setup so the statically imported members are
 * in place, and tearDown stops the shared server.
 */
package com.galsatro.callerid.ui.activities;

import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.NUMBER;
import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.answer;
import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.app;
import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.back;
import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.callerInfo;
import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.idle;
import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.lookUp;
import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.openForm;
import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.post;
import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.query;
import static com.galsatro.callerid.ui.activities.CallerInfoActivityTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.TestPhone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NumberFeedbackActivityTest {
    @Before
    public void setUp() throws Exception {
        // A throwaway instance is built only to run its setup; the tests reach everything it
        // prepares through the statically imported members, so the instance is not kept.
        new CallerInfoActivityTest().setUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The form as the app starts it for the number (from the overlay's stars, a list, ...). */
    static NumberFeedbackActivity form(boolean showBlock, int stars) {
        // start only records an intent with the application; the next line takes that intent and
        // builds the activity from it, so the form is created exactly as start prepared it. The
        // caller info comes from the cache, so a lookUp beforehand is what lets the form see an
        // existing own report.
        NumberFeedbackActivity.start(app, App.getCallerInfoCache(app).getCallerInfo(NUMBER, false), showBlock, stars);
        NumberFeedbackActivity form = Robolectric.buildActivity(NumberFeedbackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Lets pending work run before the form is handed back, so the tests see it fully loaded.
        idle();
        return form;
    }

    @Test
    public void emptyReportIsRefusedButTheBlockIsStillApplied() throws Exception {
        // The block box is shown and ticked, but there are no stars and no text, so the report
        // itself is empty.
        NumberFeedbackActivity form = form(true, 0);
        form.blockCheckBox.setChecked(true);
        form.addButton.performClick();

        assertEquals(app.getString(R.string.error_empty_report), answer(DialogInterface.BUTTON_POSITIVE));
        assertFalse(form.isFinishing());
        // The refusal leaves the form open with the roller hidden and sends nothing to the server,
        // yet the ticked block is already recorded.
        assertEquals(View.GONE, form.rollerView.getVisibility());
        assertFalse(query(NUMBER, "local-user").has("info"));
        assertTrue(App.getBlockedNumberManager(app).isBlocked(NUMBER));
    }

    @Test
    public void starsFromTheOverlayAreSentAsScoreAndTheUnknownCategoryIsLeftOut() throws Exception {
        // With showBlock false the block box is hidden, and the three stars arrive already set in
        // the rating bar.
        NumberFeedbackActivity form = form(false, 3);
        assertEquals(3, form.ratingBar.getProgress());
        assertEquals(View.GONE, form.blockCheckBox.getVisibility());
        form.addButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // thisUserComment is this user's own entry in the server's record; the three stars arrive
        // as a userScore of 5, and callerTypeID is absent because no category was picked.
        JSONObject own = query(NUMBER, "local-user").getJSONObject("thisUserComment");
        assertEquals(5, own.getInt("userScore"));
        assertFalse(own.has("callerTypeID"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void ownReportOpensForUpdateAndIsUpdated() throws Exception {
        // Seeds an own report on the server, and lookUp refreshes the cache that form() reads, so
        // the form opens in update mode with update and delete shown instead of add.
        post(NUMBER, "local-user", "{\"callerName\":\"Acme\",\"text\":\"Sells windows\",\"callerTypeID\":4,\"userScore\":3}");
        lookUp(NUMBER);
        NumberFeedbackActivity form = form(true, 0);
        assertEquals(View.VISIBLE, form.updateButton.getVisibility());
        assertEquals(View.VISIBLE, form.deleteButton.getVisibility());
        assertEquals(View.GONE, form.addButton.getVisibility());
        assertEquals("Acme", form.nameInput.getText().toString());
        assertEquals("Sells windows", form.commentInput.getText().toString());
        // The stored category ID 4 is shown by its label, and the stored userScore 3 shows as
        // rating progress 4.
        assertEquals("Telemarketer", form.categoryInput.getText().toString());
        assertEquals(4, form.ratingBar.getProgress());

        // Only the text changes, so the server keeps a score of 3, and the cached summary picks up
        // the new text without another lookUp.
        form.commentInput.setText("Sells doors");
        form.updateButton.performClick();
        assertEquals(app.getString(R.string.text_feedback_success), answer(DialogInterface.BUTTON_POSITIVE));
        JSONObject own = query(NUMBER, "local-user").getJSONObject("thisUserComment");
        assertEquals("Sells doors", own.getString("text"));
        assertEquals(3, own.getInt("userScore"));
        assertEquals("Sells doors", App.getCallerInfoCache(app).getCallerInfo(NUMBER, false).summary.text);
    }

    @Test
    public void closingAsksOnlyWhenSomethingChanged() throws Exception {
        post(NUMBER, "local-user", "{\"text\":\"Sells windows\",\"userScore\":3}");
        lookUp(NUMBER);
        // An untouched form closes at once on cancel, with no dialog.
        NumberFeedbackActivity untouched = form(true, 0);
        untouched.findViewById(R.id.cancel).performClick();
        assertTrue(untouched.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        NumberFeedbackActivity form = form(true, 0);
        form.commentInput.setText("Sells doors");
        // After an edit, back asks before discarding: the negative button keeps the form open, and
        // cancel then asks again, where the positive button closes it.
        form.onBackPressed();
        assertEquals(app.getString(R.string.confirm_cancel_report), answer(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(form.isFinishing());
        form.findViewById(R.id.cancel).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // Discarding sends nothing, so the server still holds the seeded text.
        assertEquals("Sells windows", query(NUMBER, "local-user").getJSONObject("thisUserComment").getString("text"));
    }

    @Test
    public void blockAndUnblockFromTheFormRebindTheCallerScreen() {
        // Opens the real caller screen so the test can check that the form's block choice shows
        // there once the user comes back.
        ActivityController<CallerInfoActivity> info = callerInfo(NUMBER, null);
        CallerInfoActivity screen = info.get();
        assertEquals(View.GONE, screen.blockedExpanded.getVisibility());

        // openForm builds the form that the label click started, and back finishes it and returns
        // to the caller screen, so each pair plays one round trip.
        screen.addReportLabel.performClick();
        NumberFeedbackActivity form = openForm(info).get();
        assertFalse(form.blockCheckBox.isChecked());
        form.blockCheckBox.setChecked(true);
        form.commentInput.setText("Robocall");
        form.addButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        back(form, info);
        assertTrue(App.getBlockedNumberManager(app).isBlocked(NUMBER));
        assertEquals(View.VISIBLE, screen.blockedExpanded.getVisibility());

        screen.addReportLabel.performClick();
        form = openForm(info).get();
        // The second time the box opens ticked because the number is now blocked, and the earlier
        // report makes the form open in update mode.
        assertTrue(form.blockCheckBox.isChecked());
        form.blockCheckBox.setChecked(false);
        form.updateButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        back(form, info);
        assertFalse(App.getBlockedNumberManager(app).isBlocked(NUMBER));
        assertEquals(View.GONE, screen.blockedExpanded.getVisibility());
    }

    @Test
    public void serverRefusalIsShownAndTheFormStaysOpen() {
        // With no signed-in user the server's error text appears in the dialog, and the form stays
        // open for another try.
        TestPhone.signedIn(false);
        NumberFeedbackActivity form = form(true, 0);
        form.commentInput.setText("Sells doors");
        form.addButton.performClick();
        assertEquals("Not signed in", answer(DialogInterface.BUTTON_POSITIVE));
        assertFalse(form.isFinishing());
    }
}
