/*
 * Robolectric tests of the offline caller database. They cover the check worker broadcasting an
 * offered database, and the download worker storing the file and its info, refusing a file whose
 * SHA-1 does not match, and removing the stored database when the region has none. They also check
 * that the caller info cache answers from the file once the server is down. Workers run directly
 * on one background thread, with a progress updater that records each status string. SIM and
 * network country are both us, so the region stored is US.
 */
package com.galsatro.callerid.data.offline;

import static com.galsatro.callerid.TestPhone.report;
import static com.galsatro.callerid.TestPhone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import app.callerid.lookup.CallerInfo;
import app.callerid.lookup.CallerInfoCache;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.TestPhone;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import server.CallerServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineDatabaseTest {
    static final String NUMBER = "+12015550123";
    static final String OTHER = "+12015550177";
    Application app;
    CallerServer server;
    /**
     * Status strings the download worker reports, in order; tests check the first and the last.
     */
    final List<String> progress = new ArrayList<>();
    final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        TestPhone.signedIn(true);
        server = TestPhone.startServer();
    }

    @After
    public void tearDown() {
        background.shutdown();
        if (server != null)
            server.stop();
    }

    /**
     * Reads a URL directly, so the server's info and file can be compared with what the app
     * stored.
     */
    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Builds the worker as WorkManager does and lets it run on a background thread. */
    ListenableWorker.Result run(Class<? extends ListenableWorker> type) throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, background, null, null,
                (context, id, data) -> {
                    progress.add(data.getString("status"));
                    return null;
                }, null);
        ListenableWorker.Result result = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, type.getName(), params).startWork().get(10, TimeUnit.SECONDS);
        // Idling after the worker finishes delivers broadcasts and other work it posted to the
        // main thread before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Result equality compares output data, so tests match the exact status message.
     */
    static ListenableWorker.Result failure(String status) {
        return ListenableWorker.Result.failure(new Data.Builder().putString("status", status).build());
    }

    @Test
    public void checkBroadcastsTheOfferedDatabase() throws Exception {
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.galsatro.callerid_action_offline_database_available"));

        // With no reports the server offers nothing: the check succeeds but broadcasts nothing.
        assertEquals(ListenableWorker.Result.success(), run(CheckDatabaseWork.class));
        assertTrue(heard.isEmpty());

        report(server, "another-user", NUMBER, "Acme Loans", "Offers loans every day", 8);
        assertEquals(ListenableWorker.Result.success(), run(CheckDatabaseWork.class));
        assertEquals(1, heard.size());
        // The broadcast's size and timestamp extras must equal size and timeCreated from the
        // server's US info.
        JSONObject info = new JSONObject(new String(get(server.baseUrl() + "/api/v1/regionalDbInfo?country=US"), StandardCharsets.UTF_8));
        assertEquals(info.getLong("size"), heard.get(0).getLongExtra("com.galsatro.callerid_extra_offline_database_size", 0));
        assertEquals(info.getLong("timeCreated"), heard.get(0).getLongExtra("com.galsatro.callerid_extra_offline_database_timestamp", 0));

        server.stop();
        server = null;
        // An unreachable server makes the check fail with a status message and sends no further
        // broadcast.
        ListenableWorker.Result failed = run(CheckDatabaseWork.class);
        assertNotNull(((ListenableWorker.Result.Failure) failed).getOutputData().getString("status"));
        assertEquals(1, heard.size());
    }

    @Test
    public void downloadStoresFileAndInfoThenOfflineLookupFindsCallers() throws Exception {
        report(server, "another-user", NUMBER, "Acme Loans", "Offers loans every day", 8);
        report(server, "another-user", OTHER, "Pizza Place", "Delivers pizza", 2);
        CallerInfoCache cache = App.getCallerInfoCache(app);
        // Before the download the cache holds a result without a profile for this number; the last
        // assertion shows the download replaces it.
        assertNull(cache.getCallerInfo(OTHER, true).profile);

        assertEquals(ListenableWorker.Result.success(), run(DownloadDatabaseWork.class));
        // The info lands in the default preferences file, named after the package plus
        // _preferences, under offlineDB.
        JSONObject info = new JSONObject(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("offlineDB", "{}"));
        assertEquals("US", info.getString("region"));
        assertEquals(app.getString(R.string.progress_offline_db_query), progress.get(0));
        // The assertion message is the last status itself, so a failure shows what was reported
        // instead of 100%.
        assertTrue(progress.get(progress.size() - 1), progress.get(progress.size() - 1).endsWith(": 100%"));
        // The greedy pattern strips everything up to the last slash of ref's path, so a ref ending
        // in /files/changed.db gives the file name changed.db.
        File file = new File(OfflineDatabase.getDatabaseDir(app), new URL(info.getString("ref")).getPath().replaceAll(".*/", ""));
        assertArrayEquals(get(info.getString("ref")), Files.readAllBytes(file.toPath()));
        // Exactly one file is in the database directory, so nothing is left behind beside the
        // download.
        assertEquals(1, OfflineDatabase.getDatabaseDir(app).list().length);
        assertEquals(info.getLong("timeCreated"), new OfflineDatabase(app).getTimestamp());

        // The phone is offline: the downloaded file answers through nize
        server.stop();
        server = null;
        List<CallerInfo> results = new ArrayList<>();
        // The result comes back through the callback, possibly off the main thread; waitFor idles
        // the looper until it arrives.
        cache.fetchCallerInfo(NUMBER, "incalloverlay", 20, (result, error) -> results.add(result), null);
        waitFor(() -> !results.isEmpty());
        assertEquals("Acme Loans", results.get(0).displayName);
        assertEquals(8, results.get(0).profile.score);
        assertEquals("Offers loans every day", results.get(0).comments[0].text);
        // The empty result held from before the download is older than the database
        assertEquals("Pizza Place", cache.getCallerInfo(OTHER, true).profile.displayName);
    }

    @Test
    public void changedFileIsRefusedAndTheStoredOneKept() throws Exception {
        report(server, "another-user", NUMBER, "Acme Loans", "Offers loans every day", 8);
        assertEquals(ListenableWorker.Result.success(), run(DownloadDatabaseWork.class));
        long stored = new OfflineDatabase(app).getTimestamp();

        // Both lines have the same length, because the two names have four letters each. The
        // advertised size therefore matches the changed file, and only the SHA-1 check can refuse
        // it.
        byte[] good = (NUMBER + "\t{\"info\":{\"name\":\"Good\"}}\n").getBytes(StandardCharsets.UTF_8);
        byte[] changed = (NUMBER + "\t{\"info\":{\"name\":\"Evil\"}}\n").getBytes(StandardCharsets.UTF_8);
        // A second server on a free loopback port answers /files/ paths with the changed bytes and
        // any other path with the info reply.
        HttpServer changing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + changing.getAddress().getPort();
        // timeCreated is one second newer than the stored database, and size and sha1 describe the
        // good bytes, not the ones served.
        byte[] reply = new JSONObject().put("found", true).put("region", "US").put("size", good.length)
                .put("timeCreated", stored + 1000).put("ref", base + "/files/changed.db")
                .put("sha1", sha1(good)).toString().getBytes(StandardCharsets.UTF_8);
        changing.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().startsWith("/files/") ? changed : reply;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        changing.start();
        // This overrides the property startServer set, so the worker talks to the changing server
        // instead.
        System.setProperty("callerid.server", base);
        try {
            assertEquals(failure(app.getString(R.string.error_offline_db_checksum_fail)), run(DownloadDatabaseWork.class));
        } finally {
            // Stopped in finally, so the port is freed even if the assertion fails.
            changing.stop(0);
        }
        // The refused download leaves the earlier database in place: one file, the old timestamp,
        // and lookups still find the report.
        assertEquals(1, OfflineDatabase.getDatabaseDir(app).list().length);
        assertEquals(stored, new OfflineDatabase(app).getTimestamp());
        assertTrue(new OfflineDatabase(app).lookupNumber(NUMBER).contains("Acme Loans"));
    }

    @Test
    public void regionWithoutDatabaseRemovesTheStoredOne() throws Exception {
        report(server, "another-user", NUMBER, "Acme Loans", "Offers loans every day", 8);
        assertEquals(ListenableWorker.Result.success(), run(DownloadDatabaseWork.class));
        assertNotNull(new OfflineDatabase(app).lookupNumber(NUMBER));

        // The only report is withdrawn, so the server has no database left
        TestPhone.request(server, "POST", "removeComment/" + NUMBER, "another-user", new JSONObject());
        // The run still succeeds, but it deletes the file and its info.
        assertEquals(ListenableWorker.Result.success(), run(DownloadDatabaseWork.class));
        assertEquals(0, OfflineDatabase.getDatabaseDir(app).list().length);
        // With nothing stored the timestamp reads 0 and lookups return null, so hasNewerDatabase
        // from 0 is false.
        assertEquals(0, new OfflineDatabase(app).getTimestamp());
        assertNull(new OfflineDatabase(app).lookupNumber(NUMBER));
        assertFalse(OfflineDatabase.hasNewerDatabase(app, 0));
    }

    /**
     * Lowercase hex of the SHA-1 digest, two digits per byte and 40 characters in all, the form
     * the reply's sha1 field carries.
     */
    static String sha1(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
