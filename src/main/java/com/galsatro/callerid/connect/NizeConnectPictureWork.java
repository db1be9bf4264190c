package com.galsatro.callerid.connect;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.analytics.Analytics;
import app.analytics.api.ApiClient;

import com.galsatro.callerid.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Daily Connect picture upload: packs each contact number's photo thumbnail (base64) as JSON and
 * posts it to the server.
 */
public class NizeConnectPictureWork extends Worker {

    public NizeConnectPictureWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        JSONArray pictures = new JSONArray();
        JSONObject body;
        try {
            Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                    new String[]{Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI},
                    Phone.PHOTO_THUMBNAIL_URI + " IS NOT NULL", null, null);
            try {
                while (cursor.moveToNext()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    InputStream in = context.getContentResolver().openInputStream(Uri.parse(cursor.getString(1)));
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; )
                            bytes.write(buffer, 0, n);
                    } finally {
                        in.close();
                    }
                    pictures.put(new JSONObject().put("number", cursor.getString(0))
                            .put("picture", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)));
                }
            } finally {
                cursor.close();
            }
            body = new JSONObject().put("pictures", pictures);
        } catch (Exception e) {
            // No contacts permission, no provider, an unreadable photo or a JSON failure.
            Analytics.logCode(26, e.toString(), null);
            return Result.failure();
        }

        ApiClient.Response response = App.getApiClient(context).sendSync(1,
                "https://service.example/api/v1/connect/pictures", body, System.currentTimeMillis());
        String refusal = response.refusal();
        if (refusal != null) {
            Analytics.logCode(27, refusal, null);
            return Result.retry();
        }
        Analytics.logCode(25, null, pictures.length());
        return Result.success();
    }
}
