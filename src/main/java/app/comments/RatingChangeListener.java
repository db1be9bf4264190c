package app.comments;

import com.galsatro.callerid.ui.activities.NumberFeedbackActivity;
import com.galsatro.callerid.ui.components.CallerOverlayRateView;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Stars picked on the overlay's call-ended prompt open the report form with that rating, and
 * the overlay closes so the form can be seen.
 */
public class RatingChangeListener implements MaterialRatingBar.OnRatingChangeListener {
    public final CallerOverlayRateView rateView;
    public final MaterialRatingBar stars;
    public final OverlayHost host;

    public RatingChangeListener(CallerOverlayRateView rateView, MaterialRatingBar stars, OverlayHost host) {
        this.rateView = rateView;
        this.stars = stars;
        this.host = host;
    }

    @Override
    public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
        NumberFeedbackActivity.start(rateView.getContext(), host.view.callerInfo, true, Math.round(rating));
        host.close();
    }
}
