/*
 * Runs the app under Robolectric against a local server and captures the screen one scenario ends
 * on. main() starts the server, sends any --report posts to it, and passes the arguments on
 * through a system property. It then has JUnitCore run phone(), the only test, inside Robolectric.
 * phone() prepares the environment, launches the app, then alternates user actions with settle().
 * settle() drains the services and result-activities the app asked for through the shadow queues
 * and hands them to startService() and launch(). Those record what they start in the shared
 * activities list and service field, which top() and controllerOf() read back.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.CallerServer;

/**
 * The start: plays the phone that the app runs on. It starts the server replacement (stubs/server)
 * on 127.0.0.1, points the app at it (system property callerid.server), then runs the app under
 * Robolectric, the Android host here: it launches the LAUNCHER activity as a phone's launcher does,
 * starts what the app starts (its activities, results, services), answers the system screens the
 * app opens as the phone's user would, saves a PNG of the screen and prints the screen's texts.
 *
 * Usage (see README): Start [first | home | call NUMBER] [--report NUMBER=NAME] [--png FILE]
 *   first  a fresh install: the first screen the app shows
 *   home   the user goes through the setup screens (taps their main button, grants what the
 *          system asks), ending on the home screen
 *   call   as home, then the phone rings from NUMBER
 *   --report NUMBER=NAME  another user reports NUMBER to the server as NAME first (repeatable)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-mdpi")
public class Start {
    /**
     * JUnitCore creates Start itself and phone() takes no parameters, so the command line reaches
     * the test through this property, joined with newlines in main() and split on them in phone().
     */
    private static final String ARGS = "start.args";

    public static void main(String[] args) throws Exception {
        CallerServer server = CallerServer.start(0);
        // Set before the test runs, so the app finds the server address as soon as its code
        // starts.
        System.setProperty("callerid.server", server.baseUrl());
        System.out.println("Server replacement: " + server.baseUrl());
        // Stops one short of the end so args[i + 1] exists: for "call 555 --report 555=Spam" this
        // posts to .../addComment/555 with callerName Spam. A report without '=' has no report[1]
        // and throws here.
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--report")) {
                String[] report = args[i + 1].split("=", 2);
                post(server.baseUrl() + "/api/v1/addComment/" + report[0],
                        "{\"callerName\":\"" + report[1] + "\",\"text\":\"Calls about " + report[1]
                                + "\",\"callerTypeID\":3,\"userScore\":5}");
            }
        }
        System.setProperty(ARGS, String.join("\n", args));
        // The @RunWith runner makes phone() run inside Robolectric's Android environment; failures
        // are printed after the run and set the exit code.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            failure.getException().printStackTrace();
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Another user's report, sent as that user would send it. */
    private static void post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer another-user");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Asking for the response code sends the request and waits for the reply, so the report is
        // stored before the app starts; the status and body are not checked.
        connection.getResponseCode();
        connection.disconnect();
    }

    /**
     * Controllers in launch order. Finished activities are destroyed in settle() but stay here, so
     * top() must skip them and controllerOf() can still find them.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * At most one service controller; startService() reuses it for every later intent until the
     * service stops itself.
     */
    private ServiceController<? extends Service> service;
    private Application app;

    @Test
    public void phone() throws Exception {
        String[] args = System.getProperty(ARGS, "").split("\n");
        // With no arguments the property is empty and splits to [""], and an argument list that
        // starts with an option has no mode, so both fall back to "first".
        String mode = args.length > 0 && !args[0].isEmpty() && !args[0].startsWith("--") ? args[0] : "first";
        String png = "target/screen-" + mode + ".png";
        // A later --png overrides an earlier one; the default for "call" is
        // target/screen-call.png.
        for (int i = 0; i < args.length - 1; i++)
            if (args[i].equals("--png"))
                png = args[i + 1];

        app = RuntimeEnvironment.getApplication();
        // As the system does at process start, the app's content providers are created.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // The app's call-log queries on the CallLog authority go to the fixed rows of PhoneCallLog
        // below.
        Robolectric.setupContentProvider(PhoneCallLog.class, CallLog.AUTHORITY);
        // The phone's media framework reads the size of the app's tutorial video (160x96).
        DataSource video = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + com.galsatro.callerid.R.raw.video_tutorial_overlay));
        // The shadow retriever looks these values up by this data source, so they only reach the
        // app when it opens the video through the same android.resource URI.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "96");

        // The launcher starts the app's LAUNCHER activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity that resolves; an app with no LAUNCHER activity fails here with
        // an index error.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // An explicit component in the app's own package makes launch() build the activity instead
        // of treating the intent as a system screen.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null caller and request code -1 mean no activity is paused and no result is delivered.
        launch(launcher, null, -1);
        settle();

        if (!mode.equals("first")) {
            // The user taps through the setup screens until the home screen shows.
            for (int step = 0; step < 20 && !(top() instanceof com.galsatro.callerid.ui.activities.MainActivity); step++) {
                View button = top().findViewById(com.galsatro.callerid.R.id.action_button);
                if (button == null)
                    break;
                button.performClick();
                settle();
            }
        }

        View screen = top().getWindow().getDecorView();
        // "call" without a number skips the ring and reports the home screen.
        if (mode.equals("call") && args.length > 1) {
            Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, args[1]);
            app.sendBroadcast(ringing);
            settle();
            // The last view added to the window manager is taken as the window the app showed for
            // the call; with none, the activity's screen is kept.
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
            if (!windows.isEmpty())
                screen = windows.get(windows.size() - 1);
        }

        // Identity with the decor view tells whether an overlay window was chosen.
        System.out.println("Screen: " + top().getClass().getName() + (screen != top().getWindow().getDecorView() ? " + overlay window" : ""));
        printTexts(screen);
        save(screen, new File(png));
        System.out.println("PNG: " + png);
    }

    /** The activity on top: the last one created and not finished. */
    private Activity top() {
        // Returns the newest unfinished activity; if all are finishing it falls back to the last
        // one, and with none launched it throws.
        for (int i = activities.size() - 1; i >= 0; i--)
            if (!activities.get(i).get().isFinishing())
                return activities.get(i).get();
        return activities.get(activities.size() - 1).get();
    }

    /** Runs the main looper and what the app starts until nothing more happens. */
    private void settle() throws Exception {
        // Any work resets quiet, so the loop ends only after 8 passes in a row with nothing to do.
        // With the 100 ms sleep that is at least 0.8 s idle, which gives work on other threads
        // time to post results back to the main looper.
        for (int quiet = 0; quiet < 8; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;

            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                startService(started);
                busy = true;
            }
            ShadowActivity.IntentForResult next;
            // The request code goes on to launch(), which hands back a result only when it is 0 or
            // more.
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                launch(next.intent, top(), next.requestCode);
                busy = true;
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                // Finishing activities are taken through the rest of their lifecycle here;
                // isDestroyed() keeps each one from being destroyed twice.
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                    busy = true;
                }
            }
            // Dropping the controller makes the next start intent create a fresh service, as after
            // stopSelf on a phone.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }

    /** Starts an activity of the app, or answers a system screen as the user would. */
    private void launch(Intent intent, Activity caller, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        // Any intent without a component, or one aimed at another package, counts as a system
        // screen.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            String action = intent.getAction();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
                // The system's permission dialog: the user allows what it asks for.
                String[] permissions = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(app).grantPermissions(permissions);
                // A new int array is all zeros, which is PERMISSION_GRANTED, so two requested
                // permissions get {0, 0}. The result goes straight to the caller, which must
                // therefore not be null here.
                caller.onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
            } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action))
                ShadowSettings.setCanDrawOverlays(true);
            else if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(action))
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
            System.out.println("System screen: " + intent);
            // The user comes back from the system screen.
            if (caller != null && !caller.isFinishing())
                controllerOf(caller).pause().stop().restart().resume();
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        activities.add(controller);
        // The caller is paused before the new activity is set up, as when one screen opens over
        // another.
        if (caller != null && !caller.isFinishing())
            controllerOf(caller).pause();
        controller.setup();
        Activity activity = controller.get();
        // Only an activity already finishing when setup() returns hands its result back here; one
        // that finishes later sends no result to its caller.
        if (caller != null && requestCode >= 0 && activity.isFinishing())
            shadowOf(caller).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Otherwise the caller stays paused under the new activity.
        if (caller != null && !caller.isFinishing() && activity.isFinishing())
            controllerOf(caller).resume();
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities)
            if (controller.get() == activity)
                return controller;
        // Matching is by identity, so only activities created through launch() are found.
        throw new IllegalStateException("not started here: " + activity);
    }

    private void startService(Intent intent) throws Exception {
        if (service == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service = Robolectric.buildService(cls, intent).create();
        }
        // Every start uses flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so its texts are not printed; visible
        // texts print depth-first in child order.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void save(View view, File file) throws Exception {
        // 360 px is the w360dp width at mdpi. A view not yet laid out is measured at that width,
        // with its height left unspecified so it takes the height it wants.
        int width = view.getWidth() > 0 ? view.getWidth() : 360;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                view.getHeight() > 0 ? View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Bitmaps need a height of at least 1, so a view that measures to 0 still gives a PNG.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Areas the view does not paint come out white instead of transparent.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        // getAbsoluteFile() gives a bare file name a parent directory to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The phone's call log: a few calls, as a phone has them. */
    public static class PhoneCallLog extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Selection, arguments and sort order are ignored, so every query returns the same
            // three rows in this order. Columns other than the four below come back as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            long now = System.currentTimeMillis();
            // Times are relative to the query: 10 minutes, 2 hours and 25 hours (90,000,000 ms)
            // ago. Durations are in seconds, as in CallLog, and the missed call has 0.
            Object[][] calls = {
                    {"+12015550123", now - 600_000L, CallLog.Calls.INCOMING_TYPE, 65L},
                    {"+12015550188", now - 7_200_000L, CallLog.Calls.MISSED_TYPE, 0L},
                    {"+12015550123", now - 90_000_000L, CallLog.Calls.OUTGOING_TYPE, 120L}};
            for (Object[] call : calls) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case CallLog.Calls.NUMBER: row[i] = call[0]; break;
                        case CallLog.Calls.DATE: row[i] = call[1]; break;
                        case CallLog.Calls.TYPE: row[i] = call[2]; break;
                        case CallLog.Calls.DURATION: row[i] = call[3]; break;
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes store nothing: insert gives null, and delete and update report 0 rows.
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
