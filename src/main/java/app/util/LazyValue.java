/*
 * Holds a value that create() builds once on demand, either on the calling thread through get() or
 * ahead of time on the AsyncTask thread pool through prefetch().
 */
package app.util;

import android.os.AsyncTask;

public abstract class LazyValue<T> {
    public volatile T value = null;

    public final T get() {
        if (value != null)
            return value;

        load();
        return value;
    }

    public final void prefetch() {
        if (value != null)
            return;

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    /**
     * The lock plus the recheck mean that concurrent get and prefetch calls run create() only
     * once; if create() returns null, the next call tries again.
     */
    public final synchronized void load() {
        if (value == null)
            value = create();
    }

    public abstract T create();
}
