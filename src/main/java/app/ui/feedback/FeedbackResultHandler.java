/*
 * Reports the result of a feedback request in a dialog on the owning NumberFeedbackActivity. A
 * null error counts as success: the dialog shows the text_feedback_success string, and dismissing
 * it finishes the activity. A non-null error is shown as given, and dismissing it leaves the
 * activity open.
 */
package app.ui.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.activities.NumberFeedbackActivity;

import app.callerid.lookup.CallerInfo;

public class FeedbackResultHandler implements CallerInfo.ErrorCallback {

    public final NumberFeedbackActivity activity;
    public final Context context;

    public FeedbackResultHandler(final NumberFeedbackActivity activity, final Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onError(final String error) {
        // The progress view is hidden first, so it is gone whether the dialog appears or the
        // activity finishes.
        activity.rollerView.setVisibility(View.GONE);
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage((error == null) ? context.getString(R.string.text_feedback_success) : error);
            builder.setPositiveButton(R.string.btn_ok, null);
            builder.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (error == null)
                                activity.finish();
                        }
                    });
            builder.show();
        } catch (Exception ignored) {
            // If building or showing the dialog throws, the activity is finished even for an
            // error, so the screen does not stay open with no message.
            activity.finish();
        }
    }

    /**
     * Shows an error text; the same dialog as onError with a non-null message.
     */
    public void showError(final String error) {
        onError(error);
    }
}
