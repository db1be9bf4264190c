package app.data;

import app.data.blocked.BlockedNumber;
import app.callerid.lookup.CachedCallerData;

import com.galsatro.callerid.data.PhoneNumberPictureDao;
import com.galsatro.callerid.data.SearchByNumberDao;
import com.galsatro.callerid.data.blocked.BlockedNumberDao;
import com.galsatro.callerid.data.caller.RemoteCallerInfoDao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    public final DaoConfig pictureDaoConfig;
    public final DaoConfig searchDaoConfig;
    public final DaoConfig blockedDaoConfig;
    public final DaoConfig callerDaoConfig;

    public final PhoneNumberPictureDao pictureDao;
    public final SearchByNumberDao searchByNumberDao;
    public final BlockedNumberDao blockedNumberDao;
    public final RemoteCallerInfoDao remoteCallerInfoDao;

    /**
     * The map must hold an entry for each of the four DAO classes; each entry is wrapped and then
     * given the same type.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        pictureDaoConfig = new DaoConfig(daoConfigMap.get(PhoneNumberPictureDao.class));
        pictureDaoConfig.initIdentityScope(type);

        searchDaoConfig = new DaoConfig(daoConfigMap.get(SearchByNumberDao.class));
        searchDaoConfig.initIdentityScope(type);

        blockedDaoConfig = new DaoConfig(daoConfigMap.get(BlockedNumberDao.class));
        blockedDaoConfig.initIdentityScope(type);

        callerDaoConfig = new DaoConfig(daoConfigMap.get(RemoteCallerInfoDao.class));
        callerDaoConfig.initIdentityScope(type);

        // DAOs are created only after all four configs are prepared, and each is bound to this
        // session.
        pictureDao = new PhoneNumberPictureDao(pictureDaoConfig, this);
        searchByNumberDao = new SearchByNumberDao(searchDaoConfig, this);
        blockedNumberDao = new BlockedNumberDao(blockedDaoConfig, this);
        remoteCallerInfoDao = new RemoteCallerInfoDao(callerDaoConfig, this);

        // Keyed by entity class, so each of the four entity types needs its own entry here.
        registerDao(PictureRecord.class, pictureDao);
        registerDao(SearchRecord.class, searchByNumberDao);
        registerDao(BlockedNumber.class, blockedNumberDao);
        registerDao(CachedCallerData.class, remoteCallerInfoDao);
    }

    /**
     * Replaces the cached rows of data.number with data, in one transaction, so a lookup finds
     * only the newest answer.
     */
    public void cacheCallerData(final CachedCallerData data) {
        runInTx(new Runnable() {
            @Override
            public void run() {
                remoteCallerInfoDao.queryBuilder().where(RemoteCallerInfoDao.Properties.Number.eq(data.number))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                remoteCallerInfoDao.insert(data);
            }
        });
    }
}
