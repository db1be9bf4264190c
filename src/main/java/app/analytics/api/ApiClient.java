package app.analytics.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON requests to the server over HttpURLConnection. The async calls run on a background executor
 * and call back on the main thread; sendSync blocks and belongs on a worker thread.
 *
 * Server address: the system property "callerid.server" or, failing that, the string preference
 * "callerid_server" (in the default preferences, "<package>_preferences"), for example
 * "http://127.0.0.1:8080", replaces the scheme and host of the fixed https://api.example,
 * https://service.example and https://callerdb.example URLs. With neither set, URLs are used as
 * written.
 */
public class ApiClient {
    public interface Callback {
        void onResult(ApiResult r);
    }

    /** Either errorMessage (HTTP or I/O failure) or the reply's JSON; an unparseable body gives neither. */
    public static class ApiResult {
        public String errorMessage;
        public JSONObject payload;
    }

    public static class Response {
        public String error;
        public JSONObject json;

        /** Why the request was not taken: the error, or the reply when it is not {"success": true}; null when taken. */
        public String refusal() {
            if (error != null || (json != null && json.optBoolean("success")))
                return error;
            return String.valueOf(json);
        }
    }

    public static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};
    public static final String[] HOSTS = {"https://api.example", "https://service.example", "https://callerdb.example"};

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ApiClient");
        t.setDaemon(true);
        return t;
    });

    public ApiClient(Context context) {
        this.context = context;
    }

    /** Method 0 is GET, 1 POST; timeMs is when the request was made. */
    public void fetchData(final int method, final String url, final JSONObject body, final long timeMs, final Callback cb) {
        executor.execute(() -> {
            Response response = sendSync(method, url, body, timeMs);
            final ApiResult result = new ApiResult();
            result.errorMessage = response.error;
            result.payload = response.json;
            mainHandler.post(() -> cb.onResult(result));
        });
    }

    public void post(String url, JSONObject body, Callback cb) {
        fetchData(1, url, body, System.currentTimeMillis(), cb);
    }

    public Response sendSync(int method, String url, JSONObject body, long timeMs) {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            connection.setRequestMethod(METHODS[method]);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            String token = getIdToken();
            if (token != null)
                connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            int code = connection.getResponseCode();
            Log.d("ApiClient", METHODS[method] + " " + url + ": " + code + " after "
                    + (System.currentTimeMillis() - timeMs) + " ms");
            if (code < 200 || code >= 300) {
                response.error = "Server error " + code + " " + connection.getResponseMessage();
                return response;
            }

            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1)
                    text.write(buffer, 0, len);
            }
            try {
                response.json = new JSONObject(text.toString("UTF-8"));
            } catch (JSONException ignored) {
                // Callers tell an unparseable reply by a null json without an error
            }
        } catch (IOException e) {
            response.error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return response;
    }

    /** Bearer token of the signed-in user, null when signed out. */
    public String getIdToken() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : user.getUid();
    }

    /** The URL with a fixed host replaced by the configured server address, if any. */
    public String serverUrl(String url) {
        String server = System.getProperty("callerid.server");
        if (server == null || server.isEmpty())
            server = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .getString("callerid_server", null);
        if (server == null || server.isEmpty())
            return url;
        if (server.endsWith("/"))
            server = server.substring(0, server.length() - 1);
        for (String host : HOSTS) {
            if (url.startsWith(host))
                return server + url.substring(host.length());
        }
        return url;
    }
}
