package app.comments;

import androidx.appcompat.app.AlertDialog;

/**
 * The refresh of the rate-app banner shown in a dialog: closes the dialog.
 */
public class RateDialogCloseAction implements Runnable {
    public final AppRaterBanner banner;
    public final AlertDialog dialog;

    public RateDialogCloseAction(AppRaterBanner banner, AlertDialog dialog) {
        this.banner = banner;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
