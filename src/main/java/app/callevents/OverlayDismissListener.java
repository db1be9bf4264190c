package app.callevents;

import app.tutorial.overlay.InCallOverlay;

/**
 * Overlay listener that holds the CallBlockTask which created the overlay.
 */
public class OverlayDismissListener implements InCallOverlay.Listener {
    public final CallBlockTask task;

    public OverlayDismissListener(CallBlockTask task) {
        this.task = task;
    }
}
