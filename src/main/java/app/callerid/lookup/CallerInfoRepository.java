/*
 * Looks up caller data for a phone number in a local greenDAO cache database and, optionally, in a
 * separate offline database, keeping the newer of the two. findCallerInfo answers synchronously:
 * it reads the cached row, replaces it with offline data when that is newer, and writes the chosen
 * offline record back into the cache. ResultCallback merges answers that arrive asynchronously
 * from a remote API call and an offline lookup, keeping the one with the larger timestamp. It
 * caches and reports that answer once both sources have finished.
 */
package app.callerid.lookup;

import android.content.Context;
import android.os.Handler;

import app.analytics.api.ApiClient.Callback;
import app.analytics.api.ApiClient.ApiResult;
import app.data.BaseDatabaseHelper;
import app.data.DaoSession;

import com.galsatro.callerid.data.PhoneNumberPictureDao;
import com.galsatro.callerid.data.SearchByNumberDao;
import com.galsatro.callerid.data.blocked.BlockedNumberDao;
import com.galsatro.callerid.data.caller.RemoteCallerInfoDao;
import com.galsatro.callerid.data.offline.OfflineDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class CallerInfoRepository {
    public final DaoSession sessionManager;
    public final Context context;
    public final Handler mainHandler;

    /**
     * Opens the "ci-cache-db" database for writing and builds one DAO session over it; the Handler
     * posts to the context's main looper.
     */
    public CallerInfoRepository(Context context) {
        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
        Database db = new CacheOpenHelper(context, "ci-cache-db").getWritableDb();

        // All four DAO classes share the same writable database; the session uses session identity
        // scope, so greenDAO reuses one entity object per key within this session.
        Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigs = new HashMap<>();
        daoConfigs.put(PhoneNumberPictureDao.class, new DaoConfig(db, PhoneNumberPictureDao.class));
        daoConfigs.put(SearchByNumberDao.class, new DaoConfig(db, SearchByNumberDao.class));
        daoConfigs.put(BlockedNumberDao.class, new DaoConfig(db, BlockedNumberDao.class));
        daoConfigs.put(RemoteCallerInfoDao.class, new DaoConfig(db, RemoteCallerInfoDao.class));

        sessionManager = new DaoSession(db, IdentityScopeType.Session, daoConfigs);
    }

    public interface LookupListener {
        void onLookupDone(CachedCallerData cachedData, String errorMessage);
    }

    /**
     * Collects up to two answers for one number, one offline and one remote, and reports to the
     * listener only after both flags are set.
     */
    public class ResultCallback implements Callback, OfflineDatabase.Callback {
        public final String number;
        public final String querySource;
        public final LookupListener listener;

        public CachedCallerData result = null;
        public String errorMessage = null;
        public OfflineDatabase offlineDatabase = null;
        public JSONObject cachedJson = null;

        /**
         * Both flags must be true before handleResult caches and reports; each source sets its own
         * flag before calling handleResult, so whichever source finishes second triggers the
         * report.
         */
        public boolean offlineChecked = false;
        public boolean remoteDone = false;

        public ResultCallback(CachedCallerData originalResult, String number, String querySource, LookupListener listener) {
            this.result = originalResult;
            this.number = number;
            this.querySource = querySource;
            this.listener = listener;
        }

        @Override
        public void onResult(ApiResult result) {
            remoteDone = true;

            handleResult(result.payload, System.currentTimeMillis(), result.errorMessage);
        }

        /**
         * Builds a CachedCallerData from the payload's info, comments and thisUserComment fields,
         * stamped with the given time; a null json only records the error and checks for
         * completion.
         */
        public final void handleResult(JSONObject json, long timestamp, String errorMessage) {
            if (json != null) {
                json.optString("query");
                CachedCallerData res = new CachedCallerData(number, timestamp, json.optJSONObject("info"),
                        json.optJSONArray("comments"), json.optJSONObject("thisUserComment"));
                res.unpack();

                // Keeps the newer answer: with a held result at 500 and a new one at 700 the new
                // one replaces it, while an equal timestamp keeps the held one.
                if (result == null || result.timestamp < res.timestamp)
                    result = res;
            }

            // The last non-null error message wins and is passed on to the listener.
            if (errorMessage != null)
                this.errorMessage = errorMessage;

            // The listener is called on every handleResult call made once both flags are true,
            // with a null result when neither source gave data.
            if (offlineChecked && remoteDone) {
                if (result != null)
                    sessionManager.cacheCallerData(result);
                listener.onLookupDone(result, this.errorMessage);
            }
        }
    }

    public static class CacheOpenHelper extends BaseDatabaseHelper {
        public CacheOpenHelper(Context context, String dbName) {
            super(context, dbName);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Reads the first cached row for the exact number; when getFromOfflineDB is true and the
     * offline database's regional info is found, offline data replaces it if there is no cached
     * row or the offline timestamp is strictly newer.
     */
    public final CachedCallerData findCallerInfo(String number, boolean getFromOfflineDB) {
        CachedCallerData result = null;
        {
            RemoteCallerInfoDao dao = sessionManager.remoteCallerInfoDao;
            QueryBuilder queryBuilder = dao.queryBuilder();

            queryBuilder.where(RemoteCallerInfoDao.Properties.Number.eq(number));

            List<CachedCallerData> queryResult = queryBuilder.list();
            result = queryResult.isEmpty() ? null : queryResult.get(0);
        }
        if (getFromOfflineDB) {
            OfflineDatabase offlineDb = new OfflineDatabase(context);
            OfflineDatabase.RegionalDbInfo header = offlineDb.regionalDbInfo;
            if (header != null && header.found) {

                boolean useLocalData = false;

                // Check later data
                if (result == null)
                    useLocalData = true;
                else {
                    long offlineTimestamp = offlineDb.getTimestamp();
                    // Example: a cached timestamp of 1000 with an offline timestamp of 2000 uses
                    // the offline data; an offline timestamp of 1000 keeps the cached row.
                    if (offlineTimestamp > result.timestamp)
                        useLocalData = true;
                }

                if (useLocalData) {
                    String offlineResult = offlineDb.lookupNumber(number);
                    if (offlineResult != null) {

                        // If the offline string is not valid JSON, the empty object stays, so the
                        // record is built with null info, comments and thisUserComment.
                        JSONObject offlineJson = new JSONObject();
                        try {
                            offlineJson = new JSONObject(offlineResult);
                        } catch (JSONException ignored) {
                        }

                        final long timestamp = offlineDb.getTimestamp();
                        offlineJson.optString("query");
                        CachedCallerData offlineCallerData = new CachedCallerData(number, timestamp,
                                offlineJson.optJSONObject("info"), offlineJson.optJSONArray("comments"),
                                offlineJson.optJSONObject("thisUserComment"));
                        offlineCallerData.unpack();

                        // The offline record is written to the cache before being returned; a
                        // number the offline lookup does not know keeps the cached row.
                        sessionManager.cacheCallerData(offlineCallerData);

                        result = offlineCallerData;
                    }
                }
            }
        }

        return result;
    }
}
