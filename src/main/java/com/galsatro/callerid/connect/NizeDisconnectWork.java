package com.galsatro.callerid.connect;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.analytics.Analytics;
import app.analytics.api.ApiClient;

import com.galsatro.callerid.App;

import org.json.JSONObject;

/**
 * One-off Connect opt-out: asks the server to drop the uploaded contacts and pictures.
 */
public class NizeDisconnectWork extends Worker {

    public NizeDisconnectWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ApiClient.Response response = App.getApiClient(getApplicationContext()).sendSync(1,
                "https://service.example/api/v1/connect/disconnect", new JSONObject(), System.currentTimeMillis());
        String refusal = response.refusal();
        if (refusal != null) {
            Analytics.logCode(29, refusal, null);
            return Result.retry();
        }
        Analytics.logCode(28, null, null);
        return Result.success();
    }
}
