/*
 * Main screen with bottom-navigation tabs for the call log, search, blocked list and more options.
 * The chosen tab is stored in preferences and, on a fresh launch, reopened. Unless a tutorial is
 * launched, each start registers a local receiver for offline-database announcements, logs
 * analytics, and, when online and more than a day has passed since the last check, enqueues a
 * unique database-check work. The receiver compares an announced database's timestamp with the
 * stored database and asks whether to download it. The receiver is registered in onStart and
 * unregistered in onStop.
 */
package com.galsatro.callerid.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.analytics.Analytics;
import app.data.AppPreferences;
import app.tutorial.TutorialUtils;
import app.ui.feedback.ToolbarActivity;
import app.ui.fragments.BlacklistFragment;
import app.ui.fragments.CallLogFragment;
import app.ui.fragments.MoreOptionsFragment;
import app.ui.fragments.SearchFragment;
import app.util.SupportUtils;

import com.galsatro.callerid.R;
import com.galsatro.callerid.data.offline.CheckDatabaseWork;
import com.galsatro.callerid.data.offline.DownloadDatabaseWork;
import com.galsatro.callerid.data.offline.OfflineDatabase;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ToolbarActivity {
    /**
     * An inner class, so onReceive can use the activity as the dialog context.
     */
    public final OfflineDatabaseReceiver offlineDbReceiver = new OfflineDatabaseReceiver();
    public AppPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();

        settings = new AppPreferences(this);
        final BottomNavigationView bottomNavigations = findViewById(R.id.bottom_navigation);
        bottomNavigations.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Any unknown item id falls through to the call log.
                final Fragment nextFragment;
                switch (item.getItemId()) {
                    case R.id.mi_view_blocked:
                        nextFragment = new BlacklistFragment();
                        break;
                    case R.id.mi_view_search:
                        nextFragment = new SearchFragment();
                        break;
                    case R.id.mi_view_more:
                        nextFragment = new MoreOptionsFragment();
                        break;
                    case R.id.mi_view_calllog:
                    default:
                        nextFragment = new CallLogFragment();
                        break;
                }
                replaceFragment(nextFragment, false);
                // Stored codes are 1 for search, 2 for blocked and 0 for everything else,
                // including More, so More is never reopened on launch.
                settings.preferences.edit().putLong("lastSelectedFragment", item.getItemId() == R.id.mi_view_search ? 1 : item.getItemId() == R.id.mi_view_blocked ? 2 : 0).apply();
                return true;
            }
        });

        // This window flag only exists from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Only a fresh creation picks a tab; on recreation the fragment manager restores the
        // fragment already shown.
        if (savedInstanceState == null) {
            int startTab = -1;
            final Fragment nextFragment;
            // A missing key reads as -1 and, like code 0, opens the call log.
            switch ((int) settings.preferences.getLong("lastSelectedFragment", -1)) {
                case 1:
                    nextFragment = new SearchFragment();
                    startTab = R.id.mi_view_search;
                    break;
                case 2:
                    nextFragment = new BlacklistFragment();
                    startTab = R.id.mi_view_blocked;
                    break;
                default:
                    nextFragment = new CallLogFragment();
                    startTab = R.id.mi_view_calllog;
                    break;
            }
            replaceFragment(nextFragment, false);
            if (startTab != -1)
                bottomNavigations.setSelectedItemId(startTab);
        }

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // When a tutorial was launched, the receiver registration, database check and analytics
        // are all skipped for this start.
        if (TutorialUtils.launchNextTutorial(this))
            return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(offlineDbReceiver, new IntentFilter("com.galsatro.callerid_action_offline_database_available"));

        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, which counts as offline.
        final boolean online = activeInfo != null && activeInfo.isConnected();
        if (online) {
            final SharedPreferences prefs = settings.preferences;
            final long lastCheckTime = prefs.getLong("lastOfflineDatabaseCheckTime", 0);
            final long currentTime = System.currentTimeMillis();
            // Checks run at most once a day: with lastCheckTime 0 on a first run the check always
            // runs. The time is saved before the work is enqueued, so the next check waits a full
            // day regardless of how this one ends.
            if (currentTime - lastCheckTime > DateUtils.DAY_IN_MILLIS) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastOfflineDatabaseCheckTime", currentTime);
                editor.apply();

                WorkManager workManager = WorkManager.getInstance(this);
                // Finished work records are pruned, and REPLACE cancels any pending check under
                // the same unique name before enqueuing this one.
                workManager.pruneWork();
                final OneTimeWorkRequest dbCheckWork = new OneTimeWorkRequest.Builder(CheckDatabaseWork.class)
                        .build();
                workManager.enqueueUniqueWork("NizeCheckOfflineDatabase", ExistingWorkPolicy.REPLACE, dbCheckWork);
            }
        }
        Analytics.logCode(6, SupportUtils.getDeviceInfo(), null);
        Analytics.logDayRetention(settings);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Pairs with the registration in onStart, so no announcement reaches a stopped activity.
        broadcastManager.unregisterReceiver(offlineDbReceiver);
    }

    @Override
    public int getBackNavigationIcon() {
        return R.drawable.ic_arrow_back_white_24dp;
    }

    @Override
    public void onRootNavigationClick() {
    }

    @Override
    public int getRootNavigationIcon() {
        return -1;
    }

    public class OfflineDatabaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final Context activity = MainActivity.this;
            // Missing extras read as 0.
            final long timeCreated = intent.getLongExtra("com.galsatro.callerid_extra_offline_database_timestamp", 0);
            final long size = intent.getLongExtra("com.galsatro.callerid_extra_offline_database_size", 0);
            // This is the default SharedPreferences file name, so it reads the same preferences as
            // the rest of the app.
            final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            OfflineDatabase.RegionalDbInfo currentDb;
            try {
                // A missing "offlineDB" value parses as an empty string and throws; the stored
                // database counts as current only if it has a file name, the file exists in the
                // database directory and its found flag is set.
                final OfflineDatabase.RegionalDbInfo db = new OfflineDatabase.RegionalDbInfo(new JSONObject(prefs.getString("offlineDB", "")));
                currentDb = db.fileName != null && (new File(OfflineDatabase.getDatabaseDir(activity), db.fileName).exists()) && db.found ? db : null;
            } catch (JSONException | MalformedURLException e) {
                currentDb = null;
            }
            final long currentTimestamp = currentDb != null ? currentDb.timeCreated : 0;
            // The dialog appears only for a newer announcement; with no current database the
            // timestamp is 0, so any positive announced timestamp qualifies.
            if (currentTimestamp < timeCreated) {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.confirm_new_offline_db_available, SupportUtils.formatFileSize(size)))
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // "Yes" enqueues the download work; "Later" only dismisses the
                                // dialog.
                                DownloadDatabaseWork.enqueue(activity);
                            }
                        })
                        .setNegativeButton(R.string.btn_later, null)
                        .show();
            }
        }
    }
}
