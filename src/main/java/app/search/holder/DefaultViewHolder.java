/*
 * Minimal RecyclerView holder that only wraps the item view, plus a TYPE_DEFAULT constant of 0.
 */
package app.search.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DefaultViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE_DEFAULT = 0;

    public DefaultViewHolder(View itemView) {
        super(itemView);
    }
}
