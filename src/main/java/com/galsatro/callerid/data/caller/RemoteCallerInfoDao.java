package com.galsatro.callerid.data.caller;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.data.DaoSession;
import app.callerid.lookup.CachedCallerData;

import k.a.a.a;
import k.a.a.e.c;

/**
 * Maps CachedCallerData to REMOTE_CALLER_INFO, which has six columns. The three JSON columns are
 * stored as raw strings.
 */
public class RemoteCallerInfoDao extends a<CachedCallerData, Long> {

    public static final String TABLENAME = "REMOTE_CALLER_INFO";

    /**
     * Ordinals 0 to 5 are the offsets read in i. Plus one, they are the bind indices in a and b. A
     * new column must take the same position in all three places.
     */
    public static class Properties {
        public final static k.a.a.d_2 Id = new k.a.a.d_2(0, Long.class, "id", true, "_id");
        public final static k.a.a.d_2 Number = new k.a.a.d_2(1, String.class, "number", false, "NUMBER");
        public final static k.a.a.d_2 JsonInfo = new k.a.a.d_2(2, String.class, "jsonInfo", false, "JSON_INFO");
        public final static k.a.a.d_2 JsonTUC = new k.a.a.d_2(3, String.class, "jsonTUC", false, "JSON_TUC");
        public final static k.a.a.d_2 JsonComments = new k.a.a.d_2(4, String.class, "jsonComments", false, "JSON_COMMENTS");
        public final static k.a.a.d_2 Timestamp = new k.a.a.d_2(5, Long.class, "timestamp", false, "TIMESTAMP");
    }


    public RemoteCallerInfoDao(k.a.a.g.a config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    public void a(SQLiteStatement stmt, CachedCallerData entity) {
        // Clearing first makes each null field go in as NULL rather than a value left bound from
        // an earlier row.
        stmt.clearBindings();

        Long id = entity.expiryTime;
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

    /**
     * Binds the same values at the same indices as a, through the statement held in stmt.a.
     */
    @Override
    public void b(c stmt, CachedCallerData entity) {
        stmt.a.clearBindings();

        Long id = entity.expiryTime;
        if (id != null) {
            stmt.a.bindLong(1, id);
        }

        String number = entity.number;
        if (number != null) {
            stmt.a.bindString(2, number);
        }

        String jsonInfo = entity.rawJson;
        if (jsonInfo != null) {
            stmt.a.bindString(3, jsonInfo);
        }

        String jsonTUC = entity.rawSummaryJson;
        if (jsonTUC != null) {
            stmt.a.bindString(4, jsonTUC);
        }

        String jsonComments = entity.rawCommentsJson;
        if (jsonComments != null) {
            stmt.a.bindString(5, jsonComments);
        }

        Long timestamp = entity.timestamp;
        if (timestamp != null) {
            stmt.a.bindLong(6, timestamp);
        }
    }

    /**
     * The key is column offset+0; a NULL there gives a null key.
     */
    @Override
    public Long j(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Offsets are relative to offset, so offset+0 to offset+5 follow the order of Properties.
     */
    @Override
    public CachedCallerData i(Cursor cursor, int offset) {
        CachedCallerData entity = new CachedCallerData();
        entity.expiryTime = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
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
    public Long k(CachedCallerData entity, long rowId) {
        entity.expiryTime = rowId;
        return rowId;
    }
}
