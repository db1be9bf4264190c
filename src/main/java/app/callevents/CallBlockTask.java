/*
 * Decides off the main thread whether an incoming call from a number should be ended, then acts on
 * the main thread. A number is blocked when it is on the blocked list or, with the blockLowRated
 * preference on, when its caller profile rates it low; blocked calls are ended through the
 * platform telephony services. Otherwise, for a number that is not a saved contact, it replaces
 * any current caller overlay with a new one that loads the caller's info. It then asks the service
 * to show its foreground notification.
 */
package app.callevents;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.analytics.Analytics;
import app.callerid.lookup.CallerInfo;
import app.callerid.lookup.CallerInfoCache;
import app.overlay.CallerOverlay;
import app.overlay.OverlayCallback;
import app.overlay.OverlayDragListener;
import app.overlay.OverlayCloseAction;
import app.util.PermissionUtils;
import app.util.PhoneNumbers;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.service.PhoneStateService;
import com.galsatro.callerid.ui.components.CallerOverlayView;

import java.lang.reflect.Method;

public class CallBlockTask extends AsyncTask<Void, Void, Boolean> {
    public final PhoneStateService service;
    public final Context context;
    public final String number;

    public CallBlockTask(PhoneStateService service, Context context, String number) {
        this.service = service;
        this.context = context;
        this.number = number;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean isBlocked = App.getBlockedNumberManager(context).isBlocked(number);
        // The blockLowRated preference defaults to true, so the rating check runs unless the user
        // turned it off; numbers already on the blocked list skip it.
        if (!isBlocked && service.prefs.preferences.getBoolean("blockLowRated", true)) {
            CallerInfoCache callerInfoCache = App.getCallerInfoCache(context);
            CallerInfo.CallerProfile profile = callerInfoCache.getCallerInfo(number, true).profile;
            if (profile != null) {
                // A rating counts only with a nonzero score and at least five ratings; example:
                // four ratings never block, and with five or more, a score that scoreToStars maps
                // to two stars or fewer blocks the call.
                if (profile.score != 0 && profile.scoreCount >= 5) {
                    if (CallerInfo.scoreToStars(profile.score) <= 2) {
                        isBlocked = true;
                    }
                }
            }
        }
        return isBlocked;
    }

    @Override
    protected void onPostExecute(Boolean blocked) {
        super.onPostExecute(blocked);

        // Runs on the main thread with the result of doInBackground; a blocked call is ended and
        // no overlay is shown.
        if (blocked)
            disableCall(context);
        else {
            // Without overlay permission only a toast asks the user to enable it, and no overlay
            // or notification follows.
            if (!PermissionUtils.canDrawOverlays(context)) {
                Toast.makeText(context, R.string.enable_permission_overlay, Toast.LENGTH_LONG).show();
            } else {
                CallerInfoCache callerInfoCache = App.getCallerInfoCache(context);
                boolean isContact;
                // The contact lookup is done while holding the cache's lock, with the number
                // normalized first; a non-null lookup key means the number is a saved contact,
                // which gets no overlay.
                synchronized (callerInfoCache) {
                    isContact = callerInfoCache.contactLookup.lookupContact(PhoneNumbers.normalizeNumber(number)).lookupKey != null;
                }
                if (!isContact) {
                    // The old overlay window is removed before the service's reference is
                    // overwritten, so it is not left attached.
                    if (service.overlayWindow != null) {
                        service.overlayWindow.removeOverlay(true);
                    }
                    service.overlayWindow = new CallerOverlay(context);
                    CallerOverlay overlay = service.overlayWindow;
                    OverlayDismissListener dismissListener = new OverlayDismissListener(this);
                    if (overlay.overlayView == null) {
                        overlay.listener = dismissListener;
                        overlay.windowManager = (WindowManager) overlay.context.getSystemService(Context.WINDOW_SERVICE);
                        CallerOverlayView view = CallerOverlayView.create(overlay.context);
                        view.setOnClose(new OverlayCloseAction(overlay));
                        view.setOnTouchListener(new OverlayDragListener(overlay));
                        // The view starts in a loading state: progress shown, info hidden but
                        // keeping its space, and the report, comments and rating views removed
                        // from the layout.
                        view.progressBar.setVisibility(View.VISIBLE);
                        view.infoView.setVisibility(View.INVISIBLE);
                        view.reportView.setVisibility(View.GONE);
                        view.comments.setVisibility(View.GONE);
                        view.rateView.setVisibility(View.GONE);
                        overlay.callerInfoCache.fetchCallerInfo(number, "incalloverlay", 20, new OverlayCallback(overlay, view), null);
                        overlay.overlayView = view;
                        overlay.windowManager.addView(view, overlay.createLayoutParams());
                        Analytics.logCode(7, null, null);
                    }
                    service.showForegroundNotification();
                }
            }
        }
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    private void disableCall(Context c) {
        try {
            // Before API level P the hidden getITelephony method of TelephonyManager is invoked
            // through reflection and endCall is called on the object it returns; from P on, the
            // public TelecomManager.endCall is used. Any exception, such as a missing method or
            // permission, is only printed.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

                Class<?> classTelephony = Class.forName(tm.getClass().getName());
                Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
                methodGetITelephony.setAccessible(true);
                Object telephonyInterface = methodGetITelephony.invoke(tm);

                Class<?> telephonyInterfaceClass = telephonyInterface.getClass();
                Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");
                methodEndCall.setAccessible(true);
                methodEndCall.invoke(telephonyInterface);
            } else {
                TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
                tm.endCall();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
