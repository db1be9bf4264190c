package com.galsatro.callerid.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.data.DaoSession;
import app.data.PictureRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps PictureRecord to table PHONE_NUMBER_PICTURE, which has four columns: _id, NUMBER,
 * PICTURE_URI and TIMESTAMP.
 */
public class PhoneNumberPictureDao extends AbstractDao<PictureRecord, Long> {

    public static final String TABLENAME = "PHONE_NUMBER_PICTURE";

    /**
     * Ordinals 0 to 3 are the cursor offsets read in readEntity; plus one, the bind indices.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Number = new Property(1, String.class, "number", false, "NUMBER");
        public final static Property PictureUri = new Property(2, String.class, "pictureUri", false, "PICTURE_URI");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "TIMESTAMP");
    }

    public PhoneNumberPictureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, PictureRecord entity) {
        stmt.clearBindings();

        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String number = entity.number;
        if (number != null) {
            stmt.bindString(2, number);
        }

        String pictureUri = entity.pictureUri;
        if (pictureUri != null) {
            stmt.bindString(3, pictureUri);
        }

        Long timestamp = entity.timestamp;
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
    }

    @Override
    public void bindValues(DatabaseStatement stmt, PictureRecord entity) {
        stmt.clearBindings();

        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String number = entity.number;
        if (number != null) {
            stmt.bindString(2, number);
        }

        String pictureUri = entity.pictureUri;
        if (pictureUri != null) {
            stmt.bindString(3, pictureUri);
        }

        Long timestamp = entity.timestamp;
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PictureRecord readEntity(Cursor cursor, int offset) {
        PictureRecord entity = new PictureRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PictureRecord entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.number = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.pictureUri = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.timestamp = cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3);
    }

    @Override
    public Long updateKeyAfterInsert(PictureRecord entity, long rowId) {
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(PictureRecord entity) {
        return entity == null ? null : entity.id;
    }

    @Override
    public boolean hasKey(PictureRecord entity) {
        return entity.id != null;
    }

    @Override
    public boolean isEntityUpdateable() {
        return true;
    }
}
