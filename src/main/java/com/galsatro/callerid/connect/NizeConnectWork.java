package com.galsatro.callerid.connect;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.analytics.Analytics;
import app.analytics.api.ApiClient;

import com.galsatro.callerid.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Daily Connect upload: packs the contacts (name and numbers) as JSON and posts them to the server.
 */
public class NizeConnectWork extends Worker {

    public NizeConnectWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Map<String, JSONObject> contacts = new LinkedHashMap<>();
        JSONObject body;
        try {
            // One entry per contact, gathering the numbers of its Phone rows.
            Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                    new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    JSONObject contact = contacts.get(cursor.getString(0));
                    if (contact == null) {
                        contact = new JSONObject().put("name", cursor.getString(1)).put("numbers", new JSONArray());
                        contacts.put(cursor.getString(0), contact);
                    }
                    contact.getJSONArray("numbers").put(cursor.getString(2));
                }
            } finally {
                cursor.close();
            }
            body = new JSONObject().put("contacts", new JSONArray(contacts.values()));
        } catch (Exception e) {
            // No contacts permission, no provider or a JSON failure.
            Analytics.logCode(23, e.toString(), null);
            return Result.failure();
        }

        ApiClient.Response response = App.getApiClient(context).sendSync(1,
                "https://service.example/api/v1/connect/contacts", body, System.currentTimeMillis());
        String refusal = response.refusal();
        if (refusal != null) {
            Analytics.logCode(24, refusal, null);
            return Result.retry();
        }
        Analytics.logCode(22, null, contacts.size());
        return Result.success();
    }
}
