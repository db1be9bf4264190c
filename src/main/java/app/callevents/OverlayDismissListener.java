/*
 * Serves as a caller overlay's listener and keeps a reference to the CallBlockTask that created
 * the overlay.
 */
package app.callevents;

import app.overlay.CallerOverlay;

public class OverlayDismissListener implements CallerOverlay.Listener {
    public final CallBlockTask task;

    public OverlayDismissListener(CallBlockTask task) {
        this.task = task;
    }
}
