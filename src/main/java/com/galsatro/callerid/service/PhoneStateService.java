/*
 * Runs a foreground service that turns call-state changes into caller-overlay actions. Events
 * arrive two ways: as start commands built by sendCommand and read from the "Event" and "Param"
 * extras, and from a PhoneStateListener registered in onCreate; both map to handleCallState codes
 * 1 idle, 2 ringing and 3 off-hook. A ringing number not seen since the last idle starts a
 * CallBlockTask, off-hook marks the overlay as shown, and idle turns a shown overlay into a
 * self-closing rating view or closes or removes it. The shared main-thread handler holds one
 * pending stop, so the service ends 2 seconds after its latest command unless an overlay exists.
 */
package com.galsatro.callerid.service;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.analytics.Analytics;
import app.data.AppPreferences;
import app.callevents.CallBlockTask;
import app.caller.core.ui.widgets.TimerUpdateListener;
import app.caller.core.ui.widgets.TimerAnimatorListener;
import app.caller.core.ui.widgets.CloseOverlayRunnable;
import app.util.SupportUtils;
import app.util.PhoneNumbers;
import app.util.IntentHandler;
import app.callerid.lookup.CallerInfo;
import app.overlay.CallerOverlay;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.components.CallerOverlayView;
import com.galsatro.callerid.ui.components.TimedButton;

import androidx.core.app.NotificationCompat;

public class PhoneStateService extends Service {

    public static final int defaultState = TelephonyManager.CALL_STATE_IDLE;

    public AppPreferences prefs;

    public Handler handler;
    public PhoneStateListener phoneListener = null;
    /**
     * Last ringing number handled, cleared on idle.
     */
    public String lastNumber = null;
    /**
     * While this is non-null, the delayed stop check leaves the service running.
     */
    public CallerOverlay overlayWindow = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = new AppPreferences(this);
        // Must be created before showForegroundNotification, which clears this handler's queue.
        handler = new Handler(getMainLooper());

        showForegroundNotification();

        //Listen for state change
        try {
            final TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // CALL_STATE_IDLE, RINGING and OFFHOOK map to handleCallState codes 1, 2 and 3; any
            // other value is ignored.
            tManager.listen(phoneListener = new PhoneStateListener() {
                                @Override
                                public void onCallStateChanged(int state, String incomingNumber) {
                                    super.onCallStateChanged(state, incomingNumber);

                                    switch (state) {
                                        case TelephonyManager.CALL_STATE_IDLE:
                                            handleCallState(1, null);
                                            break;
                                        case TelephonyManager.CALL_STATE_RINGING:
                                            handleCallState(2, incomingNumber);
                                            break;
                                        case TelephonyManager.CALL_STATE_OFFHOOK:
                                            handleCallState(3, incomingNumber);
                                            break;
                                    }
                                }
                            }
                    , PhoneStateListener.LISTEN_CALL_STATE);

        } catch (Exception ex) {
            // Cleared so that onDestroy skips unregistering; call states then reach the service
            // only through start commands.
            phoneListener = null;
        }

        scheduleStopIfIdle();
        Analytics.logDayRetention(prefs);
    }

    @Override
    public void onDestroy() {
        if (phoneListener != null) {
            try {
                final TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                tManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception ex) {
                //Ignore
            }
            phoneListener = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On Android 8 and later, startForegroundService requires the started service to call
        // startForeground promptly, so every command shows the notification again.
        showForegroundNotification();

        // This must come after the notification: showForegroundNotification clears the handler
        // queue, so scheduling first would cancel the stop and leave the service running.
        scheduleStopIfIdle();

        if (intent != null) {
            final String event = intent.getStringExtra("Event");
            switch (event != null ? event : "") {
                case "PhoneIdle":
                    handleCallState(1, null);
                    break;
                case "PhoneIncoming":
                    handleCallState(2, intent.getStringExtra("Param"));
                    break;
                case "PhoneOutgoing":
                    handleCallState(3, intent.getStringExtra("Param"));
                    break;
                // Call begin needs no work here; the notification and the stop timer have already
                // been refreshed above.
                case "PhoneCallBegin":
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The event object writes its data into the intent through handle before the start; on Android
     * 8 and later startForegroundService is used, which obliges the service to go foreground.
     */
    public static void sendCommand(Context ctx, IntentHandler handler) {
        final Intent intent = new Intent(ctx.getApplicationContext(), PhoneStateService.class);
        handler.handle(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Utilities
    ///////////////////////////////////////////////////////////////////////////

    public final void scheduleStopIfIdle() {
        // Drops any earlier pending stop, so only the latest call counts: calls at 0 s and 1.5 s
        // give a single check at 3.5 s.
        handler.removeCallbacksAndMessages(null);

        //Stop self if overlay window is not shown
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (overlayWindow == null) {
                    stopForeground(true);
                    stopSelf();
                }
            }
        }, 2000);
    }

    // Called by CallerOverlay when its window goes away: with no overlay left, the service stops
    // 2 s later.
    public void onOverlayRemoved() {
        scheduleStopIfIdle();
    }

    public final void showForegroundNotification() {
        // This also cancels a pending stop, so callers that want the stop must schedule it
        // afterwards.
        handler.removeCallbacksAndMessages(null);
        String id;
        //The notification channel is created once and shared
        synchronized (SupportUtils.class) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (SupportUtils.notificationChannel == null) {
                    final String name = getString(R.string.app_name);
                    SupportUtils.notificationChannel = new NotificationChannel("cidNize", name, NotificationManager.IMPORTANCE_LOW);
                    SupportUtils.notificationChannel.setShowBadge(false);
                    SupportUtils.notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(SupportUtils.notificationChannel);
                    }
                }
                id = SupportUtils.notificationChannel.getId();
            } else {
                id = "";
            }
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
        builder.setContentTitle(getText(R.string.app_name));
        builder.setContentText(getText(R.string.text_notification_overlay));
        builder.setSmallIcon(R.drawable.ic_notification);
        startForeground(1, builder.build());
    }

    /**
     * States: 1 - idle, 2 - ringing (number lookup), 3 - call in progress
     */
    @SuppressLint("StaticFieldLeak")
    public final void handleCallState(final int state, String callingNumber) {
        // Clearing lastNumber lets the same number start a new lookup on the next call.
        if (state == 1) {

            lastNumber = null;

            if (overlayWindow != null) {

                overlayWindow.overlayRequested = true;

                final CallerOverlayView overlayView = overlayWindow.overlayView;

                if (overlayView != null) {
                    boolean overlayVisible = false;
                    // overlayShown is set by state 3 below, so this branch follows an off-hook
                    // state; an overlay whose call only rang is removed in the else branch.
                    if (overlayWindow.overlayShown) {
                        //Switch the overlay to its call-ended view instead of removing it
                        final CallerInfo callerInfo = overlayView.callerInfo;
                        // Only caller info without a summary switches to the rating view; with a
                        // summary, or with no caller info, the close button is pressed instead.
                        if (callerInfo != null && callerInfo.summary == null) {
                            overlayView.contentRoot.setVisibility(View.GONE);
                            overlayView.rateView.setVisibility(View.VISIBLE);
                            final TimedButton closeButton = overlayView.closeButton;
                            // The animator is started only once, so a repeated idle event doesn't
                            // restart the countdown; it counts 0 to 360 linearly over 10 seconds,
                            // matching the delay of the close runnable posted below.
                            if (closeButton.timerAnimator == null) {
                                final ValueAnimator animator = ValueAnimator.ofInt(0, 360);
                                animator.setDuration(10000);
                                animator.setInterpolator(new LinearInterpolator());
                                animator.addUpdateListener(new TimerUpdateListener(closeButton));
                                animator.addListener(new TimerAnimatorListener(closeButton, null));
                                animator.start();
                                closeButton.timerAnimator = animator;
                            }
                            overlayView.infoView.postDelayed(new CloseOverlayRunnable(overlayView), 10000);
                            overlayVisible = true;
                        } else {
                            overlayVisible = false;
                            overlayView.closeButton.callOnClick();
                        }
                        // A view with no parent isn't in the window, so it is added back with
                        // fresh layout parameters to keep the rating view on screen.
                        if (overlayVisible && overlayWindow.overlayView.getParent() == null) {
                            overlayWindow.windowManager.addView(overlayWindow.overlayView, overlayWindow.createLayoutParams());
                        }
                    } else {
                        overlayWindow.removeOverlay(true);
                    }
                }
            }

            return;
        } else if (state == 3) {
            if (overlayWindow != null) {
                // Off-hook only marks the overlay; the number it carries is not used.
                overlayWindow.overlayShown = true;
            }
            return;

        } else if (callingNumber == null || TextUtils.isEmpty(callingNumber) || callingNumber.equals(lastNumber)) {
            return;
        }

        // Stored before the task starts, so every later report of this number is dropped until
        // idle.
        lastNumber = callingNumber;

        //Normalize number
        final String normalizedNumber = PhoneNumbers.normalizeNumber(callingNumber);

        //Check if blocked
        new CallBlockTask(this, this, normalizedNumber).execute();
    }


}
