package app.comments;

import android.view.View;

/**
 * Base of the banners HeaderCallerAdapter shows above a list, one at a time. The banner's view is
 * handed to listener; refresh is the action a banner runs once one of its buttons is done.
 */
public abstract class PromoBanner {
    public interface BannerListener {
        /**
         * view is the banner to show, or null to remove the banner.
         */
        void onBannerChanged(View view);
    }

    // May be null, for a banner shown outside the list header
    public BannerListener listener;
    public boolean visible = false;

    public PromoBanner(BannerListener listener) {
        this.listener = listener;
    }

    public abstract View createView(Runnable refresh);

    /**
     * True once the banner's request is met, so a visible banner can be hidden.
     */
    public abstract boolean isResolved();

    public abstract boolean shouldShow();
}
