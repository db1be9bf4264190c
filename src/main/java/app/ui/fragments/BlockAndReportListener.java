package app.ui.fragments;

import android.content.Context;
import android.view.View;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;

import e.b.c.i_2;

/**
 * Blocks the number as soon as it is clicked, then asks whether to also report it as spam.
 * Answering no keeps the block.
 */
public class BlockAndReportListener implements View.OnClickListener {
    public final CallerContextMenuFragment fragment;
    public final Context context;

    public BlockAndReportListener(CallerContextMenuFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        App.getPictureStore(context).block(fragment.callerInfo.phoneNumber);
        i_2.a builder = new i_2.a(context);
        builder.a.d = fragment.callerInfo.normalizedNumber;
        builder.b(R.string.confirm_block_report_spam);
        builder.d(R.string.btn_yes, new ReportSpamListener(this));
        builder.c(R.string.btn_no, null);
        builder.e();
        // Runs right after the dialog is shown, so the menu is gone before the user answers.
        fragment.S0();
    }
}
