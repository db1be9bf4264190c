package app.ui.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.activities.NumberFeedbackActivity;

import app.callerid.lookup.CallerInfo;

import e.b.c.i_2;

/**
 * Shows the feedback outcome in a dialog. A null error means success.
 */
public class FeedbackResultHandler implements CallerInfo.ErrorCallback {

    public final NumberFeedbackActivity activity;
    public final Context context;

    public FeedbackResultHandler(final NumberFeedbackActivity activity, final Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onError(final String error) {
        activity.rollerView.setVisibility(View.GONE);
        try {
            final i_2.a builder = new i_2.a(context);
            // A null error shows the success text. Otherwise the error string itself is the
            // message.
            builder.a.f = (error == null) ? context.getString(R.string.text_feedback_success) : error;
            builder.d(R.string.btn_ok, null);
            builder.a.l =
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Only success closes the screen on dismiss. After an error the
                            // activity stays open.
                            if (error == null)
                                activity.finish();
                        }
                    };
            builder.e();
        } catch (Exception ignored) {
            // If the dialog cannot be built or shown, the activity closes whatever the outcome.
            activity.finish();
        }
    }
}
