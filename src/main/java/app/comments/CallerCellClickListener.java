package app.comments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galsatro.callerid.ui.activities.CallerInfoActivity;
import com.galsatro.callerid.ui.components.CallerCell;

/**
 * Row click: opens the caller details for the number bound to the cell at click time.
 */
public class CallerCellClickListener implements View.OnClickListener {
    public final CallerCell cell;
    public final Context context;

    public CallerCellClickListener(CallerCell cell, Context context) {
        this.cell = cell;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(context, CallerInfoActivity.class);
        i.putExtra("number", cell.info.phoneNumber);
        context.startActivity(i);
    }
}
