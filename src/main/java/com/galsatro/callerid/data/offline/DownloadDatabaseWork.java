/*
 * Downloads the offline database for the device's region. doWork gets the metadata through
 * CheckDatabaseWork.fetchDatabaseInfo, streams the file into a ".tmp" file in
 * OfflineDatabase.getDatabaseDir while hashing it with SHA-1, and compares the hash with the
 * expected one. Only after a match does it delete the other files, rename the temporary file to
 * its final name and save the metadata through OfflineDatabase.saveInfo. Progress and failure
 * messages are all posted under the "status" key.
 */
package com.galsatro.callerid.data.offline;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadDatabaseWork extends Worker {

	public final Context context;

	public DownloadDatabaseWork(Context context, WorkerParameters params) {
		super(context, params);
		this.context = context;
	}

	public static void enqueue(Context context) {
		WorkManager workManager = WorkManager.getInstance(context);
		// pruneWork clears finished work records first; REPLACE cancels any download still queued
		// or running under the same unique name, so only one runs at a time.
		workManager.pruneWork();
		workManager.enqueueUniqueWork("NizeDownloadOfflineDatabase", ExistingWorkPolicy.REPLACE,
				new OneTimeWorkRequest.Builder(DownloadDatabaseWork.class)
						.build());
	}

	@Override
	public Result doWork() {
		setProgress(context.getString(R.string.progress_offline_db_query));
		CheckDatabaseWork.FetchResult fetchResult = CheckDatabaseWork.fetchDatabaseInfo(context);
		OfflineDatabase.RegionalDbInfo offlineDatabase = fetchResult.offlineDatabase;
		if(offlineDatabase == null)
			return failure(fetchResult.errorMessage);

		File dir = OfflineDatabase.getDatabaseDir(context);
		String regionDescription = offlineDatabase.getDescription();
		dir.mkdir();
		// When the server has no database for the region, every file in the directory is removed
		// and the not-found info is saved, so OfflineDatabase then reports no usable database.
		if(!offlineDatabase.found) {
			deleteOldFiles(dir, null);
			OfflineDatabase.saveInfo(context, offlineDatabase);
			return Result.success();
		}

		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		String tmpFileName = null;
		// The temporary file is kept only once the download has passed the checksum
		boolean completed = false;

		try {
			urlConnection = (HttpURLConnection)offlineDatabase.url.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Authorization", "Bearer " + App.getApiClient(context).getIdToken());
			urlConnection.connect();

			int response = urlConnection.getResponseCode();
			// Any status other than 200 fails with the status code inside the message.
			if(response != HttpURLConnection.HTTP_OK)
				return failure(context.getString(R.string.error_offline_db_server_error, urlConnection.getResponseCode()));

			// getContentLength returns -1 when the length is unknown; then one indeterminate
			// message is posted and per-chunk percentages are skipped, which also avoids dividing
			// by zero.
			long size = urlConnection.getContentLength();
			if(size <= 0)
				setProgress(context.getString(R.string.progress_offline_db_download_indeterminate, regionDescription));

			in = urlConnection.getInputStream();

			String fileName = offlineDatabase.fileName;
			tmpFileName = fileName + ".tmp";
			out = new FileOutputStream(new File(dir, tmpFileName));

			MessageDigest digest = MessageDigest.getInstance("SHA-1");

			long total = 0;

			byte[] buffer = new byte[40 * 1024];
			int len = 0;
			while((len = in.read(buffer)) != -1) {
				total += len;

				if(size > 0)
					setProgress(context.getString(R.string.progress_offline_db_download_percent, regionDescription, 100L * total / size));

				digest.update(buffer, 0, len);

				out.write(buffer, 0, len);
			}

			String receivedSha1 = toHex(digest.digest());

			// Case is ignored because toHex produces uppercase digits while the expected value may
			// be lowercase.
			if(!receivedSha1.equalsIgnoreCase(offlineDatabase.sha1))
				return failure(context.getString(R.string.error_offline_db_checksum_fail));

			completed = true;
		} catch(IOException | NoSuchAlgorithmException e) {
			return failure(e.getLocalizedMessage());
		} finally {
			if(out != null) { try { out.close(); } catch(IOException ignored) {} }
			if(in != null) { try { in.close(); } catch(IOException ignored) {} }
			if(urlConnection != null) urlConnection.disconnect();

			// The early returns inside the try also pass through here, so a failed or mismatched
			// download leaves no temporary file behind.
			if(tmpFileName != null && !completed)
				new File(dir, tmpFileName).delete();
		}

		// Reached only after the checksum matched, so tmpFileName is set. Old files go first, then
		// the rename, then the metadata, because OfflineDatabase drops stored info whose file is
		// missing.
		deleteOldFiles(dir, tmpFileName);
		new File(dir, tmpFileName).renameTo(new File(dir, offlineDatabase.fileName));

		OfflineDatabase.saveInfo(context, offlineDatabase);

		return Result.success();
	}

	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two uppercase hex digits, for example {0x0A, (byte) 0xFF} gives "0AFF";
	 * masking with 0xFF stops a negative byte from indexing the table with a negative value.
	 */
	public final String toHex(byte[] bytes) {
		char[] hex = new char[2 * bytes.length];
		for(int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hex[j * 2] = HEX_DIGITS[v >>> 4];
			hex[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hex);
	}

	public final void deleteOldFiles(File dir, String tmpFileName) {
		// With a null name every file is deleted; otherwise all but that one.
		for(File file : dir.listFiles())
			if(tmpFileName == null || !file.getName().equals(tmpFileName))
				file.delete();
	}

	public final Result failure(String message) {
		Data data = new Data.Builder().putString("status", message).build();
		return Result.failure(data);
	}

	public final void setProgress(String message) {
		Data data = new Data.Builder().putString("status", message).build();

		// Post the progress data through the work manager's progress updater on its task executor
		setProgressAsync(data);
	}
}
