/*
 * Runs PhoneStateService under Robolectric against a local CallerServer and checks how it handles
 * ringing, answered and ended calls. The cases are ending blocked or low-rated callers, staying
 * silent for contacts, a toast when overlay permission is missing, and showing, moving and closing
 * the caller overlay. phone() plays the system's part: it sends PHONE_STATE and feeds each
 * resulting start command to one ServiceController, which it rebuilds once the service has stopped
 * itself. It then reports the call state to the TelephonyManager listeners. setUp resets the
 * static state in OnPhoneState and EndCallRecorder, and tearDown stops the server that each test
 * starts.
 */
package com.galsatro.callerid.service;

import static com.galsatro.callerid.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.ui.components.CallerOverlayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import app.comments.CommentsAdapter;
import app.data.AppPreferences;
import server.CallerServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStateServiceTest.EndCallRecorder.class)
public class PhoneStateServiceTest {
    private static final String NUMBER = "+12015550147";

    /** The phone's telecom service, counting the calls the app ends. */
    @Implements(TelecomManager.class)
    public static class EndCallRecorder extends ShadowTelecomManager {
        /**
         * Static because Robolectric, not the test, creates the shadow instance. setUp sets it to
         * zero so each test counts only its own ended calls.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    private App app;
    private CallerServer server;
    private ServiceController<PhoneStateService> service;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Gives the app a SIM country to read; every test number here is a US +1 number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        server = TestPhone.startServer();
        TestPhone.signedIn(true);
        ShadowSettings.setCanDrawOverlays(true);
        OnPhoneState.lastState = OnPhoneState.ringingNumber = OnPhoneState.offhookNumber = null;
        EndCallRecorder.ended = 0;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ringingBlockedNumberIsEnded() throws Exception {
        App.getBlockedNumberManager(app).addBlockedNumber(NUMBER);
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> EndCallRecorder.ended == 1);
        // Even with no overlay drawn, the service is expected to be in the foreground with its
        // notification on the cidNize channel.
        assertEquals("cidNize", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void lowRatedCallerIsEndedOnceItsRatingsAreKnown() throws Exception {
        // With blockLowRated on, five reports of score 9 are seeded, the same score that the
        // caller screen test expects to show as rating 1.
        new AppPreferences(app).preferences.edit().putBoolean("blockLowRated", true).apply();
        for (int i = 0; i < 5; i++)
            TestPhone.report(server, "user-" + i, NUMBER, "Pushy Sales", "Calls every day", 9);
        // The first ring is expected to end nothing: the overlay waits on the ratings from the
        // server. Only the next ring of the same number is expected to call endCall.
        ringUntilOverlay(NUMBER);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(0, EndCallRecorder.ended);

        phone(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> EndCallRecorder.ended == 1);
    }

    @Test
    public void contactGetsNoOverlayAndServiceStopsTwoSecondsLater() throws Exception {
        TestPhone.addContact(TestPhone.contacts(), "Mum", NUMBER, "mum");
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        // Lets the background lookup finish, so that the empty window list shows what the service
        // decided rather than a lookup that is still running.
        finishBackgroundTasks();
        assertTrue(windows().isEmpty());
        assertNull(service.get().overlayWindow);
        // 1900 ms on the looper clock leaves the service running, and 100 ms more stops it, which
        // pins the stop delay at two seconds.
        idleFor(1900);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        idleFor(100);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutOverlayPermissionOnlyToastShows() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.enable_permission_overlay), ShadowToast.getTextOfLatestToast());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void unknownNumberShowsOverlayWithNameAndComments() throws Exception {
        TestPhone.report(server, "user-a", NUMBER, "Acme Loans", "Offers a loan", 5);
        TestPhone.report(server, "user-b", NUMBER, "Acme Loans", "Asked for my bank details", 5);
        CallerOverlayView view = ringUntilOverlay(NUMBER);

        assertTrue(windows().contains(view));
        assertEquals("Acme Loans", view.displayNameText.getText().toString());
        // Expects the text of the report sent first to appear as the first comment.
        CommentsAdapter comments = (CommentsAdapter) view.comments.pager.getAdapter();
        assertEquals("Offers a loan", comments.texts[0]);
        assertEquals(0, view.comments.pager.getCurrentItem());
        assertEquals(View.VISIBLE, view.comments.buttonsBlock.getVisibility());
        view.comments.nextButton.performClick();
        assertEquals(1, view.comments.pager.getCurrentItem());
        // With two comments, page 1 is the last one, so the next button is expected to be disabled
        // there.
        assertFalse(view.comments.nextButton.isEnabled());
        // The auto-advance wraps around to the first comment 4 s after binding.
        idleFor(4000);
        assertEquals(0, view.comments.pager.getCurrentItem());

        // Dragging from y 500 to y 650 moves the overlay down 150 px, and that offset is expected
        // to be saved under overlayYOffset.
        drag(view, 500, 650);
        assertEquals(150, new AppPreferences(app).sharedPreferences.getLong("overlayYOffset", 0));
    }

    @Test
    public void answeredCallEndsOnCountdownViewThenOverlayAndServiceGo() throws Exception {
        TestPhone.report(server, "user-a", NUMBER, "Acme Loans", "Offers a loan", 5);
        CallerOverlayView view = ringUntilOverlay(NUMBER);
        // The call is answered first, so that the IDLE that follows ends an answered call.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Frames (the countdown) now run on the looper clock, not to their end at once.
        ShadowChoreographer.setPaused(true);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);

        // After an answered call ends, the overlay is expected to stay, swap its content for the
        // rating view and start the close button's countdown.
        assertTrue(windows().contains(view));
        assertEquals(View.GONE, view.contentRoot.getVisibility());
        assertEquals(View.VISIBLE, view.rateView.getVisibility());
        assertNotNull(view.closeButton.timerAnimator);

        // Five seconds in, the ring has swept part of its arc. After ten seconds the overlay is
        // gone, and the service stops itself two seconds after that.
        idleFor(5000);
        assertTrue(view.closeButton.ringDrawable.sweepAngle > 0);
        idleFor(5000);
        assertFalse(windows().contains(view));
        assertNull(service.get().overlayWindow);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        idleFor(2000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void overlayClosesAfterCallWhenUserHasOwnReportOrDidNotAnswer() throws Exception {
        TestPhone.report(server, "user-a", NUMBER, "Acme Loans", "Offers a loan", 5);
        // local-user is the user the app's own requests run as, so this number already carries a
        // report of the user's own.
        TestPhone.report(server, "local-user", NUMBER, "Acme Loans", "Mine", 5);
        CallerOverlayView view = ringUntilOverlay(NUMBER);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        ShadowChoreographer.setPaused(true);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // With the user's own report on file, the overlay is expected to close as soon as the call
        // ends, without offering to rate.
        assertFalse(windows().contains(view));

        // A frame asked for while paused waits for the clock; left waiting, its layout barrier holds back the reply.
        ShadowChoreographer.setPaused(false);
        idleFor(20);
        // A second number goes from ringing straight to IDLE without being answered, and that is
        // also expected to close the overlay and clear overlayWindow.
        view = ringUntilOverlay("+12015550199");
        ShadowChoreographer.setPaused(true);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(windows().contains(view));
        assertNull(service.get().overlayWindow);
    }

    /** The phone's PHONE_STATE broadcast, the service commands it leads to, then the call state listeners. */
    private void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null)
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // A service that has stopped itself is treated as destroyed, as the system would treat
            // it, so the next command gets a new controller; otherwise the command goes to the
            // running service.
            if (service == null || shadowOf(service.get()).isStoppedBySelf())
                service = Robolectric.buildService(PhoneStateService.class, started).create();
            service.withIntent(started).startCommand(0, 1);
        }
        // Maps the broadcast's state string to the TelephonyManager call state, and any value
        // other than ringing or offhook counts as idle.
        int callState = state.equals(TelephonyManager.EXTRA_STATE_RINGING) ? TelephonyManager.CALL_STATE_RINGING
                : state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
        // setCallState notifies the listeners registered on the service's TelephonyManager, a
        // second path into the service beside the start commands. The idle that follows runs the
        // work those listeners post.
        shadowOf((TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CallerOverlayView ringUntilOverlay(String number) throws Exception {
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        // The overlay counts as shown only once its info view is visible, and that depends on the
        // server's answer arriving.
        waitFor(() -> service.get().overlayWindow != null && service.get().overlayWindow.overlayView != null
                && service.get().overlayWindow.overlayView.infoView.getVisibility() == View.VISIBLE);
        return service.get().overlayWindow.overlayView;
    }

    private static List<View> windows() {
        // Every view the app has added through the window manager, overlays included; an empty
        // list means no window is shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void drag(View view, int fromY, int toY) {
        long now = SystemClock.uptimeMillis();
        // One down, move and up event at x 100, all with the same timestamp, with y going fromY,
        // toY, toY.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, fromY}, {MotionEvent.ACTION_MOVE, toY}, {MotionEvent.ACTION_UP, toY}})
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the clock in frame steps, so a paused choreographer draws frames on the way. */
    private static void idleFor(long ms) {
        // Steps of 20 ms, the last one shorter: 50 ms runs as 20, 20 and 10. A single large idle
        // would skip the frames in between.
        for (long t = 0; t < ms; t += 20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, ms - t)));
    }

    /** Waits until the AsyncTasks started so far have run and their results reached the main thread. */
    private static void finishBackgroundTasks() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted, so this
        // countDown runs only after every AsyncTask already queued. The idle after it delivers
        // their results.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
