/*
 * Completes a pending lookup from the callback's cached JSON, marking both sources done so
 * handleResult reports to the listener at once.
 */
package app.callerid.lookup;

public class CallbackRunner implements Runnable {
    public final CallerInfoRepository.ResultCallback callback;

    public CallbackRunner(CallerInfoRepository.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.remoteDone = true;
        callback.offlineChecked = true;
        callback.handleResult(callback.cachedJson, System.currentTimeMillis(), null);
    }
}
