package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import app.data.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Analytics.TAG))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void logCodeLogsTheEventName() {
        ShadowLog.clear();
        Analytics.logCode(7, "info", 3);
        assertEquals(Log.INFO, ShadowLog.getLogsForTag(Analytics.TAG).get(0).type);
        assertEquals("cc_query_incall info=info value=3", logged().get(0));
    }

    @Test
    public void dayRetentionIsLoggedOncePerDay() {
        ShadowLog.clear();
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        Analytics.logDayRetention(prefs);
        Analytics.logDayRetention(new AppPreferences(RuntimeEnvironment.getApplication()));
        assertEquals(1, logged().size());
        assertEquals("cc_day_retention_confirmed", logged().get(0));

        prefs.preferences.edit().putLong("analyticsRetentionDay", 0).apply();
        Analytics.logDayRetention(prefs);
        assertEquals(2, logged().size());
    }

    @Test
    public void connectOptionFlagDefaultsToTrue() {
        ConfigSync.initExperiments(RuntimeEnvironment.getApplication());
        assertTrue(ConfigSync.getBoolean("tutorial_showConnectOption"));
    }
}
