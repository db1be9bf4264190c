/*
 * Opens the number feedback screen for the row adapter's caller info when tapped, using the
 * container's context to start it. The info is read at click time, so a row that is later rebound
 * to another caller opens that caller.
 */
package app.comments;

import android.view.View;
import android.view.ViewGroup;

import com.galsatro.callerid.ui.activities.NumberFeedbackActivity;
import com.galsatro.callerid.ui.components.ReportsView;

public class ReportRowFeedbackClickListener implements View.OnClickListener {
    public final ViewGroup container;
    public final ReportsView.CommentAdapter row;

    public ReportRowFeedbackClickListener(ReportsView.CommentAdapter row, ViewGroup container) {
        this.row = row;
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        NumberFeedbackActivity.start(container.getContext(), row.info, true, 0);
    }
}
