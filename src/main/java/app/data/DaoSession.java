package app.data;

import app.data.blocked.BlockedNumber;
import app.callerid.lookup.CachedCallerData;

import com.galsatro.callerid.data.PhoneNumberPictureDao;
import com.galsatro.callerid.data.SearchByNumberDao;
import com.galsatro.callerid.data.blocked.BlockedNumberDao;
import com.galsatro.callerid.data.caller.RemoteCallerInfoDao;

import java.util.Map;

public class DaoSession extends k.a.a.b_2 {

    public final k.a.a.g.a pictureDaoConfig;
    public final k.a.a.g.a searchDaoConfig;
    public final k.a.a.g.a blockedDaoConfig;
    public final k.a.a.g.a callerDaoConfig;

    public final PhoneNumberPictureDao pictureDao;
    public final SearchByNumberDao searchByNumberDao;
    public final BlockedNumberDao blockedNumberDao;
    public final RemoteCallerInfoDao remoteCallerInfoDao;

    /**
     * The map must hold an entry for each of the four DAO classes; each entry is wrapped and then
     * given the same type.
     */
    public DaoSession(k.a.a.e.b_2 db, k.a.a.f.d_2 type, Map<Class<? extends k.a.a.a<?, ?>>, k.a.a.g.a> daoConfigMap) {
        super(db);

        pictureDaoConfig = new k.a.a.g.a(daoConfigMap.get(PhoneNumberPictureDao.class));
        pictureDaoConfig.b(type);

        searchDaoConfig = new k.a.a.g.a(daoConfigMap.get(SearchByNumberDao.class));
        searchDaoConfig.b(type);

        blockedDaoConfig = new k.a.a.g.a(daoConfigMap.get(BlockedNumberDao.class));
        blockedDaoConfig.b(type);

        callerDaoConfig = new k.a.a.g.a(daoConfigMap.get(RemoteCallerInfoDao.class));
        callerDaoConfig.b(type);

        // DAOs are created only after all four configs are prepared, and each is bound to this
        // session.
        pictureDao = new PhoneNumberPictureDao(pictureDaoConfig, this);
        searchByNumberDao = new SearchByNumberDao(searchDaoConfig, this);
        blockedNumberDao = new BlockedNumberDao(blockedDaoConfig, this);
        remoteCallerInfoDao = new RemoteCallerInfoDao(callerDaoConfig, this);

        // Keyed by entity class, so each of the four entity types needs its own entry here.
        a.put(PictureRecord.class, pictureDao);
        a.put(SearchRecord.class, searchByNumberDao);
        a.put(BlockedNumber.class, blockedNumberDao);
        a.put(CachedCallerData.class, remoteCallerInfoDao);
    }
}
