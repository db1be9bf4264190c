/*
 * Robolectric test that feeds two fake server replies for the same number into
 * CallerInfo.ResponseHandler. It checks that the cache tells its observer each name in order and
 * reports no error. It also checks that storage keeps a single row holding the later reply, while
 * a number never looked up finds nothing.
 */
package app.data;

import static com.galsatro.callerid.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import app.analytics.api.ApiClient;
import app.callerid.lookup.CachedCallerData;
import app.callerid.lookup.CallerInfo;
import app.callerid.lookup.CallerInfoCache;
import app.callerid.lookup.CallerInfoRepository;

import com.galsatro.callerid.App;
import com.galsatro.callerid.TestPhone;
import com.galsatro.callerid.data.caller.RemoteCallerInfoDao;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoSessionTest {
    /**
     * Builds an ApiResult whose payload looks like a successful lookup with a name and a score of
     * 3, then hands it straight to the handler, so no network is involved. The handler's error
     * callback appends to errors.
     */
    private static void reply(CallerInfo owner, String name, List<String> errors) throws Exception {
        ApiClient.ApiResult result = new ApiClient.ApiResult();
        result.payload = new JSONObject().put("success", true)
                .put("result", new JSONObject().put("info", new JSONObject().put("name", name).put("score", 3)));
        new CallerInfo.ResponseHandler(RuntimeEnvironment.getApplication(), owner, errors::add).onResult(result);
    }

    @Test
    public void cachedCallerRowIsReplacedForTheSameNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        TestPhone.contacts();
        CallerInfoCache cache = App.getCallerInfoCache(app);
        final List<String> heard = new ArrayList<>();
        // The observer records each display name the cache publishes, which gives the order of
        // updates.
        cache.observers.add((number, info) -> heard.add(info.displayName));
        // Returns the CallerInfo that both replies are then delivered to.
        CallerInfo owner = cache.getCallerInfo("+12015550123", false);
        List<String> errors = new ArrayList<>();

        reply(owner, "First Shop", errors);
        waitFor(() -> heard.size() >= 1);
        reply(owner, "Second Shop", errors);
        waitFor(() -> heard.size() >= 2);

        // Each reply passes null to the error callback, so two nulls mean both replies were
        // accepted.
        assertEquals("[null, null]", errors.toString());
        assertEquals("[First Shop, Second Shop]", heard.toString());
        // A new CallerInfoRepository's session reads what was written to storage rather than what
        // the in-memory cache holds.
        DaoSession fresh = new CallerInfoRepository(app).sessionManager;
        List<CachedCallerData> rows = fresh.remoteCallerInfoDao.queryBuilder()
                .where(RemoteCallerInfoDao.Properties.Number.eq("+12015550123")).list();
        // One row for the number shows that the second reply replaced the first instead of adding
        // a row. Its raw JSON carries the later name.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).rawJson, rows.get(0).rawJson.contains("Second Shop"));
        // A number that was never looked up yields null.
        assertNull(new CallerInfoRepository(app).findCallerInfo("+12015550199", false));
    }
}
