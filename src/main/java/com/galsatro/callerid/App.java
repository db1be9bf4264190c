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
    private CallerInfoCache contactsStore;
    private BlockedNumberManager pictureStore;
    private ApiClient database;

    @Override
    public void onCreate() {
        super.onCreate();
        b.f.c.g_2.init(this);
    }

    public static CallerInfoCache getContactsStore(Context context) {
        App app = (App) context.getApplicationContext();
        synchronized (app) {
            if (app.contactsStore == null)
                app.contactsStore = new CallerInfoCache(app);
            return app.contactsStore;
        }
    }

    public static BlockedNumberManager getPictureStore(Context context) {
        App app = (App) context.getApplicationContext();
        synchronized (app) {
            if (app.pictureStore == null)
                app.pictureStore = new BlockedNumberManager(app);
            return app.pictureStore;
        }
    }

    public static ApiClient getDatabase(Context context) {
        App app = (App) context.getApplicationContext();
        synchronized (app) {
            if (app.database == null)
                app.database = new ApiClient(app);
            return app.database;
        }
    }
}
