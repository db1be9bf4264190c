/*
 * Keeps metadata for the downloaded regional database in shared preferences under "offlineDB" and
 * answers number lookups from that file through the native query method. RegionalDbInfo parses the
 * server's JSON. saveInfo stores that same JSON, which the constructor and hasNewerDatabase parse
 * again, dropping it when its file is absent from getDatabaseDir. lookupNumber loads the "nize"
 * library before each query.
 */
package com.galsatro.callerid.data.offline;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.SupportUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineDatabase {

	/**
	 * Implemented in native code; lookupNumber passes it the absolute path of the database file as
	 * source.
	 */
	public final native String query(Context context, String source, String phoneNumber);

	public interface Callback {
	}

	public static class RegionalDbInfo {
		public final JSONObject json;
		public final boolean found;
		public final String region;
		public final String sha1;
		public final String fileName;
		public final Long size;
		public final Long timeCreated;
		public final URL url;

		/**
		 * "found" is always required. When it is false all other fields stay null and no other key
		 * is read; when true, region, sha1, size, timeCreated and ref are required and a missing
		 * one throws JSONException.
		 */
		public RegionalDbInfo(JSONObject json) throws JSONException, MalformedURLException {
			this.json = json;
			found = json.getBoolean("found");
			if(!found) {
				region = null;
				sha1 = null;
				fileName = null;
				size = null;
				timeCreated = null;
				url = null;
				return;
			}

			region = json.getString("region");
			sha1 = json.getString("sha1");
			size = json.getLong("size");
			timeCreated = json.getLong("timeCreated");

			url = new URL(json.getString("ref"));
			// The file name is the last segment of the URL's file part; for example
			// "/files/eu/db.bin" gives "db.bin", the name used on disk.
			String fileName = url.getFile();
			fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
			this.fileName = fileName;
		}

		public String getDescription() {
			if(!found)
				return "";

			// The text is the region, the creation day as year-month-day and the formatted size,
			// joined by spaces; it appears in download progress messages.
			String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeCreated));
			String fileSize = SupportUtils.formatFileSize(size);

			return region + " " + date + " " + fileSize;
		}
	}


	public final Context context;
	public final RegionalDbInfo regionalDbInfo;

	public OfflineDatabase(Context context) {
		this.context = context;
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		RegionalDbInfo dbInfo;
		try {
			// An unparsable entry, a not-found entry with no fileName, or a file no longer in the
			// database directory all leave regionalDbInfo null.
			dbInfo = new RegionalDbInfo(new JSONObject(prefs.getString("offlineDB", "")));
			String dbFileName = dbInfo.fileName;
			if(dbFileName == null || !new File(getDatabaseDir(context), dbFileName).exists())
				dbInfo = null;
		} catch(JSONException | MalformedURLException e) {
			dbInfo = null;
		}
		regionalDbInfo = dbInfo;
	}

	public static File getDatabaseDir(Context context) {
		// Being under the cache directory, the file can be removed by the system, after which
		// stored info is treated as absent.
		return new File(context.getCacheDir() + File.separator + "offline_db");
	}
	public static boolean hasNewerDatabase(Context context, long timeCreated) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		RegionalDbInfo dbInfo;
		try {
			dbInfo = new RegionalDbInfo(new JSONObject(prefs.getString("offlineDB", "")));
			String dbFileName = dbInfo.fileName;
			if(dbFileName == null || !new File(getDatabaseDir(context), dbFileName).exists())
				dbInfo = null;
		} catch(JSONException | MalformedURLException e) {
			dbInfo = null;
		}

		// For example a stored timeCreated of 2000 against an argument of 1500 gives true; equal
		// values or no usable stored database give false.
		long newTimeCreated = dbInfo != null && dbInfo.found ? dbInfo.timeCreated : 0;
		return dbInfo != null && dbInfo.found && newTimeCreated > timeCreated;
	}

	public static void saveInfo(Context context, RegionalDbInfo dbInfo) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// The raw server JSON is stored, so reading it back repeats exactly the RegionalDbInfo
		// parsing.
		String json = dbInfo.json.toString();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("offlineDB", json);
		editor.apply();
	}

	public String lookupNumber(String phoneNumber) {
		if(regionalDbInfo == null || !regionalDbInfo.found)
			return null;

		// The lookup needs the native library; without it there is no offline result
		boolean nizeLoaded = false;
		try {
			// The load is attempted on every lookup; any Throwable, such as UnsatisfiedLinkError,
			// is swallowed and leads to null.
			System.loadLibrary("nize");
			nizeLoaded = true;
		} catch(Throwable ignored) { }
		if(!nizeLoaded)
			return null;

		return query(context, new File(getDatabaseDir(context), regionalDbInfo.fileName).getAbsolutePath(), phoneNumber);
	}

	public long getTimestamp() {
		// Returns 0 when there is no usable database, the same value hasNewerDatabase uses as its
		// fallback.
		return regionalDbInfo != null && regionalDbInfo.found ? regionalDbInfo.timeCreated : 0;
	}
}
