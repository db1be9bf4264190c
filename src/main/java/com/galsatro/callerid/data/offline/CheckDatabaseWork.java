/*
 * Asks the server whether an offline caller database exists for the device's region.
 * fetchDatabaseInfo does the synchronous request and parsing and is shared with
 * DownloadDatabaseWork. doWork runs it as a background job: it fails with the message under
 * "status", or succeeds and, when a database exists, sends a local broadcast carrying its size and
 * creation time.
 */
package com.galsatro.callerid.data.offline;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.analytics.api.ApiClient;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;

import java.net.MalformedURLException;
import java.util.Locale;

import org.json.JSONException;

public class CheckDatabaseWork extends Worker {

	/**
	 * Holds either parsed info or an error message; callers test offlineDatabase for null before
	 * reading errorMessage.
	 */
	public static class FetchResult {
		public final OfflineDatabase.RegionalDbInfo offlineDatabase;
		public final String errorMessage;

		public FetchResult(OfflineDatabase.RegionalDbInfo offlineDatabase) {
			this.offlineDatabase = offlineDatabase;
			errorMessage = null;
		}

		public FetchResult(String errorMessage) {
			offlineDatabase = null;
			this.errorMessage = errorMessage;
		}
	}

	public final Context context;

	public CheckDatabaseWork(Context context, WorkerParameters params) {
		super(context, params);
		this.context = context;
	}

	public static FetchResult fetchDatabaseInfo(Context context) {
		ApiClient apiClient = App.getApiClient(context);

		// The region starts as the country of the configuration locale and is replaced by the
		// network country ISO when the telephony service reports a non-empty one; for example a
		// network value "de" wins over a locale "US" and is sent as "DE".
		String region = context.getResources().getConfiguration().locale.getCountry();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
			String tmRegion = tm.getNetworkCountryIso();
			if(!TextUtils.isEmpty(tmRegion))
				region = tmRegion;
		}

		String url = "https://callerdb.example/api/v1/regionalDbInfo";
		// With no region at all, the request carries no country parameter.
		if(!TextUtils.isEmpty(region))
			url = url + "?country=" + region.toUpperCase(Locale.ROOT);
		ApiClient.Response response = apiClient.sendSync(0, url, null, System.currentTimeMillis());

		String error = response.error;
		// Transport or server errors come back as text in response.error and are passed on
		// unchanged.
		if(error != null)
			return new FetchResult(error);

		try {
			// A missing key, bad JSON or an unparsable "ref" URL becomes one localized
			// parsing-failed message instead of an exception.
			return new FetchResult(new OfflineDatabase.RegionalDbInfo(response.json));
		} catch(JSONException | MalformedURLException | NullPointerException e) {
			return new FetchResult(context.getString(R.string.error_response_parsing_failed));
		}
	}

	@Override
	public Result doWork() {
		FetchResult fetchResult = fetchDatabaseInfo(context);
		OfflineDatabase.RegionalDbInfo offlineDatabase = fetchResult.offlineDatabase;
		if(offlineDatabase == null) {
			// The message goes under "status", the same key DownloadDatabaseWork uses for its
			// messages.
			Data data = new Data.Builder().putString("status", fetchResult.errorMessage).build();
			return Result.failure(data);
		}

		// A not-found answer is still a success, only without the broadcast.
		if(offlineDatabase.found) {
			Intent intent = new Intent("com.galsatro.callerid_action_offline_database_available");
			intent.putExtra("com.galsatro.callerid_extra_offline_database_size", fetchResult.offlineDatabase.size);
			intent.putExtra("com.galsatro.callerid_extra_offline_database_timestamp", fetchResult.offlineDatabase.timeCreated);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		return Result.success();
	}

}
