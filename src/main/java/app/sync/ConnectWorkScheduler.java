package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import app.data.AppPreferences;

import com.galsatro.callerid.connect.NizeConnectPictureWork;
import com.galsatro.callerid.connect.NizeConnectWork;
import com.galsatro.callerid.connect.NizeDisconnectWork;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class ConnectWorkScheduler {

    /**
     * Runs on AsyncTask's shared pool because isWorkScheduled blocks on a future; calling this
     * from the main thread therefore returns at once.
     */
    public static void scheduleConnectSync(Context appContext, final AppPreferences prefs) {
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Context context = appContext;
                boolean enable = isSyncEnabled(prefs);

                NetworkType networkType = NetworkType.CONNECTED;
                WorkManager workManager = WorkManager.getInstance(context);

                // Reschedules only when the current state disagrees with the preference, so
                // repeated calls with an unchanged setting leave existing work alone.
                if (isWorkScheduled(context, "NizeConnect") != enable) {
                    // Cancel the unique work of this name
                    workManager.cancelUniqueWork("NizeConnect");

                    // Enabled: a daily periodic sync that only runs with a CONNECTED network.
                    if (enable) {
                        WorkRequest.Builder builder =
                            new PeriodicWorkRequest.Builder(NizeConnectWork.class, 1, TimeUnit.DAYS);
                        Constraints.Builder constraints = new Constraints.Builder();
                        constraints.setRequiredNetworkType(networkType);
                        builder.setConstraints(constraints.build());
                        // isWorkScheduled only counts entries tagged "NizeConnect"; without this
                        // tag the sync would never look scheduled, and every call would cancel and
                        // re-enqueue it.
                        builder.addTag("NizeConnect");

                        workManager.enqueueUniquePeriodicWork(
                            "NizeConnect",
                            ExistingPeriodicWorkPolicy.REPLACE,
                            (PeriodicWorkRequest) builder.build()
                        );
                    } else {
                        // Disabled: a one-off disconnect job, enqueued under the same name the
                        // periodic sync used.
                        WorkRequest.Builder builder =
                            new OneTimeWorkRequest.Builder(NizeDisconnectWork.class);
                        Constraints.Builder constraints = new Constraints.Builder();
                        constraints.setRequiredNetworkType(networkType);
                        builder.setConstraints(constraints.build());

                        workManager.enqueueUniqueWork(
                            "NizeConnect",
                            ExistingWorkPolicy.REPLACE,
                            (OneTimeWorkRequest) builder.build()
                        );
                    }
                }

                if (isWorkScheduled(context, "NizeConnectPicture") != enable) {
                    // Cancel the unique work of this name
                    workManager.cancelUniqueWork("NizeConnectPicture");

                    // Unlike the main sync, disabling only cancels picture work; no counterpart
                    // job is enqueued.
                    if (enable) {
                        WorkRequest.Builder builder =
                            new PeriodicWorkRequest.Builder(NizeConnectPictureWork.class, 1, TimeUnit.DAYS);
                        Constraints.Builder constraints = new Constraints.Builder();
                        constraints.setRequiresBatteryNotLow(true);
                        // Stricter than the main sync: picture uploads wait for an UNMETERED
                        // network as well as the flag set just above.
                        constraints.setRequiredNetworkType(NetworkType.UNMETERED);
                        builder.setConstraints(constraints.build());
                        // Tagged "NizeConnect" as well, because isWorkScheduled skips entries
                        // without that tag, and "NizeConnectPicture" so that it is found by it.
                        builder.addTag("NizeConnect");
                        builder.addTag("NizeConnectPicture");

                        workManager.enqueueUniquePeriodicWork(
                            "NizeConnectPicture",
                            ExistingPeriodicWorkPolicy.REPLACE,
                            (PeriodicWorkRequest) builder.build()
                        );
                    }
                }
            }
        });
    }

    /**
     * Defaults to false, so sync stays off until the preference has been set.
     */
    public static boolean isSyncEnabled(AppPreferences prefs) {
        return prefs.preferences.getBoolean("nizeConnectEnabled", false);
    }

    /**
     * Blocks until the status list is ready. A failed or interrupted lookup leaves the list empty,
     * which reads as not scheduled.
     */
    public static boolean isWorkScheduled(Context context, String tag) {
        List<WorkInfo> statuses = Collections.emptyList();
        try {
            statuses = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
        } catch (ExecutionException | InterruptedException e) {
            // ignore
        }
        boolean running = false;
        for (WorkInfo status : statuses) {
            if (!status.getTags().contains("NizeConnect")) {
                continue;
            }
            WorkInfo.State state = status.getState();
            // Only RUNNING or ENQUEUED count; any other state, or no entries at all, gives false.
            running |= (state == WorkInfo.State.RUNNING) | (state == WorkInfo.State.ENQUEUED);
        }
        return running;
    }
}
