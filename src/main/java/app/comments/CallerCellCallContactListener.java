package app.comments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galsatro.callerid.ui.components.CallerCell;

/**
 * Call button of a row: opens the dialer with the cell's number.
 */
public class CallerCellCallContactListener implements View.OnClickListener {
    public final CallerCell cell;

    public CallerCellCallContactListener(CallerCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", cell.info.phoneNumber, null));
        v.getContext().startActivity(intent);
    }
}
