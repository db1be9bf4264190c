package app.caller.core.ui.widgets;

import com.galsatro.callerid.ui.components.CallerOverlayView;

/**
 * Closes the overlay when the call-ended countdown runs out, as a tap on its close button would.
 * An overlay already closed ignores it.
 */
public class CloseOverlayRunnable implements Runnable {
    public final CallerOverlayView view;

    public CloseOverlayRunnable(CallerOverlayView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.closeButton.callOnClick();
    }
}
