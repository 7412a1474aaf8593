/*
 * Groups the four DAOs of one database connection. The constructor clones each DAO's config from
 * the shared map, gives the clone an identity scope of the requested type, builds the DAO on it,
 * and registers it under its entity class so the base session can route entity operations. clear
 * empties those four identity caches.
 */
package com.bratelor.anandaR.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig sessionDetailsDaoConfig;
    private final DaoConfig purchasedMusicTracksDaoConfig;
    private final DaoConfig purchasedVoiceTracksDaoConfig;
    private final DaoConfig trackPriceDaoConfig;

    private final SessionDetailsDao sessionDetailsDao;
    private final PurchasedMusicTracksDao purchasedMusicTracksDao;
    private final PurchasedVoiceTracksDao purchasedVoiceTracksDao;
    private final TrackPriceDao trackPriceDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope; the map must hold a config for each
        // of the four DAO classes, or get returns null and the clone call throws.
        sessionDetailsDaoConfig = daoConfigMap.get(SessionDetailsDao.class).clone();
        sessionDetailsDaoConfig.initIdentityScope(type);

        purchasedMusicTracksDaoConfig = daoConfigMap.get(PurchasedMusicTracksDao.class).clone();
        purchasedMusicTracksDaoConfig.initIdentityScope(type);

        purchasedVoiceTracksDaoConfig = daoConfigMap.get(PurchasedVoiceTracksDao.class).clone();
        purchasedVoiceTracksDaoConfig.initIdentityScope(type);

        trackPriceDaoConfig = daoConfigMap.get(TrackPriceDao.class).clone();
        trackPriceDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs have identity scopes, since each DAO is
        // created from its config.
        sessionDetailsDao = new SessionDetailsDao(sessionDetailsDaoConfig, this);
        purchasedMusicTracksDao = new PurchasedMusicTracksDao(purchasedMusicTracksDaoConfig, this);
        purchasedVoiceTracksDao = new PurchasedVoiceTracksDao(purchasedVoiceTracksDaoConfig, this);
        trackPriceDao = new TrackPriceDao(trackPriceDaoConfig, this);

        // Registration lets generic session calls such as insert or load pick the DAO by the
        // entity's class.
        registerDao(SessionDetails.class, sessionDetailsDao);
        registerDao(PurchasedMusicTracks.class, purchasedMusicTracksDao);
        registerDao(PurchasedVoiceTracks.class, purchasedVoiceTracksDao);
        registerDao(TrackPrice.class, trackPriceDao);
    }
    
    /**
     * Only the in-memory caches are emptied; database rows are untouched, and later loads build
     * fresh objects from the database.
     */
    public void clear() {
        sessionDetailsDaoConfig.getIdentityScope().clear();
        purchasedMusicTracksDaoConfig.getIdentityScope().clear();
        purchasedVoiceTracksDaoConfig.getIdentityScope().clear();
        trackPriceDaoConfig.getIdentityScope().clear();
    }

    public SessionDetailsDao getSessionDetailsDao() {
        return sessionDetailsDao;
    }

    public PurchasedMusicTracksDao getPurchasedMusicTracksDao() {
        return purchasedMusicTracksDao;
    }

    public PurchasedVoiceTracksDao getPurchasedVoiceTracksDao() {
        return purchasedVoiceTracksDao;
    }

    public TrackPriceDao getTrackPriceDao() {
        return trackPriceDao;
    }

}
