/*
 * Plain RecyclerView holder whose static getItemType maps list items to view types by their class.
 */
package app.search.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.callerid.ui.data.CallLogCall;

public class CallLogViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE_DEFAULT = 0;

    public CallLogViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Strings give 1, CallLogCall objects give 2, and anything else, null included, falls back to
     * TYPE_DEFAULT (0).
     */
    public static int getItemType(Object item) {
        if (item instanceof String) {
            return 1;
        } else if (item instanceof CallLogCall) {
            return 2;
        } else {
            return TYPE_DEFAULT;
        }
    }
}
