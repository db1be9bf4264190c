package app.comments;

import android.view.View;

import com.galsatro.callerid.ui.components.CommentCell;

/**
 * Thumb of a comment row: runs the vote task the row was bound with; summary rows have none.
 */
public class HelpfulClickListener implements View.OnClickListener {
    public final CommentCell cell;

    public HelpfulClickListener(CommentCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        if (cell.clickListener != null)
            cell.clickListener.run();
    }
}
