/*
 * Bare RecyclerView holder that keeps the given item view and adds nothing else.
 */
package app.search.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
