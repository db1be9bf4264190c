/*
 * Lets the user drag the overlay window up and down and remembers where it was dropped. A press
 * records the raw touch point and the window's y. Each move sets y to that starting y plus the
 * total finger travel since the press. A release stores y under "overlayYOffset", the key
 * CallerOverlay.createLayoutParams reads.
 */
package app.overlay;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class OverlayDragListener implements View.OnTouchListener {
    public Point lastTouch;
    public int initialY;
    public final CallerOverlay overlay;

    public OverlayDragListener(CallerOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
        Point touch = new Point((int) event.getRawX(), (int) event.getRawY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = touch;
                params = (WindowManager.LayoutParams) v.getLayoutParams();
                initialY = params.y;
                break;
            case MotionEvent.ACTION_UP:
                SharedPreferences.Editor editor = overlay.prefs.sharedPreferences.edit();
                editor.putLong("overlayYOffset", params.y);
                editor.apply();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastTouch != null) {
                    // Travel is measured from the press point, not from the previous move: a press
                    // at raw y 500 with window y 100, followed by a move to 560, gives y 160.
                    int offsetY = touch.y - lastTouch.y;
                    params.y = initialY + offsetY;
                    if (overlay.overlayView != null) {
                        overlay.windowManager.updateViewLayout(v, params);
                    }
                }
                break;
        }
        return false;
    }
}
