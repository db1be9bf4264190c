package app.analytics;

import android.text.format.DateUtils;
import android.util.Log;

import java.util.TimeZone;

import app.data.AppPreferences;
import app.solver.AuthErrorMapper;
import app.util.LazyValue;

/**
 * Event logging. Events go to the Android log under tag "Analytics", by name, with the optional
 * info text and value.
 */
public class Analytics {
    public static final String TAG = "Analytics";

    public static final LazyValue<Analytics> provider = new LazyValue<Analytics>() {
        @Override
        public Analytics create() {
            return new Analytics();
        }
    };

    public void logEvent(String name, String info, Integer value) {
        Log.i(TAG, name + (info == null ? "" : " info=" + info) + (value == null ? "" : " value=" + value));
    }

    /**
     * Logs the event that AuthErrorMapper.eventName gives the code.
     */
    public static void logCode(int code, String info, Integer value) {
        provider.get().logEvent(AuthErrorMapper.eventName(code), info, value);
    }

    /**
     * Logs the retention event (code 32) at most once per local calendar day; the day last logged
     * is kept in the preferences.
     */
    public static void logDayRetention(AppPreferences prefs) {
        long now = System.currentTimeMillis();
        long today = (now + TimeZone.getDefault().getOffset(now)) / DateUtils.DAY_IN_MILLIS;
        if (prefs.preferences.getLong("analyticsRetentionDay", -1) == today)
            return;

        prefs.preferences.edit().putLong("analyticsRetentionDay", today).apply();
        logCode(32, null, null);
    }
}
