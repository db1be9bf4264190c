package app.data.blocked;

import android.content.Context;
import android.text.TextUtils;

import app.data.BaseDatabaseHelper;
import app.data.DaoSession;
import app.util.PhoneNumbers;

import com.galsatro.callerid.data.PhoneNumberPictureDao;
import com.galsatro.callerid.data.SearchByNumberDao;
import com.galsatro.callerid.data.blocked.BlockedNumberDao;
import com.galsatro.callerid.data.caller.RemoteCallerInfoDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import k.a.a.f.d_2;
import k.a.a.h.g_2;

import org.greenrobot.greendao.DaoException;

/**
 * Stores blocked numbers in E.164 form in "blocked-db"; listeners receive the number as the caller
 * passed it, not the normalised form.
 */
public class BlockedNumberManager {

    public interface Listener {
        void onNumberChanged(String number, boolean isBlocked);
    }

    /**
     * Held in a set, so registering the same listener twice still notifies it once.
     */
    public final HashSet<Listener> listeners = new HashSet<>();

    public final Context context;
    public final DaoSession daoSession;

    public BlockedNumberManager(Context context) {
        this.context = context;

        String dbName = "blocked-db";
        BlockedDbHelper helper = new BlockedDbHelper(context, dbName);
        k.a.a.e.b_2 database = helper.a();

        // All four DAOs are registered even though only blocked numbers are used here, because
        // DaoSession reads every one of them from this map.
        Map<Class<? extends k.a.a.a<?, ?>>, k.a.a.g.a> daoConfigMap = new HashMap<>();

        daoConfigMap.put(PhoneNumberPictureDao.class, new k.a.a.g.a(database, PhoneNumberPictureDao.class));
        daoConfigMap.put(SearchByNumberDao.class, new k.a.a.g.a(database, SearchByNumberDao.class));
        daoConfigMap.put(BlockedNumberDao.class, new k.a.a.g.a(database, BlockedNumberDao.class));
        daoConfigMap.put(RemoteCallerInfoDao.class, new k.a.a.g.a(database, RemoteCallerInfoDao.class));

        daoSession = new DaoSession(database, d_2.Session, daoConfigMap);
    }

    /**
     * A number that does not normalise to E.164 is dropped silently, and listeners are not
     * notified.
     */
    public void addBlockedNumber(String number) {
        String e164 = PhoneNumbers.toE164(context, number);
        if (TextUtils.isEmpty(e164))
            return;

        daoSession.a(new BlockedNumber(e164, System.currentTimeMillis()));

        for (Listener listener : listeners)
            listener.onNumberChanged(number, true);
    }

    /**
     * Returns the stored E.164 strings; the ascending query order is lost in the HashSet.
     */
    public Set<String> getBlockedNumbers() {
        HashSet<String> result = new HashSet<>();
        g_2<BlockedNumber> qb = new g_2<>(daoSession.blockedNumberDao);
        qb.c(" ASC", BlockedNumberDao.Properties.Number);

        for (BlockedNumber n : qb.b())
            result.add(n.number);

        return result;
    }

    /**
     * Matches on the exact E.164 string, so a number that fails to normalise is never reported as
     * blocked.
     */
    public boolean isBlocked(String number) {
        String e164 = PhoneNumbers.toE164(context, number);
        if (TextUtils.isEmpty(e164))
            return false;

        g_2<BlockedNumber> qb = new g_2<>(daoSession.blockedNumberDao);
        qb.d(BlockedNumberDao.Properties.Number.a(e164));

        List<BlockedNumber> blk = qb.b();

        return !blk.isEmpty();
    }

    /**
     * Like adding, a number that does not normalise is ignored and no listener is called.
     */
    public void removeBlockedNumber(String number) {
        String e164 = PhoneNumbers.toE164(context, number);
        if (TextUtils.isEmpty(e164))
            return;

        // Delete from DB
        BlockedNumberDao dao = daoSession.blockedNumberDao;
        g_2<BlockedNumber> qb = new g_2<>(dao);
        qb.d(BlockedNumberDao.Properties.Number.a(e164));
        if (!qb.d.isEmpty()) {
            throw new DaoException("JOINs are not supported for DELETE queries");
        }
        String tableName = dao.a_4.m;
        String baseSql = k.a.a.g.d_2.b(tableName, null);
        StringBuilder builder = new StringBuilder(baseSql);
        qb.a(builder, "T");
        // Replace the query alias with the real table name
        String sql = builder.toString().replace("T.\"", "\"" + tableName + "\".\"");
        Object[] values = qb.c.toArray();
        k.a.a.h.a query = (k.a.a.h.d_2) new k.a.a.h.d_2.b_2<>(dao, sql, k.a.a.h.a.a(values), null).b();
        if (Thread.currentThread() != query.e) {
            throw new DaoException("Method may be called only in owner thread, use forCurrentThread to get an instance for this thread");
        }
        k.a.a.e.b_2 db = query.a.b_4;
        // Inside an enclosing transaction held by this thread, the delete joins it; otherwise it
        // gets its own transaction, so it commits or rolls back on its own.
        if (db.a.isDbLockedByCurrentThread()) {
            db.a.execSQL(query.c, query.d);
        } else {
            db.a.beginTransaction();
            try {
                db.a.execSQL(query.c, query.d);
                db.a.setTransactionSuccessful();
            } finally {
                db.a.endTransaction();
            }
        }

        DaoSession ds = daoSession;
        ds.pictureDaoConfig.a();
        ds.searchDaoConfig.a();
        ds.blockedDaoConfig.a();
        ds.callerDaoConfig.a();

        // Listeners are called after the delete has run, even if no row matched.
        for (Listener listener : listeners)
            listener.onNumberChanged(number, false);
    }

    /**
     * The database stays at version 1 from BaseDatabaseHelper; the override of b does nothing with
     * the old or new version.
     */
    public static class BlockedDbHelper extends BaseDatabaseHelper {

        public BlockedDbHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void b(k.a.a.e.b_2 db, int oldVersion, int newVersion) {
        }
    }
}
