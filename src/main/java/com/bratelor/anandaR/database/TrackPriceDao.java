/*
 * Maps TrackPrice entities to the TRACK_PRICE table for greenDAO, with _id as the INTEGER key in
 * column 0 and the price as TEXT in column 1. AbstractDao binds entities into statements through
 * bindValues, rebuilds them from cursor rows through readEntity, and writes the generated row id
 * back through updateKeyAfterInsert.
 */
package com.bratelor.anandaR.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TRACK_PRICE".
*/
public class TrackPriceDao extends AbstractDao<TrackPrice, Long> {

    public static final String TABLENAME = "TRACK_PRICE";

    /**
     * Properties of entity TrackPrice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The column is TEXT, so a price is stored and read back exactly as the string given, not
         * as a number.
         */
        public final static Property Price = new Property(1, String.class, "price", false, "PRICE");
    }


    public TrackPriceDao(DaoConfig config) {
        super(config);
    }
    
    public TrackPriceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the call does nothing when the table already exists, instead of
        // throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'TRACK_PRICE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PRICE' TEXT);"); // 1: price
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRACK_PRICE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TrackPrice entity) {
        // Clearing first keeps a null price from inheriting the value bound for the previous
        // entity on this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With no id bound, SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String price = entity.getPrice();
        if (price != null) {
            stmt.bindString(2, price);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 relative to offset holds the key; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TrackPrice readEntity(Cursor cursor, int offset) {
        TrackPrice entity = new TrackPrice( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // price
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TrackPrice entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPrice(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TrackPrice entity, long rowId) {
        // Copies the row id SQLite chose into the entity, so an entity inserted without an id can
        // later be updated by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TrackPrice entity) {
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
