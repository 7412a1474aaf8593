/*
 * Maps PurchasedVoiceTracks entities to the PURCHASED_VOICE_TRACKS table for greenDAO. AbstractDao
 * calls bindValues to fill insert and update statements, readKey and readEntity to turn cursor
 * rows back into objects, and updateKeyAfterInsert to copy the new row id into the entity.
 * createTable and dropTable are static, so they can run on a database before any DAO exists.
 */
package com.bratelor.anandaR.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PURCHASED_VOICE_TRACKS".
*/
public class PurchasedVoiceTracksDao extends AbstractDao<PurchasedVoiceTracks, Long> {

    public static final String TABLENAME = "PURCHASED_VOICE_TRACKS";

    /**
     * Properties of entity PurchasedVoiceTracks.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal and column name must match the column order in createTable and the cursor
         * offsets read below: 0 is _id, 1 is IS_DOWNLOADED.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsDownloaded = new Property(1, Boolean.class, "isDownloaded", false, "IS_DOWNLOADED");
    }


    public PurchasedVoiceTracksDao(DaoConfig config) {
        super(config);
    }
    
    public PurchasedVoiceTracksDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, running this against a database that already has the table does
        // nothing instead of failing with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PURCHASED_VOICE_TRACKS' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'IS_DOWNLOADED' INTEGER);"); // 1: isDownloaded
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PURCHASED_VOICE_TRACKS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PurchasedVoiceTracks entity) {
        // The statement is reused, so clearing comes first: a null field skips its bind and stays
        // NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which lets SQLite pick the row id itself for this
        // INTEGER PRIMARY KEY on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean isDownloaded = entity.getIsDownloaded();
        if (isDownloaded != null) {
            // true is stored as 1 and false as 0; a null flag binds nothing and is stored as NULL.
            stmt.bindLong(2, isDownloaded ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is added to each column index, so this entity's columns can start anywhere in the
        // cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PurchasedVoiceTracks readEntity(Cursor cursor, int offset) {
        PurchasedVoiceTracks entity = new PurchasedVoiceTracks( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0 // isDownloaded
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PurchasedVoiceTracks entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsDownloaded(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PurchasedVoiceTracks entity, long rowId) {
        // After an insert, an entity that had a null id gets the row id SQLite assigned, so it can
        // be updated or deleted later by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PurchasedVoiceTracks entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
