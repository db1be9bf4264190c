/*
 * Maps BlockedNumber entities to rows of the BLOCKED_NUMBER table for the greenDAO AbstractDao
 * base class, which calls these overrides when it inserts, updates and loads rows. The bindValues
 * overloads write id, number and timestamp into a prepared statement. readEntity and readKey read
 * them back from a cursor, and updateKeyAfterInsert stores the row id that SQLite assigned. Column
 * positions must stay the same in Properties, both bindValues and both readEntity methods.
 */
package com.galsatro.callerid.data.blocked;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.data.DaoSession;
import app.data.blocked.BlockedNumber;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class BlockedNumberDao extends AbstractDao<BlockedNumber, Long> {

    public static final String TABLENAME = "BLOCKED_NUMBER";

    /**
     * Ordinals 0 to 2 are the cursor offsets read in readEntity. The bind index in bindValues is
     * the ordinal plus one, because SQLite binding starts at 1.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Number = new Property(1, String.class, "number", false, "NUMBER");
        public final static Property Timestamp = new Property(2, Long.class, "timestamp", false, "TIMESTAMP");
    }


    public BlockedNumberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, BlockedNumber entity) {
        // Clearing first matters because the statement is reused across entities: a null field is
        // skipped rather than bound, so without clearing it would keep the previous entity's
        // value, while after clearing it is written as SQL NULL.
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
    public void bindValues(DatabaseStatement stmt, BlockedNumber entity) {
        // Binds exactly what the SQLiteStatement overload binds, through greenDAO's statement
        // wrapper, so the two overloads must be changed together.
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
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first selected column, at offset itself; a NULL id gives null rather than
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BlockedNumber readEntity(Cursor cursor, int offset) {
        BlockedNumber entity = new BlockedNumber();
        // Each column is checked for NULL first because Cursor.getLong returns 0 for NULL, which
        // would turn a missing timestamp into 0.
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.number = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.timestamp = cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BlockedNumber entity, int offset) {
        // Overwrites every field of an existing entity, including setting null where a column is
        // NULL.
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.number = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.timestamp = cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2);
    }

    @Override
    public Long updateKeyAfterInsert(BlockedNumber entity, long rowId) {
        // Giving the entity its row id makes hasKey true, so later updates and deletes address
        // that row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(BlockedNumber entity) {
        return entity == null ? null : entity.id;
    }

    @Override
    public boolean hasKey(BlockedNumber entity) {
        // Unlike getKey, this does not accept a null entity.
        return entity.id != null;
    }

    @Override
    public boolean isEntityUpdateable() {
        return true;
    }
}
