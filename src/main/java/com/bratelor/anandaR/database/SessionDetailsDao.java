/*
 * Maps SessionDetails objects to the SESSION_DETAILS table for greenDAO. Properties lists the six
 * columns by ordinal, createTable and dropTable manage the schema, bindValues writes an entity's
 * fields into a prepared statement, and readKey and the readEntity methods read them back from a
 * cursor starting at a given column offset. For each column, the ordinal, the statement bind index
 * minus one and the cursor offset must all agree.
 */
package com.bratelor.anandaR.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SESSION_DETAILS".
*/
public class SessionDetailsDao extends AbstractDao<SessionDetails, Long> {

    public static final String TABLENAME = "SESSION_DETAILS";

    /**
     * Properties of entity SessionDetails.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fourth argument true marks VoiceId as the primary key; each ordinal equals the
         * column's position in createTable.
         */
        public final static Property VoiceId = new Property(0, Long.class, "voiceId", true, "VOICE_ID");
        public final static Property GapBeforeIntro = new Property(1, Integer.class, "gapBeforeIntro", false, "GAP_BEFORE_INTRO");
        public final static Property GapAfterIntro = new Property(2, Integer.class, "gapAfterIntro", false, "GAP_AFTER_INTRO");
        public final static Property GapBeforeOutro = new Property(3, Integer.class, "gapBeforeOutro", false, "GAP_BEFORE_OUTRO");
        public final static Property GapAfterOutro = new Property(4, Integer.class, "gapAfterOutro", false, "GAP_AFTER_OUTRO");
        public final static Property MinMeditation = new Property(5, Integer.class, "minMeditation", false, "MIN_MEDITATION");
    }


    public SessionDetailsDao(DaoConfig config) {
        super(config);
    }
    
    public SessionDetailsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so it can run on a
        // database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // VOICE_ID is declared INTEGER PRIMARY KEY, which SQLite treats as an alias for the row
        // id, so an insert with no voice id gets one assigned.
        db.execSQL("CREATE TABLE " + constraint + "'SESSION_DETAILS' (" + //
                "'VOICE_ID' INTEGER PRIMARY KEY ," + // 0: voiceId
                "'GAP_BEFORE_INTRO' INTEGER," + // 1: gapBeforeIntro
                "'GAP_AFTER_INTRO' INTEGER," + // 2: gapAfterIntro
                "'GAP_BEFORE_OUTRO' INTEGER," + // 3: gapBeforeOutro
                "'GAP_AFTER_OUTRO' INTEGER," + // 4: gapAfterOutro
                "'MIN_MEDITATION' INTEGER);"); // 5: minMeditation
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SESSION_DETAILS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SessionDetails entity) {
        // Clearing first matters because a statement is reused: a null field is then left unbound
        // and stored as NULL rather than as the previous entity's value.
        stmt.clearBindings();
 
        Long voiceId = entity.getVoiceId();
        if (voiceId != null) {
            // Bind indices start at 1, so each is the property ordinal plus one; voiceId at
            // ordinal 0 binds to index 1.
            stmt.bindLong(1, voiceId);
        }
 
        Integer gapBeforeIntro = entity.getGapBeforeIntro();
        if (gapBeforeIntro != null) {
            stmt.bindLong(2, gapBeforeIntro);
        }
 
        Integer gapAfterIntro = entity.getGapAfterIntro();
        if (gapAfterIntro != null) {
            stmt.bindLong(3, gapAfterIntro);
        }
 
        Integer gapBeforeOutro = entity.getGapBeforeOutro();
        if (gapBeforeOutro != null) {
            stmt.bindLong(4, gapBeforeOutro);
        }
 
        Integer gapAfterOutro = entity.getGapAfterOutro();
        if (gapAfterOutro != null) {
            stmt.bindLong(5, gapAfterOutro);
        }
 
        Integer minMeditation = entity.getMinMeditation();
        if (minMeditation != null) {
            stmt.bindLong(6, minMeditation);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row window, read as null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SessionDetails readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal; with offset 3, for example, gapBeforeIntro
        // comes from cursor column 4.
        SessionDetails entity = new SessionDetails( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // voiceId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // gapBeforeIntro
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // gapAfterIntro
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // gapBeforeOutro
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // gapAfterOutro
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5) // minMeditation
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SessionDetails entity, int offset) {
        // Overwrites every field of an existing object in place, setting a field to null when its
        // column is NULL.
        entity.setVoiceId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGapBeforeIntro(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setGapAfterIntro(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setGapBeforeOutro(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setGapAfterOutro(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setMinMeditation(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SessionDetails entity, long rowId) {
        // Because VOICE_ID aliases the row id, the row id SQLite returns is the voice id and is
        // stored on the entity.
        entity.setVoiceId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SessionDetails entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getVoiceId();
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
