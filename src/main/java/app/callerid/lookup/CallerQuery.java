/*
 * Runs the data part of one pending lookup after any contact lookup is done. It converts the
 * number to E.164 and answers from stored data when that is fresh and flag 32 is not set.
 * Otherwise it prepares a repository ResultCallback and feeds it either a supplied JSON response,
 * posted to the main thread, or an optional offline-database lookup together with an online
 * request. Every outcome ends in onLookupDone, which builds one CallerInfo and hands it to all of
 * the pending request's callbacks in order.
 */
package app.callerid.lookup;

import android.text.TextUtils;
import android.text.format.DateUtils;

import app.analytics.api.ApiClient;
import app.valdafen.OfflineLookupTask;
import app.util.PhoneNumbers;
import com.galsatro.callerid.App;
import com.galsatro.callerid.data.offline.OfflineDatabase;

import org.json.JSONObject;

public class CallerQuery implements Runnable {
	public final PendingRequest pending;
	public final int flags;
	public final JSONObject json;
	public final CallerInfo.CallerInfoListener listener;

	public CallerQuery(PendingRequest pending, int flags, JSONObject json, CallerInfo.CallerInfoListener listener) {
		this.pending = pending;
		this.flags = flags;
		this.json = json;
		this.listener = listener;
	}

	@Override
	public void run() {
		// pending.contact is read only at this point, after LookupTask has set it, so the result
		// carries the contact match.
		final CallerInfoRepository.LookupListener cb = new CallerInfoRepository.LookupListener() {
			@Override
			public void onLookupDone(CachedCallerData cachedData, String errorMessage) {
				if (cachedData != null) {
					cachedData.unpack();
				}
				CallerInfo result = new CallerInfo(pending.context, listener, pending.number, pending.contact, cachedData);
				for (CallerInfoCache.CompletionListener l : pending.callbacks) {
					l.onResult(result, errorMessage);
				}
			}
		};

		CallerInfoRepository repository = this.pending.offlineCache;
		String phoneNumber = this.pending.number;
		String querySource = this.pending.querySource;
		int flags = this.flags;
		JSONObject json = this.json;

		String phoneNumberE164 = PhoneNumbers.toE164(repository.context, phoneNumber);
		if (TextUtils.isEmpty(phoneNumberE164)) {
			cb.onLookupDone(null, "Unable to convert number to international format");
			return;
		}

		// Check the stored data; flag 8 accepts it at any age
		CachedCallerData cachedCaller = repository.findCallerInfo(phoneNumberE164, false);
		// Fresh means less than a day old, or any age under flag 8.
		boolean storedDataUsable = cachedCaller != null &&
				(0 != (flags & 8) ||
						System.currentTimeMillis() < cachedCaller.timestamp + DateUtils.DAY_IN_MILLIS);

		// Answer from the stored data unless flag 32 forces a refresh
		if ((flags & 32) == 0 && storedDataUsable) {
			cb.onLookupDone(cachedCaller, null);
			return;
		}

		CallerInfoRepository.ResultCallback handler =
				repository.new ResultCallback(cachedCaller, phoneNumberE164, querySource, cb);

		// Flag 16 allows the offline database when it is newer than the stored data
		if ((flags & 16) != 0) {
			OfflineDatabase db = new OfflineDatabase(repository.context);
			// An offline database with timestamp 0 is never used.
			if (db.getTimestamp() != 0 && (cachedCaller == null ||
					cachedCaller.timestamp < db.getTimestamp())) {
				handler.offlineDatabase = db;
			}
		}

		if (json != null) {
			handler.cachedJson = json;
		}

		// A supplied response, such as the one ResponseHandler passes, skips both the offline and
		// the online lookups.
		if (handler.cachedJson != null) {
			// Use in-memory data
			repository.mainHandler.post(new CallbackRunner(handler));
		} else {
			// Check local database, if available
			if (handler.offlineDatabase != null) {
				OfflineLookupTask task = new OfflineLookupTask(handler.offlineDatabase, phoneNumberE164, handler);
				task.execute();
			} else {
				// Without a database, the offline step is recorded as already done.
				handler.offlineChecked = true;
			}

			// Initiate online request
			String query = "https://api.example/api/v1/query/" + phoneNumberE164;
			if (!TextUtils.isEmpty(querySource)) {
				query += "?querysource=" + querySource;
			}
			// The online request is sent on this path even when an offline lookup is also running.
			ApiClient apiClient = App.getApiClient(repository.context);
			apiClient.fetchData(0, query, null, System.currentTimeMillis(), handler);
		}
	}
}
