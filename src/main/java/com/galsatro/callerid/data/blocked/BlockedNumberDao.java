package com.galsatro.callerid.data.blocked;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.data.DaoSession;
import app.data.blocked.BlockedNumber;

import k.a.a.a;
import k.a.a.e.c;

/**
 * Maps BlockedNumber to table BLOCKED_NUMBER, which has three columns: _id, NUMBER and TIMESTAMP.
 */
public class BlockedNumberDao extends a<BlockedNumber, Long> {

    public static final String TABLENAME = "BLOCKED_NUMBER";

    /**
     * Ordinals 0 to 2 are the cursor offsets read in i. The bind index in a and b is the ordinal
     * plus one, because SQLite binding starts at 1.
     */
    public static class Properties {
        public final static k.a.a.d_2 Id = new k.a.a.d_2(0, Long.class, "id", true, "_id");
        public final static k.a.a.d_2 Number = new k.a.a.d_2(1, String.class, "number", false, "NUMBER");
        public final static k.a.a.d_2 Timestamp = new k.a.a.d_2(2, Long.class, "timestamp", false, "TIMESTAMP");
    }


    public BlockedNumberDao(k.a.a.g.a config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    public void a(SQLiteStatement stmt, BlockedNumber entity) {
        // Clearing first makes every null field go in as NULL rather than a value still bound from
        // the previous row.
        stmt.clearBindings();

        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String number = entity.number;
        if (number != null) {
            stmt.bindString(2, number);
        }

        Long timestamp = entity.timestamp;
        if (timestamp != null) {
            stmt.bindLong(3, timestamp);
        }
    }

    @Override
    public void b(c stmt, BlockedNumber entity) {
        stmt.a.clearBindings();

        Long id = entity.id;
        if (id != null) {
            stmt.a.bindLong(1, id);
        }

        String number = entity.number;
        if (number != null) {
            stmt.a.bindString(2, number);
        }

        Long timestamp = entity.timestamp;
        if (timestamp != null) {
            stmt.a.bindLong(3, timestamp);
        }
    }

    @Override
    public Long j(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BlockedNumber i(Cursor cursor, int offset) {
        BlockedNumber entity = new BlockedNumber();
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.number = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.timestamp = cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2);
        return entity;
    }

    /**
     * Stores the row id of the insert on the entity and returns it as the key.
     */
    @Override
    public Long k(BlockedNumber entity, long rowId) {
        entity.id = rowId;
        return rowId;
    }

}
