/*
 * Stores cached caller lookups in the REMOTE_CALLER_INFO table for greenDAO: a number, three raw
 * JSON strings and a timestamp per row. The base AbstractDao calls bindValues to write an entity
 * into an insert or update statement, readEntity or readKey to build entities from query cursors,
 * and updateKeyAfterInsert to record the new row id. Both readEntity methods call the entity's
 * reset after its JSON strings are assigned.
 */
package com.galsatro.callerid.data.caller;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.data.DaoSession;
import app.callerid.lookup.CachedCallerData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RemoteCallerInfoDao extends AbstractDao<CachedCallerData, Long> {

    public static final String TABLENAME = "REMOTE_CALLER_INFO";

    /**
     * Ordinals 0 to 5 are the offsets read in readEntity. Plus one, they are the bind indices in
     * both bindValues. A new column must take the same position in all three places.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Number = new Property(1, String.class, "number", false, "NUMBER");
        public final static Property JsonInfo = new Property(2, String.class, "jsonInfo", false, "JSON_INFO");
        public final static Property JsonTUC = new Property(3, String.class, "jsonTUC", false, "JSON_TUC");
        public final static Property JsonComments = new Property(4, String.class, "jsonComments", false, "JSON_COMMENTS");
        public final static Property Timestamp = new Property(5, Long.class, "timestamp", false, "TIMESTAMP");
    }


    public RemoteCallerInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, CachedCallerData entity) {
        // Null fields are skipped rather than bound, so clearing is what turns them into SQL NULL
        // instead of leftovers from the previous entity bound to this reused statement.
        stmt.clearBindings();

        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String number = entity.number;
        if (number != null) {
            stmt.bindString(2, number);
        }

        // Entity field names differ from column names: rawJson goes to JSON_INFO, rawSummaryJson
        // to JSON_TUC and rawCommentsJson to JSON_COMMENTS, so this mapping is kept by hand here
        // and in both readEntity methods.
        String jsonInfo = entity.rawJson;
        if (jsonInfo != null) {
            stmt.bindString(3, jsonInfo);
        }

        String jsonTUC = entity.rawSummaryJson;
        if (jsonTUC != null) {
            stmt.bindString(4, jsonTUC);
        }

        String jsonComments = entity.rawCommentsJson;
        if (jsonComments != null) {
            stmt.bindString(5, jsonComments);
        }

        Long timestamp = entity.timestamp;
        if (timestamp != null) {
            // Index 6 is the Timestamp ordinal 5 plus one.
            stmt.bindLong(6, timestamp);
        }
    }

    /**
     * Binds the same values at the same indices as the SQLiteStatement overload, through the
     * statement held in stmt.
     */
    @Override
    public void bindValues(DatabaseStatement stmt, CachedCallerData entity) {
        stmt.clearBindings();

        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String number = entity.number;
        if (number != null) {
            stmt.bindString(2, number);
        }

        String jsonInfo = entity.rawJson;
        if (jsonInfo != null) {
            stmt.bindString(3, jsonInfo);
        }

        String jsonTUC = entity.rawSummaryJson;
        if (jsonTUC != null) {
            stmt.bindString(4, jsonTUC);
        }

        String jsonComments = entity.rawCommentsJson;
        if (jsonComments != null) {
            stmt.bindString(5, jsonComments);
        }

        Long timestamp = entity.timestamp;
        if (timestamp != null) {
            stmt.bindLong(6, timestamp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id column; NULL gives null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CachedCallerData readEntity(Cursor cursor, int offset) {
        // Builds a new entity in which each NULL column stays null. reset runs after each JSON
        // string is assigned, so its last call sees all three strings, and the timestamp is set
        // only after that last call.
        CachedCallerData entity = new CachedCallerData();
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.number = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.rawJson = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.reset();
        entity.rawSummaryJson = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.reset();
        entity.rawCommentsJson = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.reset();
        entity.timestamp = cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CachedCallerData entity, int offset) {
        // Refills the given entity in place, overwriting every field. Here reset runs once, after
        // all three JSON strings are assigned and before the timestamp.
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.number = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.rawJson = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.rawSummaryJson = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.rawCommentsJson = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.reset();
        entity.timestamp = cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5);
    }

    @Override
    public Long updateKeyAfterInsert(CachedCallerData entity, long rowId) {
        // The entity takes the row id SQLite assigned, which makes hasKey true for later updates.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(CachedCallerData entity) {
        // getKey tolerates a null entity and returns null, while hasKey dereferences it.
        return entity == null ? null : entity.id;
    }

    @Override
    public boolean hasKey(CachedCallerData entity) {
        return entity.id != null;
    }

    @Override
    public boolean isEntityUpdateable() {
        return true;
    }
}
