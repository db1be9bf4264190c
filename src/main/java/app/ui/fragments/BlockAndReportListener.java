/*
 * Blocks the menu's number at once, then asks whether to report it as spam too, handing Yes to
 * ReportSpamListener, and closes the menu.
 */
package app.ui.fragments;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;

public class BlockAndReportListener implements View.OnClickListener {
    public final CallerContextMenuFragment fragment;
    public final Context context;

    public BlockAndReportListener(CallerContextMenuFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The number is blocked before the dialog appears, so answering No still leaves it
        // blocked.
        App.getBlockedNumberManager(context).addBlockedNumber(fragment.callerInfo.phoneNumber);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(fragment.callerInfo.formattedNumber);
        builder.setMessage(R.string.confirm_block_report_spam);
        builder.setPositiveButton(R.string.btn_yes, new ReportSpamListener(this));
        builder.setNegativeButton(R.string.btn_no, null);
        builder.show();
        // The menu is dismissed right after the dialog is shown; the dialog is built on the stored
        // context, not on the fragment.
        fragment.dismiss();
    }
}
