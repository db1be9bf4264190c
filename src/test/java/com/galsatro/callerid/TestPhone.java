package com.galsatro.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import androidx.work.impl.WorkManagerImpl;

import app.data.AppPreferences;
import app.tutorial.TutorialUtils;
import app.util.PermissionUtils;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.CallerServer;

/**
 * What the tests' phone provides: the server replacement on this machine, the providers the
 * system creates at process start (WorkManager's initializer), a call log and contacts.
 */
public class TestPhone {
    /** Starts the server replacement on a free port and points the app at it. */
    public static CallerServer startServer() throws Exception {
        CallerServer server = CallerServer.start(0);
        System.setProperty("callerid.server", server.baseUrl());
        return server;
    }

    /**
     * Creates the app's manifest providers, as the system does at process start. WorkManager keeps
     * its instance in statics, which would outlive an earlier test's Application: they go first.
     */
    public static void createProviders(Application app) throws Exception {
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }

    /** Signs the stand-in's local user in (true) or out (false), whatever an earlier test left. */
    public static void signedIn(boolean signedIn) {
        if (signedIn)
            FirebaseAuth.getInstance().signIn();
        else
            FirebaseAuth.getInstance().signOut();
    }

    /** A signed-in user past setup, with all permissions, as finishing setup leaves the phone; returns the call log. */
    public static Rows pastSetup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        createProviders(app);
        signedIn(true);
        shadowOf(app).grantPermissions(PermissionUtils.requiredPermissions);
        shadowOf(app).grantPermissions(PermissionUtils.optionalPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        PermissionUtils.batteryOptimizationCache = false;
        TutorialUtils.TutorialStageStore.instance = null;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        new AppPreferences(app).preferences.edit().putLong("tutorialStage", 6)
                .putLong("lastOfflineDatabaseCheckTime", System.currentTimeMillis()).commit();
        tutorialVideo(app);
        return callLog();
    }

    /** The phone's media framework knows the size of the app's tutorial video (160x96), as the overlay screen reads it. */
    public static void tutorialVideo(Context app) {
        DataSource video = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.video_tutorial_overlay));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "96");
    }

    /** Runs the main looper until the condition holds, while background threads work (20 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A request of user (another phone) to the server at /api/v1/route; the reply's text. */
    public static String request(CallerServer server, String method, String route, String user, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/" + route).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + user);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The user's report on the number, which makes the server know it. */
    public static void report(CallerServer server, String user, String number, String name, String text, int score) throws Exception {
        request(server, "POST", "addComment/" + number, user, new JSONObject().put("callerName", name).put("text", text)
                .put("callerTypeID", 3).put("userScore", score));
    }

    /** The call log: rows of NUMBER, DATE, TYPE, DURATION. */
    public static Rows callLog() {
        return Robolectric.setupContentProvider(Rows.class, CallLog.AUTHORITY);
    }

    /** The contacts: rows of DISPLAY_NAME, NUMBER, NORMALIZED_NUMBER, LOOKUP_KEY, PHOTO_THUMBNAIL_URI. */
    public static Rows contacts() {
        return Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
    }

    public static Rows addCall(Rows callLog, String number, long date, int type, long duration) {
        return callLog.add(CallLog.Calls.NUMBER, number, CallLog.Calls.DATE, date, CallLog.Calls.TYPE, type,
                CallLog.Calls.DURATION, duration);
    }

    public static Rows addContact(Rows contacts, String name, String number, String lookupKey) {
        return contacts.add(ContactsContract.Contacts.DISPLAY_NAME, name, ContactsContract.CommonDataKinds.Phone.NUMBER, number,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, number, ContactsContract.Contacts.LOOKUP_KEY, lookupKey,
                ContactsContract.Contacts._ID, (long) lookupKey.hashCode());
    }

    /** A provider holding rows by column name; a phone_lookup query keeps the rows of that number. */
    public static class Rows extends ContentProvider {
        public final List<Map<String, Object>> rows = new ArrayList<>();

        public Rows add(Object... columnsAndValues) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < columnsAndValues.length; i += 2)
                row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
            rows.add(row);
            return this;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] columns = projection != null ? projection : new String[]{ContactsContract.Contacts.DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(columns);
            boolean lookup = uri.getPathSegments().size() > 1 && uri.getPathSegments().get(0).equals("phone_lookup");
            for (Map<String, Object> row : rows) {
                if (lookup && !PhoneNumberUtils.compare(uri.getLastPathSegment(), (String) row.get(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                    continue;
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
