/*
 * Waits in the background for the overlay permission and moves the tutorial on once it is granted.
 * Constructing the waiter starts the polling task at once. The owner must be a
 * TutorialOverlay.OverlayPermissionStep.PermissionWaitListener, because its context is used for
 * each check and its host tutorial is the one that gets advanced.
 */
package app.util;

import android.os.AsyncTask;

import app.tutorial.TutorialUtils;

import com.galsatro.callerid.ui.activities.tutorial.TutorialOverlay;

public class OverlayPermissionWaiter {
    public final PermissionPollTask task;

    public interface WaitListener {
    }

    public OverlayPermissionWaiter(WaitListener owner) {
        this.task = new PermissionPollTask(owner);
        this.task.execute();
    }

    public static class PermissionPollTask extends AsyncTask<Void, Void, Boolean> {
        public final WaitListener owner;

        public PermissionPollTask(WaitListener owner) {
            this.owner = owner;
        }

        // Polls until the overlay permission is granted or the task is cancelled
        @Override
        public Boolean doInBackground(Void... params) {
            while(!isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) { }

                if (PermissionUtils.canDrawOverlays(((TutorialOverlay.OverlayPermissionStep.PermissionWaitListener)this.owner).context))
                    return true;
            }
            // Null marks the cancelled case, and onPostExecute advances the tutorial only for
            // true.
            return null;
        }

        @Override
        public void onPostExecute(Boolean hasPermission) {
            super.onPostExecute(hasPermission);
            if (hasPermission != null && hasPermission) {
                TutorialOverlay overlay = ((TutorialOverlay.OverlayPermissionStep.PermissionWaitListener)owner).host;
                TutorialUtils.showNextTutorial(overlay);
            }
        }
    }
}
