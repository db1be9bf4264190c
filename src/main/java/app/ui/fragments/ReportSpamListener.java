/*
 * Handles Yes in the block-and-report dialog by opening the feedback screen for the parent menu's
 * caller, using the parent's stored context and false as the third argument.
 */
package app.ui.fragments;

import android.content.DialogInterface;

import com.galsatro.callerid.ui.activities.NumberFeedbackActivity;

public class ReportSpamListener implements DialogInterface.OnClickListener {
    public final BlockAndReportListener parent;
    public ReportSpamListener(BlockAndReportListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NumberFeedbackActivity.start(parent.context, parent.fragment.callerInfo, false, 0);
    }
}
