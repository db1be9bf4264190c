package app.comments;

import com.galsatro.callerid.ui.components.CallerOverlayRateView;
import com.galsatro.callerid.ui.components.CallerOverlayView;

/**
 * Gives the overlay's rate panel its card: the caller shown and the way to close it.
 */
public class OverlayHost implements CallerOverlayRateView.RateListener {
    public final CallerOverlayView view;

    public OverlayHost(CallerOverlayView view) {
        this.view = view;
    }

    /**
     * Closes the overlay the way its close button does.
     */
    public void close() {
        view.closeButton.callOnClick();
    }
}
