/*
 * Rating prompt banner whose timing is kept in shared preferences. The constructor sets the first
 * show time one hour ahead when none is stored. shouldShow becomes true once that time passes,
 * unless the finalized flag is set. isResolved is always false, so the banner leaves only through
 * its buttons. buildView inflates the layout and wires the close, rating, review and contact
 * controls; each one postpones the banner, finalizes it or just runs the refresh callback.
 */
package app.comments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import app.analytics.Analytics;
import app.data.AppPreferences;
import app.util.SupportUtils;

import com.galsatro.callerid.R;

public class AppRaterBanner extends PromoBanner {
    public final Context context;
    public final AppPreferences prefs;

    public AppRaterBanner(Context context, BannerListener subscriber) {
        super(subscriber);
        this.context = context;
        prefs = new AppPreferences(context);
        // A stored 0 means no time has been saved yet, so only the first construction sets one;
        // later constructions keep the existing schedule.
        if (prefs.preferences.getLong("appRaterNextShowTime", 0L) == 0L) {
            long nextShowTime = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
            SharedPreferences.Editor editor = prefs.preferences.edit();
            editor.putLong("appRaterNextShowTime", nextShowTime);
            editor.apply();
        }
    }

    @Override
    public View createView(final Runnable refresh) {
        // Passes instantClose false, so the divider always stays visible here.
        return buildView(false, refresh);
    }

    @Override
    public boolean isResolved() {
        // Never resolved, so refreshBanners never hides it on its own; only the buttons'
        // preference changes and refresh calls take it away.
        return false;
    }

    @Override
    public boolean shouldShow() {
        if (prefs.preferences.getBoolean("appRaterFinalized", false)) {
            return false;
        }
        long nextShowTime = prefs.preferences.getLong("appRaterNextShowTime", 0L);
        return System.currentTimeMillis() > nextShowTime;
    }

    /**
     * When instantClose is true the divider is hidden. Each button that changes state runs refresh
     * afterwards so the host can check the banners again.
     */
    public final View buildView(final boolean instantClose, final Runnable refresh) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = new FrameLayout(context);

        final View header = inflater.inflate(R.layout.header_app_rater, layout);

        header.findViewById(R.id.close_btn).setOnClickListener(v -> {
            // Postpones by 345600000 ms, which is 96 hours (four days), without finalizing, so the
            // banner comes back after that.
            long nextShowTime = System.currentTimeMillis() + 345600000L;
            SharedPreferences.Editor editor = prefs.preferences.edit();
            editor.putLong("appRaterNextShowTime", nextShowTime);
            editor.apply();
            refresh.run();
        });

        ((RatingBar)header.findViewById(R.id.rating_rb))
                .setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Ignores rating changes not made by the user, so only real user ratings are logged
            // and acted on.
            if (!fromUser)
                return;

            // The half-second delay keeps the chosen stars visible before the layout switches.
            header.postDelayed(() -> {
                // (int)(rating + 0.5f) rounds to the nearest whole star: 3.5 becomes 4, and 3.4
                // becomes 3.
                Analytics.logCode(2, SupportUtils.getDeviceInfo(), (int) (rating + 0.5f));

                // Four stars or more shows the review prompt. Fewer than four finalizes at once,
                // so the banner never returns, and shows the low-rating layout.
                boolean highRating = rating >= 4;
                if (!highRating) {
                    SharedPreferences.Editor editor = prefs.preferences.edit();
                    editor.putBoolean("appRaterFinalized", true);
                    editor.apply();
                }
                header.findViewById(R.id.stars_layout).setVisibility(View.GONE);
                if (highRating)
                    header.findViewById(R.id.high_rating_layout).setVisibility(View.VISIBLE);
                else
                    header.findViewById(R.id.low_rating_layout).setVisibility(View.VISIBLE);
            }, 500);
        });

        header.findViewById(R.id.leave_review_btn).setOnClickListener(v -> {
            final String appPackageName = context.getPackageName();
            // Tries the market: URI first and falls back to the web store page when no activity
            // can handle it.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            Analytics.logCode(4, SupportUtils.getDeviceInfo(), null);
            SharedPreferences.Editor editor = prefs.preferences.edit();
            // Finalizing after the review request keeps shouldShow false from then on.
            editor.putBoolean("appRaterFinalized", true);
            editor.apply();
            refresh.run();
        });

        header.findViewById(R.id.contact_us_btn).setOnClickListener(v -> {
            // Contact us leaves the preferences unchanged, so the banner can show again on a later
            // refresh.
            SupportUtils.sendFeedback(context);
            refresh.run();
        });

        View divider = header.findViewById(R.id.divider);
        if (instantClose)
            divider.setVisibility(View.GONE);

        return layout;
    }
}
