/*
 * Runs one AsyncTask at a time under a ten-second throttle. Unless force is set, a call within
 * 10000 ms of the last started run is dropped and newTask never runs. Otherwise the previous task
 * is cancelled with interruption before the new one starts.
 */
package app.util;

import android.os.AsyncTask;

public class TaskRunner<Params, AT extends AsyncTask<Params, ?, ?>> {

    public long lastRunTime = 0;
    public AT task;

    @SafeVarargs
    public final void execute(AT newTask, boolean force, Params... args) {
        long executionTime = System.currentTimeMillis();
        if (!force) {
            if (executionTime - lastRunTime < 10000)
                return;
        }

        if (task != null) {
            task.cancel(true);
            try {
                task.wait();
            } catch (Exception ex) {
            }
        }

        task = newTask;
        task.execute(args);
        // Only started runs update the time: after a run at 0, unforced calls are dropped until
        // 10000.
        lastRunTime = executionTime;
    }
}
