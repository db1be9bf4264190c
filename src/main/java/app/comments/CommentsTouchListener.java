package app.comments;

import android.view.MotionEvent;
import android.view.View;

import com.galsatro.callerid.ui.components.CallerOverlayCommentsView;

/**
 * Any touch on the comments pager stops the automatic advance. The event is not consumed, so the
 * pager still pages.
 */
public class CommentsTouchListener implements View.OnTouchListener {
    public final CallerOverlayCommentsView comments;

    public CommentsTouchListener(CallerOverlayCommentsView comments) {
        this.comments = comments;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        comments.handler.removeCallbacksAndMessages(null);
        return false;
    }
}
