/*
 * Banner asking the user to exempt the app from battery optimization. The constructor sets the
 * first show time two hours ahead when none is stored. shouldShow requires that the exemption can
 * be requested, is not yet granted, and that the stored time has passed; isResolved becomes true
 * once the exemption is granted. In the view, the close button postpones the banner, a long press
 * postpones it longer, and OK launches the system request.
 */
package app.comments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import app.data.AppPreferences;
import app.util.PermissionUtils;

import com.galsatro.callerid.R;

public class BatteryBanner extends PromoBanner {
    public final Activity activity;
    public final AppPreferences prefs;

    public BatteryBanner(Activity activity, BannerListener subscriber) {
        super(subscriber);
        this.activity = activity;
        prefs = new AppPreferences(activity);
        if (prefs.preferences.getLong("borRNextShowTime", 0L) == 0L) {
            // 7200000 ms is two hours after the first construction; an existing nonzero time is
            // kept.
            long nextShowTime = System.currentTimeMillis() + 7200000L;
            SharedPreferences.Editor editor = prefs.preferences.edit();
            editor.putLong("borRNextShowTime", nextShowTime);
            editor.apply();
        }
    }

    @Override
    public boolean isResolved() {
        // Resolves as soon as the exemption is granted, so refreshBanners hides the banner even
        // without a tap.
        return PermissionUtils.isIgnoringBatteryOptimizations(activity);
    }

    @Override
    public boolean shouldShow() {
        if (!PermissionUtils.canIgnoreBatteryOptimizations(activity))
            return false;
        if (PermissionUtils.isIgnoringBatteryOptimizations(activity))
            return false;

        long nextShowTime = prefs.preferences.getLong("borRNextShowTime", 0L);
        return System.currentTimeMillis() > nextShowTime;
    }

    @Override
    public View createView(final Runnable refresh) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = new FrameLayout(activity);

        final View header = inflater.inflate(R.layout.header_battery_optimization, layout);
        final View close = header.findViewById(R.id.close_btn);
        close.setOnClickListener(v -> {
            // A short tap postpones the banner by 21600000 ms, which is six hours.
            long nextShowTime = System.currentTimeMillis() + 21600000L;
            SharedPreferences.Editor editor = prefs.preferences.edit();
            editor.putLong("borRNextShowTime", nextShowTime);
            editor.apply();
            refresh.run();
        });

        close.setOnLongClickListener(v -> {
            // If X is long pressed, make it disappear for a week
            long nextShowTime = System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
            SharedPreferences.Editor editor = prefs.preferences.edit();
            editor.putLong("borRNextShowTime", nextShowTime);
            editor.apply();
            refresh.run();
            return true;
        });

        ((Button)header.findViewById(R.id.ok_btn)).setOnClickListener(v -> {
            // Changes no preferences and runs no refresh; the banner goes away on a later
            // refreshBanners pass once isResolved turns true.
            PermissionUtils.requestIgnoreBatteryOptimizations(activity);
        });

        return layout;
    }

}
