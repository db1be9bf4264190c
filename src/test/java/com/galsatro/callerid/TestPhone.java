package com.galsatro.callerid;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /** Creates the app's manifest providers, as the system does at process start. */
    public static void createProviders(Application app) throws Exception {
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }

    /** Signs the stand-in's local user in (true) or out (false), whatever an earlier test left. */
    public static void signedIn(boolean signedIn) {
        if (signedIn)
            FirebaseAuth.getInstance().signIn();
        else
            FirebaseAuth.getInstance().c();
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
