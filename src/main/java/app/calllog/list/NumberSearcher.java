/*
 * Looks up a phone number through the shared caller-info cache and acts on the outcome. A
 * successful lookup is saved to a local search-history database and opens the caller details
 * screen. A failure is shown in a dialog instead. The constructor opens that database and builds a
 * DAO session over it, and lookupNumber stores its records through that session. Callers follow
 * progress through SearchCallback: onStart fires before the request, and onFinished fires after
 * the result has been handled.
 */
package app.calllog.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.data.PhoneNumberPictureDao;
import com.galsatro.callerid.data.SearchByNumberDao;
import com.galsatro.callerid.data.blocked.BlockedNumberDao;
import com.galsatro.callerid.data.caller.RemoteCallerInfoDao;
import com.galsatro.callerid.ui.activities.CallerInfoActivity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import app.analytics.Analytics;
import app.data.BaseDatabaseHelper;
import app.data.DaoSession;
import app.data.SearchRecord;
import app.callerid.lookup.CallerInfo;
import app.callerid.lookup.CallerInfoCache;
import app.callerid.lookup.ResultForwarder;

import java.util.HashMap;
import java.util.Map;

public class NumberSearcher {
    /**
     * Database helper for the search-history file; onUpgrade does nothing, so a version change
     * leaves the existing tables as they are.
     */
    public static class SearchDatabase extends BaseDatabaseHelper
    {
        public SearchDatabase(Context context, String name)
        {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion)
        {

        }
    }
    /**
     * onStart is called synchronously when a lookup begins and onFinished once its result has been
     * handled; success is true only when no error came back.
     */
    public interface SearchCallback {
        void onStart();

        void onFinished(boolean success);
    }

    public final DaoSession daoSession;
    public final Context context;
    public final CallerInfoCache searchApi;

    public NumberSearcher(Context context) {
        searchApi = App.getCallerInfoCache(context);
        this.context = context;

        // Every DAO registered below shares this one writable connection.
        Database db = new SearchDatabase(context, "search-history-db").getWritableDb();

        Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap = new HashMap<>();
        daoConfigMap.put(PhoneNumberPictureDao.class, new DaoConfig(db, PhoneNumberPictureDao.class));
        daoConfigMap.put(SearchByNumberDao.class, new DaoConfig(db, SearchByNumberDao.class));
        daoConfigMap.put(BlockedNumberDao.class, new DaoConfig(db, BlockedNumberDao.class));
        daoConfigMap.put(RemoteCallerInfoDao.class, new DaoConfig(db, RemoteCallerInfoDao.class));

        // With a session identity scope, entities loaded through this session are cached by key
        // for the session's lifetime.
        daoSession = new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Starts an asynchronous lookup; the number as passed in is what gets saved to history, while
     * the activity is opened with the number from the returned CallerInfo.
     */
    public void lookupNumber(final String number, final String querySource, final SearchCallback callback) {
        Analytics.logCode(8, null, null);

        callback.onStart();
        // Captured before the request, so the history record carries the time the search began
        // rather than the time it completed.
        final long startTime = System.currentTimeMillis();
        final CallerInfoCache.CompletionListener callbackInterface = new CallerInfoCache.CompletionListener() {
            @Override
            public void onResult(CallerInfo info, String error) {
                if (error == null) {
                    SearchRecord record = new SearchRecord(number, startTime);
                    daoSession.insert(record);

                    Intent i = new Intent(context, CallerInfoActivity.class);
                    i.putExtra("number", info.phoneNumber);
                    i.putExtra("page", "comments");
                    context.startActivity(i);
                } else {
                    // Any exception raised while building or showing the dialog is dropped, so
                    // onFinished below still runs.
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                .setMessage(error)
                                .setPositiveButton(R.string.btn_ok, null);
                        builder.show();
                    } catch (Exception e)
                    { }
                }

                // Reached after either branch, so the caller's onStart is paired with onFinished
                // once the listener fires.
                callback.onFinished(error == null);
            }
        };

        // The listener is wrapped in a ResultForwarder built from the same cache and number, and
        // the result reaches onResult through it.
        searchApi.fetchCallerInfo(number, querySource, 32, new ResultForwarder(searchApi, number, callbackInterface), null);
    }
}
