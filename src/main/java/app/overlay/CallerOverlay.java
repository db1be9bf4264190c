/*
 * Builds the window parameters for a caller overlay and tears the overlay down again, linking it
 * back to the phone-state service that owns it. The constructor fixes a themed context, the
 * preferences and the shared caller-info cache. windowManager and overlayView are public fields
 * assigned from outside: createLayoutParams dereferences windowManager, so it must be set first.
 * The vertical offset read under "overlayYOffset" is the key the drag listener writes, so a
 * position the user drags to carries over to the next overlay.
 */
package app.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import app.callerid.lookup.CallerInfoCache;
import app.callevents.OverlayDismissListener;
import app.data.AppPreferences;
import app.ui.feedback.ThemedActivity;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.service.PhoneStateService;
import com.galsatro.callerid.ui.components.CallerOverlayView;

public class CallerOverlay {
    public final Context context;
    public final AppPreferences prefs;

    public CallerOverlayView overlayView = null;
    public WindowManager windowManager = null;
    public final CallerInfoCache callerInfoCache;
    public Listener listener = null;
    public boolean overlayShown = false;
    public boolean overlayRequested = false;

    public interface Listener {
    }

    public CallerOverlay(Context context) {
        // Wraps the given context in the dark or light app theme so that views built from
        // this.context follow the user's theme; prefs and the cache are created from the unwrapped
        // context.
        this.context = new ContextThemeWrapper(context, ThemedActivity.isDarkTheme(context) ? R.style.AppThemeDark : R.style.AppThemeLight);
        prefs = new AppPreferences(context);
        callerInfoCache = App.getCallerInfoCache(context);
    }

    public final WindowManager.LayoutParams createLayoutParams() {
        int margin = (int) context.getResources().getDimension(R.dimen.overlay_margin);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Leaves overlay_margin on both sides: a 1080-pixel-wide display with a 32-pixel margin
        // gives a 1016-pixel-wide overlay.
        int width = size.x - 2 * margin;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for windows drawn over other
        // apps, so the older type set above is replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        params.gravity = Gravity.CENTER;
        params.windowAnimations = android.R.style.Animation_Dialog;
        // With CENTER gravity, y is an offset from the vertical centre: the default 0 puts the
        // overlay mid-screen and a positive value moves it down.
        params.y = (int) prefs.sharedPreferences.getLong("overlayYOffset", 0);

        return params;
    }

    public void removeOverlay(boolean force) {
        if (overlayView == null)
            return;

        if (overlayView.getParent() != null)
            windowManager.removeView(overlayView);

        // Java precedence reads this as (overlayRequested && !overlayShown) || force. The view is
        // detached in every case, but the reference and the service link are dropped only for a
        // requested overlay that never reached the shown state, or when forced.
        if (overlayRequested && !overlayShown || force) {
            overlayView = null;
            if (listener != null) {
                // The listener must be an OverlayDismissListener, because its task is the route to
                // the PhoneStateService that holds the current overlay window.
                OverlayDismissListener dismissListener = (OverlayDismissListener) listener;
                PhoneStateService service = dismissListener.task.service;
                // Only detach if this overlay is still the service's current one
                if (this == service.overlayWindow) {
                    service.onOverlayRemoved();
                    dismissListener.task.service.overlayWindow = null;
                }
            }
        }
    }
}
