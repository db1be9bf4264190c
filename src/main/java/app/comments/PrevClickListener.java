package app.comments;

import android.view.View;

import com.galsatro.callerid.ui.components.CallerOverlayCommentsView;

/**
 * Shows the previous comment of the overlay pager.
 */
public class PrevClickListener implements View.OnClickListener {
    public final CallerOverlayCommentsView comments;

    public PrevClickListener(CallerOverlayCommentsView comments) {
        this.comments = comments;
    }

    @Override
    public void onClick(View v) {
        comments.selectComment(comments.pager.getCurrentItem() - 1);
    }
}
