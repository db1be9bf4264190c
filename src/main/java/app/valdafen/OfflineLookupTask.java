/*
 * Runs an offline number lookup on a background thread and feeds the answer to a pending lookup
 * callback on the main thread. The listener must be a CallerInfoRepository.ResultCallback whose
 * offlineDatabase is set, since both are used without checks; invalid JSON becomes an empty object
 * and no answer becomes null.
 */
package app.valdafen;

import android.os.AsyncTask;

import app.callerid.lookup.CallerInfoRepository;

import com.galsatro.callerid.data.offline.OfflineDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineLookupTask extends AsyncTask<Void, Void, String> {
    public final OfflineDatabase database;
    public final String number;
    public final OfflineDatabase.Callback listener;

    public OfflineLookupTask(OfflineDatabase database, String number, OfflineDatabase.Callback listener) {
        this.database = database;
        this.number = number;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return database.lookupNumber(number);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        CallerInfoRepository.ResultCallback callback = (CallerInfoRepository.ResultCallback) listener;
        callback.offlineChecked = true;
        JSONObject json;
        if (result != null) {
            json = new JSONObject();
            try {
                json = new JSONObject(result);
            } catch (JSONException ignored) {
            }
        } else {
            json = null;
        }
        // The record is stamped with the offline database's own timestamp so ResultCallback can
        // compare it with the remote answer.
        callback.handleResult(json, callback.offlineDatabase.getTimestamp(), null);
    }

}
