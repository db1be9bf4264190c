package app.comments;

import com.galsatro.callerid.ui.components.CallerOverlayCommentsView;

/**
 * Moves the overlay pager to the next comment, wrapping to the first, every 4000 ms until the
 * handler's callbacks are removed (touch or detach).
 */
public class AutoAdvanceTask implements Runnable {
    public final CallerOverlayCommentsView comments;

    public AutoAdvanceTask(CallerOverlayCommentsView comments) {
        this.comments = comments;
    }

    @Override
    public void run() {
        comments.selectComment((comments.pager.getCurrentItem() + 1) % comments.commentCount);
        comments.handler.postDelayed(this, 4000L);
    }
}
