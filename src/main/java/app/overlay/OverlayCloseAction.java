package app.overlay;

public class OverlayCloseAction implements Runnable {
    public final CallerOverlay overlay;

    public OverlayCloseAction(CallerOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        // When no overlay is requested this only detaches the view and keeps it.
        overlay.removeOverlay(overlay.overlayRequested);
    }
}
