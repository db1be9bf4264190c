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
import java.util.Map;
import java.util.Set;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.QueryBuilder;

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
        Database database = helper.getWritableDb();

        // All four DAOs are registered even though only blocked numbers are used here, because
        // DaoSession reads every one of them from this map.
        Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap = new HashMap<>();

        daoConfigMap.put(PhoneNumberPictureDao.class, new DaoConfig(database, PhoneNumberPictureDao.class));
        daoConfigMap.put(SearchByNumberDao.class, new DaoConfig(database, SearchByNumberDao.class));
        daoConfigMap.put(BlockedNumberDao.class, new DaoConfig(database, BlockedNumberDao.class));
        daoConfigMap.put(RemoteCallerInfoDao.class, new DaoConfig(database, RemoteCallerInfoDao.class));

        daoSession = new DaoSession(database, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * A number that does not normalise to E.164 is dropped silently, and listeners are not
     * notified.
     */
    public void addBlockedNumber(String number) {
        String e164 = PhoneNumbers.toE164(context, number);
        if (TextUtils.isEmpty(e164))
            return;

        daoSession.insert(new BlockedNumber(e164, System.currentTimeMillis()));

        for (Listener listener : listeners)
            listener.onNumberChanged(number, true);
    }

    /**
     * Returns the stored E.164 strings; the ascending query order is lost in the HashSet.
     */
    public Set<String> getBlockedNumbers() {
        HashSet<String> result = new HashSet<>();
        QueryBuilder<BlockedNumber> qb = daoSession.blockedNumberDao.queryBuilder();
        qb.orderAsc(BlockedNumberDao.Properties.Number);

        for (BlockedNumber n : qb.list())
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

        QueryBuilder<BlockedNumber> qb = daoSession.blockedNumberDao.queryBuilder();
        qb.where(BlockedNumberDao.Properties.Number.eq(e164));

        return !qb.list().isEmpty();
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
        // Inside an enclosing transaction held by this thread, the delete joins it; otherwise it
        // gets its own transaction, so it commits or rolls back on its own.
        dao.queryBuilder().where(BlockedNumberDao.Properties.Number.eq(e164)).buildDelete().executeDeleteWithoutDetachingEntities();

        DaoSession ds = daoSession;
        ds.pictureDaoConfig.clearIdentityScope();
        ds.searchDaoConfig.clearIdentityScope();
        ds.blockedDaoConfig.clearIdentityScope();
        ds.callerDaoConfig.clearIdentityScope();

        // Listeners are called after the delete has run, even if no row matched.
        for (Listener listener : listeners)
            listener.onNumberChanged(number, false);
    }

    /**
     * The database stays at version 1 from BaseDatabaseHelper; the override of onUpgrade does
     * nothing with the old or new version.
     */
    public static class BlockedDbHelper extends BaseDatabaseHelper {

        public BlockedDbHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
        }
    }
}
