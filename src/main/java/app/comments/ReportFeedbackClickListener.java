/*
 * Opens the number feedback screen for the caller info held by the given ReportsView when tapped;
 * the ReportsView's own context starts the activity, and the other arguments are fixed.
 */
package app.comments;

import android.view.View;

import com.galsatro.callerid.ui.activities.NumberFeedbackActivity;
import com.galsatro.callerid.ui.components.ReportsView;

public class ReportFeedbackClickListener implements View.OnClickListener {
    public final ReportsView reportsView;

    public ReportFeedbackClickListener(ReportsView reportsView) {
        this.reportsView = reportsView;
    }

    @Override
    public void onClick(View v) {
        NumberFeedbackActivity.start(reportsView.getContext(), reportsView.callerInfo, true, 0);
    }
}
