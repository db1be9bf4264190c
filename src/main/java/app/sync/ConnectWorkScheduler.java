package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import app.data.AppPreferences;

import com.galsatro.callerid.connect.NizeConnectPictureWork;
import com.galsatro.callerid.connect.NizeConnectWork;
import com.galsatro.callerid.connect.NizeDisconnectWork;

import e.f0.k_2;
import e.f0.n;
import e.f0.q;
import e.f0.s;
import e.f0.v.l;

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

                k_2 networkType = k_2.CONNECTED;
                l workManager = l.d(context);

                // Reschedules only when the current state disagrees with the preference, so
                // repeated calls with an unchanged setting leave existing work alone.
                if (isWorkScheduled(context, "NizeConnect") != enable) {
                    // Cancel all work carrying this tag
                    e.f0.v.t.b_2 cancelTask = new e.f0.v.t.b_2(workManager, "NizeConnect", true);
                    ((e.f0.v.t.v.b_2) workManager.g).a.execute(cancelTask);

                    // Enabled: a daily periodic sync that only runs with a CONNECTED network.
                    if (enable) {
                        s.a builder =
                            new n.a(NizeConnectWork.class, 1, TimeUnit.DAYS);
                        e.f0.c.a constraints = new e.f0.c.a();
                        constraints.a = networkType;
                        builder.b.l = new e.f0.c(constraints);
                        // isWorkScheduled only counts entries tagged "NizeConnect"; without this
                        // tag the sync would never look scheduled, and every call would cancel and
                        // re-enqueue it.
                        builder.c.add("NizeConnect");

                        workManager.c(
                            "NizeConnect",
                            1,
                            (n) builder.a()
                        );
                    } else {
                        // Disabled: a one-off disconnect job, enqueued under the same name the
                        // periodic sync used.
                        s.a builder =
                            new e.f0.l.a(NizeDisconnectWork.class);
                        e.f0.c.a constraints = new e.f0.c.a();
                        constraints.a = networkType;
                        builder.b.l = new e.f0.c(constraints);

                        workManager.a(
                            "NizeConnect",
                            1,
                            (e.f0.l) builder.a()
                        );
                    }
                }

                if (isWorkScheduled(context, "NizeConnectPicture") != enable) {
                    // Cancel all work carrying this tag
                    e.f0.v.t.b_2 cancelTask = new e.f0.v.t.b_2(workManager, "NizeConnectPicture", true);
                    ((e.f0.v.t.v.b_2) workManager.g).a.execute(cancelTask);

                    // Unlike the main sync, disabling only cancels picture work; no counterpart
                    // job is enqueued.
                    if (enable) {
                        s.a builder =
                            new n.a(NizeConnectPictureWork.class, 1, TimeUnit.DAYS);
                        e.f0.c.a constraints = new e.f0.c.a();
                        constraints.b = true;
                        // Stricter than the main sync: picture uploads wait for an UNMETERED
                        // network as well as the flag set just above.
                        constraints.a = k_2.UNMETERED;
                        builder.b.l = new e.f0.c(constraints);
                        // Tagged "NizeConnect" rather than "NizeConnectPicture" because
                        // isWorkScheduled skips entries without that tag.
                        builder.c.add("NizeConnect");

                        workManager.c(
                            "NizeConnectPicture",
                            1,
                            (n) builder.a()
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
        List<q> statuses = Collections.emptyList();
        try {
            statuses = (List<q>) ((e.f0.v.t.u.a) l.d(context).e(tag)).get();
        } catch (ExecutionException | InterruptedException e) {
            // ignore
        }
        boolean running = false;
        for (q status : statuses) {
            if (!status.d.contains("NizeConnect")) {
                continue;
            }
            q.a state = status.b_4;
            // Only RUNNING or ENQUEUED count; any other state, or no entries at all, gives false.
            running |= (state == q.a.RUNNING) | (state == q.a.ENQUEUED);
        }
        return running;
    }
}
