/*
 * Receives a caller-info lookup result and binds the CallerInfo straight onto the overlay view,
 * without consulting errorMessage.
 */
package app.overlay;

import app.callerid.lookup.CallerInfo;
import app.callerid.lookup.CallerInfoCache;

import com.galsatro.callerid.ui.components.CallerOverlayView;

public class OverlayCallback implements CallerInfoCache.CompletionListener {
    public final CallerOverlayView view;

    public OverlayCallback(CallerOverlay overlay, CallerOverlayView view) {
        this.view = view;
    }

    @Override
    public void onResult(CallerInfo callerInfo, String errorMessage) {
        view.bind(callerInfo);
    }
}
