package app.data;

import android.content.Context;

import com.galsatro.callerid.data.PhoneNumberPictureDao;
import com.galsatro.callerid.data.SearchByNumberDao;
import com.galsatro.callerid.data.blocked.BlockedNumberDao;
import com.galsatro.callerid.data.caller.RemoteCallerInfoDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.internal.DaoConfig;

public abstract class BaseDatabaseHelper extends DatabaseOpenHelper {
    /**
     * Every subclass opens its database at schema version 1.
     */
    public BaseDatabaseHelper(Context context, String name) {
        super(context, name, 1);
    }

    /**
     * A new database file gets all four tables, whichever of them its owner uses.
     */
    @Override
    public void onCreate(Database db) {
        createTable(db, PhoneNumberPictureDao.class);
        createTable(db, SearchByNumberDao.class);
        createTable(db, BlockedNumberDao.class);
        createTable(db, RemoteCallerInfoDao.class);
    }

    /**
     * Columns come from the DAO's Properties in ordinal order: Long as INTEGER, String as TEXT.
     */
    public static void createTable(Database db, Class<? extends AbstractDao<?, ?>> daoClass) {
        DaoConfig config = new DaoConfig(db, daoClass);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + config.tablename + "\" (");
        for (Property property : config.properties) {
            if (property.ordinal > 0)
                sql.append(", ");
            sql.append('"').append(property.columnName).append("\" ").append(property.type == String.class ? "TEXT" : "INTEGER");
            if (property.primaryKey)
                sql.append(" PRIMARY KEY");
        }
        db.execSQL(sql.append(")").toString());
    }
}
