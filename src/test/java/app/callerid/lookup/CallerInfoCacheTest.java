package app.callerid.lookup;

import static com.galsatro.callerid.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.galsatro.callerid.App;
import com.galsatro.callerid.TestPhone;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import server.CallerServer;

@RunWith(RobolectricTestRunner.class)
public class CallerInfoCacheTest {
    static final String NUMBER = "+12015550123";
    Context app;
    CallerServer server;

    /** What one listener heard, in order. */
    static class Heard implements CallerInfoCache.CompletionListener {
        final List<CallerInfo> results = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        public void onResult(CallerInfo result, String error) {
            results.add(result);
            errors.add(error);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        TestPhone.signedIn(true);
        server = TestPhone.startServer();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    Heard fetch(String number, int flags) throws InterruptedException {
        Heard heard = new Heard();
        App.getCallerInfoCache(app).fetchCallerInfo(number, null, flags, heard, null);
        waitFor(() -> !heard.results.isEmpty());
        return heard;
    }

    @Test
    public void knownNumberComesFromServerAndIsCached() throws Exception {
        TestPhone.report(server, "another-user", NUMBER, "Acme Loans", "Offers loans every day", 8);
        List<String> observed = new ArrayList<>();
        App.getCallerInfoCache(app).observers.add((number, result) -> observed.add(number + " " + result.displayName));

        Heard heard = new Heard();
        App.getCallerInfoCache(app).fetchCallerInfo("(201) 555-0123", null, 0,
                new ResultForwarder(App.getCallerInfoCache(app), NUMBER, heard), null);
        waitFor(() -> !heard.results.isEmpty());
        CallerInfo caller = heard.results.get(0);
        assertNull(heard.errors.get(0));
        assertEquals("Acme Loans", caller.displayName);
        assertEquals(8, caller.profile.score);
        assertEquals(1, caller.profile.scoreCount);
        assertEquals(3, caller.profile.callerType);
        assertEquals("Offers loans every day", caller.comments[0].text);
        assertEquals("[" + NUMBER + " Acme Loans]", observed.toString());

        server.stop();
        server = null;
        App.getCallerInfoCache(app).clearCache();
        caller = fetch(NUMBER, 0).results.get(0);
        assertEquals("Acme Loans", caller.displayName);
        assertEquals("Offers loans every day", caller.comments[0].text);
    }

    @Test
    public void contactIsAnsweredFromContacts() throws Exception {
        TestPhone.addContact(TestPhone.contacts(), "Aunt May", NUMBER, "may-key");

        Heard heard = fetch(NUMBER, 0);
        CallerInfo caller = heard.results.get(0);
        assertNull(heard.errors.get(0));
        assertEquals("Aunt May", caller.displayName);
        assertTrue(caller.hasContactName());
        assertEquals("may-key", caller.profile.lookupKey);
    }

    @Test
    public void unknownNumberGivesUnknownCaller() throws Exception {
        TestPhone.report(server, "another-user", "+12015550999", "Someone Else", "Not this number", 5);

        Heard heard = fetch(NUMBER, 0);
        CallerInfo caller = heard.results.get(0);
        assertNull(heard.errors.get(0));
        assertNull(caller.profile);
        assertEquals(0, caller.comments.length);
        assertEquals(NUMBER, caller.phoneNumber);
        assertTrue(caller.displayName, caller.displayName.contains("201") && caller.displayName.contains("0123"));
    }

    @Test
    public void serverErrorReachesListenerAsError() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("callerid.server", "http://127.0.0.1:" + failing.getAddress().getPort());
        List<String> observed = new ArrayList<>();
        App.getCallerInfoCache(app).observers.add((number, result) -> observed.add(number));
        try {
            Heard heard = new Heard();
            App.getCallerInfoCache(app).fetchCallerInfo(NUMBER, null, 0,
                    new ResultForwarder(App.getCallerInfoCache(app), NUMBER, heard), null);
            waitFor(() -> !heard.results.isEmpty());
            assertTrue(heard.errors.get(0), heard.errors.get(0).contains("500"));
            assertNull(heard.results.get(0).profile);
            assertTrue(observed.isEmpty());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void storedRowOlderThanADayIsAskedAgainUnlessAnyAgeIsAccepted() throws Exception {
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3_600_000L;
        CachedCallerData old = new CachedCallerData(NUMBER, dayAndHourAgo, new JSONObject().put("name", "Old Name"),
                new JSONArray(), null);
        App.getCallerInfoCache(app).offlineCache.sessionManager.cacheCallerData(old);
        TestPhone.report(server, "another-user", NUMBER, "New Name", "Changed hands", 2);

        assertEquals("Old Name", fetch(NUMBER, 8).results.get(0).displayName);
        // The in-memory result is as old as its row, so it is not used either
        assertEquals("New Name", fetch(NUMBER, 0).results.get(0).displayName);
        assertEquals("New Name", App.getCallerInfoCache(app).offlineCache.findCallerInfo(NUMBER, false).unpack().json.getString("name"));
    }

    @Test
    public void oneLookupPerNumberInFlight() throws Exception {
        TestPhone.report(server, "another-user", NUMBER, "Acme Loans", "Offers loans every day", 8);
        Heard first = new Heard();
        Heard second = new Heard();
        App.getCallerInfoCache(app).fetchCallerInfo(NUMBER, null, 0, first, null);
        App.getCallerInfoCache(app).fetchCallerInfo(NUMBER, null, 0, second, null);
        waitFor(() -> !first.results.isEmpty() && !second.results.isEmpty());
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertEquals(1, first.results.size());
        assertEquals(1, second.results.size());
        assertEquals("Acme Loans", second.results.get(0).displayName);
        assertTrue(App.getCallerInfoCache(app).pendingRequests.isEmpty());
    }
}
