package com.galsatro.callerid;

import android.app.Application;
import android.content.Context;

import app.analytics.api.ApiClient;
import app.callerid.lookup.CallerInfoCache;
import app.data.blocked.BlockedNumberManager;

/**
 * The application. Holds one caller-info cache, one block list and one API client per process,
 * each built on the application context the first time it is asked for, so every observer and
 * listener registered on them is the one notified.
 */
public class App extends Application {
    private CallerInfoCache callerInfoCache;
    private BlockedNumberManager blockedNumberManager;
    private ApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        b.f.c.g_2.init(this);
    }

    public static CallerInfoCache getCallerInfoCache(Context context) {
        App app = (App) context.getApplicationContext();
        synchronized (app) {
            if (app.callerInfoCache == null)
                app.callerInfoCache = new CallerInfoCache(app);
            return app.callerInfoCache;
        }
    }

    public static BlockedNumberManager getBlockedNumberManager(Context context) {
        App app = (App) context.getApplicationContext();
        synchronized (app) {
            if (app.blockedNumberManager == null)
                app.blockedNumberManager = new BlockedNumberManager(app);
            return app.blockedNumberManager;
        }
    }

    public static ApiClient getApiClient(Context context) {
        App app = (App) context.getApplicationContext();
        synchronized (app) {
            if (app.apiClient == null)
                app.apiClient = new ApiClient(app);
            return app.apiClient;
        }
    }
}
