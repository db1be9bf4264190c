/*
 * Banner offering to turn on connect sync. Its schedule is a next-show time in preferences, set
 * six hours ahead on first construction. shouldShow needs sync to be off and that time to have
 * passed, and isResolved reports whether ConnectWorkScheduler sees sync enabled. Each button logs
 * an analytics code, then either pushes the show time further out or enables sync, and runs the
 * refresh callback. Building the view also logs a code.
 */
package app.comments;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.analytics.Analytics;
import app.data.AppPreferences;
import app.sync.ConnectWorkScheduler;

import com.galsatro.callerid.R;

public class NizeConnectBanner extends PromoBanner {
    public final Context context;
    public final AppPreferences prefs;

    public NizeConnectBanner(Context context, BannerListener subscriber) {
        super(subscriber);
        this.context = context;
        prefs = new AppPreferences(context);
        if (prefs.preferences.getLong("nizeConnectNextShowTime", 0L) == 0L) {
            // 21600000 ms is six hours; the time is written only when none is stored yet.
            long nextShowTime = System.currentTimeMillis() + 21600000L;
            SharedPreferences.Editor editor = prefs.preferences.edit();
            editor.putLong("nizeConnectNextShowTime", nextShowTime);
            editor.apply();
        }
    }

    @Override
    public View createView(final Runnable refresh) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = new FrameLayout(context);

        final View header = inflater.inflate(R.layout.header_nize_connect, layout);
        final View close = header.findViewById(R.id.close_btn);
        close.setOnClickListener(v -> {
            // The tap, the long press and cancel all log the same code, so they cannot be told
            // apart in analytics.
            Analytics.logCode(21, null, null);
            // Remove immediately for 48 hours
            long nextShowTime = System.currentTimeMillis() + 172800000L;
            SharedPreferences.Editor editor = prefs.preferences.edit();
            editor.putLong("nizeConnectNextShowTime", nextShowTime);
            editor.apply();
            refresh.run();
        });

        close.setOnLongClickListener(v -> {
            Analytics.logCode(21, null, null);
            // If X is long pressed, make it disappear for a week
            long nextShowTime = System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
            SharedPreferences.Editor editor = prefs.preferences.edit();
            editor.putLong("nizeConnectNextShowTime", nextShowTime);
            editor.apply();
            refresh.run();
            return true;
        });

        header.findViewById(R.id.yes_btn).setOnClickListener(v -> {
            Analytics.logCode(20, null, null);
            SharedPreferences.Editor editor = prefs.preferences.edit();
            // No next show time is stored here. The banner stays away only as long as
            // ConnectWorkScheduler.isSyncEnabled returns true.
            editor.putBoolean("nizeConnectEnabled", true);
            editor.apply();
            // Sync is scheduled right after the enabled flag is saved, using the same preferences
            // object.
            ConnectWorkScheduler.scheduleConnectSync(context, prefs);
            refresh.run();
        });

        header.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
            Analytics.logCode(21, null, null);
            // Remove immediately for 30 days
            long nextShowTime = System.currentTimeMillis() + 2592000000L;
            SharedPreferences.Editor editor = prefs.preferences.edit();
            editor.putLong("nizeConnectNextShowTime", nextShowTime);
            editor.apply();
            refresh.run();
        });

        // This code is logged each time a view is built, not each time it is drawn.
        Analytics.logCode(19, null, null);
        return layout;
    }

    @Override
    public boolean isResolved() {
        // Uses the same check as shouldShow, so enabling sync both hides a visible banner and
        // keeps it from showing again.
        return ConnectWorkScheduler.isSyncEnabled(prefs);
    }

    @Override
    public boolean shouldShow() {
        if (ConnectWorkScheduler.isSyncEnabled(prefs))
            return false;

        long nextShowTime = prefs.preferences.getLong("nizeConnectNextShowTime", 0L);
        return System.currentTimeMillis() > nextShowTime;
    }
}
