package app.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote-config flags. There is no config server: the values are the defaults bundled here, made
 * active by initExperiments.
 */
public class ConfigSync {
    public static final Map<String, Boolean> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("tutorial_showConnectOption", true);
    }

    private static final Map<String, Boolean> values = new HashMap<>();

    public static synchronized void initExperiments(Context context) {
        values.putAll(DEFAULTS);
    }

    /**
     * An unknown key, or any key before initExperiments, reads false.
     */
    public static synchronized boolean getBoolean(String key) {
        Boolean value = values.get(key);
        return value != null && value;
    }
}
