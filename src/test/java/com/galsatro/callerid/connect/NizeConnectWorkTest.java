/*
 * Robolectric tests that run the connect, connect-picture and disconnect workers directly against
 * the local server and a contacts provider holding test rows. They check what the server then
 * holds for local-user and which result each worker returns when packing or sending fails. Each
 * run builds WorkerParameters by hand, starts the worker through the default factory and waits up
 * to 10 s for its result.
 */
package com.galsatro.callerid.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.galsatro.callerid.TestPhone;

import app.analytics.Analytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import server.CallerServer;

@RunWith(RobolectricTestRunner.class)
public class NizeConnectWorkTest {
    Application app;
    CallerServer server;
    /**
     * The single thread serves as each worker's background executor; tearDown shuts it down.
     */
    final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server files this signed-in user's uploads under local-user.
        TestPhone.signedIn(true);
        server = TestPhone.startServer();
    }

    @After
    public void tearDown() {
        background.shutdown();
        if (server != null)
            server.stop();
    }

    ListenableWorker.Result run(Class<? extends ListenableWorker> type) throws Exception {
        // No input data and no tags, run attempt 0, and the executor given as the background
        // thread. The remaining collaborators are left null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, background, null, null, null, null);
        // The default factory builds the worker class by reflection. startWork returns a future,
        // so get blocks for up to 10 s and throws TimeoutException if it never completes.
        return WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, type.getName(), params).startWork().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void connectSendsContactsAndPicturesThenDisconnectDropsThem() throws Exception {
        File photo = new File(app.getFilesDir(), "alice.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Three phone rows for two contacts. The first two rows share contact ID 1, so the server
        // should hold two contacts, the first with both numbers in row order.
        TestPhone.Rows phone = TestPhone.contacts()
                .add(Phone.CONTACT_ID, "1", Phone.DISPLAY_NAME, "Alice", Phone.NUMBER, "+12015550123", Phone.PHOTO_THUMBNAIL_URI, "file://" + photo)
                .add(Phone.CONTACT_ID, "1", Phone.DISPLAY_NAME, "Alice", Phone.NUMBER, "+12015550124")
                .add(Phone.CONTACT_ID, "2", Phone.DISPLAY_NAME, "Bob", Phone.NUMBER, "+12015550177");

        assertEquals(ListenableWorker.Result.success(), run(NizeConnectWork.class));
        List<Object> contacts = server.contacts("local-user");
        assertEquals(2, contacts.size());
        assertEquals("Alice", ((Map<?, ?>) contacts.get(0)).get("name"));
        assertEquals(Arrays.asList("+12015550123", "+12015550124"), ((Map<?, ?>) contacts.get(0)).get("numbers"));
        assertEquals(Arrays.asList("+12015550177"), ((Map<?, ?>) contacts.get(1)).get("numbers"));

        // The test provider ignores the selection "has a photo"
        phone.rows.removeIf(row -> row.get(Phone.PHOTO_THUMBNAIL_URI) == null);
        // Only the row pointing at the three-byte file is left, so exactly one picture is sent.
        assertEquals(ListenableWorker.Result.success(), run(NizeConnectPictureWork.class));
        Map<?, ?> picture = (Map<?, ?>) server.pictures("local-user").get(0);
        assertEquals("+12015550123", picture.get("number"));
        // The picture is sent as the file's bytes in standard Base64, where three bytes encode to
        // four characters.
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}), picture.get("picture"));

        assertEquals(ListenableWorker.Result.success(), run(NizeDisconnectWork.class));
        // Disconnect removes both uploads, so the server holds neither for the user.
        assertNull(server.contacts("local-user"));
        assertNull(server.pictures("local-user"));
    }

    @Test
    public void packFailureFailsAndSendFailureRetries() throws Exception {
        // No contacts provider: nothing to pack
        assertEquals(ListenableWorker.Result.failure(), run(NizeConnectWork.class));
        // From here packing succeeds, so the later results depend only on sending.
        TestPhone.contacts().add(Phone.CONTACT_ID, "1", Phone.DISPLAY_NAME, "Alice", Phone.NUMBER, "+12015550123");
        // Signed out: the server answers 200 with success false, a refused send
        TestPhone.signedIn(false);
        // Clearing the log makes entry 0 the analytics event of this run.
        ShadowLog.clear();
        assertEquals(ListenableWorker.Result.retry(), run(NizeConnectWork.class));
        // The logged info is the server's JSON reply, which separates a refused send (a 200 answer
        // with success false) from a connection failure. Both lead to retry.
        assertEquals("cc_nconnect_attempt_send_failure info={\"success\":false,\"message\":\"Not signed in\"}",
                ShadowLog.getLogsForTag(Analytics.TAG).get(0).msg);
        assertNull(server.contacts("local-user"));
        // A stopped server makes the connection fail, and connect and disconnect both answer
        // retry. Setting the field to null keeps tearDown from stopping it again.
        server.stop();
        server = null;
        assertEquals(ListenableWorker.Result.retry(), run(NizeConnectWork.class));
        assertEquals(ListenableWorker.Result.retry(), run(NizeDisconnectWork.class));
    }
}
