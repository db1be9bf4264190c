package app.comments;

import androidx.viewpager.widget.ViewPager;

import com.galsatro.callerid.ui.components.CallerOverlayCommentsView;

/**
 * Keeps the prev/next buttons in step with the page the user swiped to.
 */
public class CommentPageListener extends ViewPager.SimpleOnPageChangeListener {
    public final CallerOverlayCommentsView comments;

    public CommentPageListener(CallerOverlayCommentsView comments) {
        this.comments = comments;
    }

    @Override
    public void onPageSelected(int position) {
        comments.updateButtons(position);
    }
}
