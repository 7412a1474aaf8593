/*
 * Keeps the app's local SQLite data through greenDAO: timing gaps for each voice session, bought
 * and downloaded flags for music and voice tracks, and price strings keyed by track id. initDb
 * must run before any other method, because it opens the database, creates missing tables and
 * builds the four DAOs the other methods use. On first run it also seeds default rows.
 * getTrackPrice falls back to a string resource read through Helper, so Helper's context must be
 * set before a lookup misses.
 */
package com.bratelor.anandaR.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratelor.anandaR.R;
import com.bratelor.anandaR.database.DaoMaster;
import com.bratelor.anandaR.database.DaoSession;
import com.bratelor.anandaR.database.PurchasedMusicTracks;
import com.bratelor.anandaR.database.PurchasedMusicTracksDao;
import com.bratelor.anandaR.database.PurchasedVoiceTracks;
import com.bratelor.anandaR.database.PurchasedVoiceTracksDao;
import com.bratelor.anandaR.database.SessionDetails;
import com.bratelor.anandaR.database.SessionDetailsDao;
import com.bratelor.anandaR.database.TrackPrice;
import com.bratelor.anandaR.database.TrackPriceDao;
import com.bratelor.anandaR.models.VoiceSessionDetails;

import java.util.List;

public class DatabaseHelper {


    /**
     * Created eagerly without a Context, so every DAO field stays null until initDb runs on this
     * one shared instance.
     */
    private static DatabaseHelper databaseHelper = new DatabaseHelper();

    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SessionDetailsDao sessionDao;
    private SQLiteDatabase db;
    private PurchasedMusicTracksDao musicDao;
    private PurchasedVoiceTracksDao voiceDao;
    private TrackPriceDao priceDao;
    private Cursor cursor;
    private Context context;


    public static DatabaseHelper getDatabaseHelper() { return databaseHelper; }


    public void initDb(Context context){

        this.context = context;

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context,"database", null);
        SQLiteDatabase ex_db = helper.getWritableDatabase();
        // Passing true creates only tables that do not already exist, so stored rows survive each
        // start.
        DaoMaster.createAllTables(ex_db,true);
        ex_db.close();
        helper.close();

        db = helper.getWritableDatabase();

        sessionDao = new DaoMaster(db).newSession().getSessionDetailsDao();
        musicDao = new DaoMaster(db).newSession().getPurchasedMusicTracksDao();
        voiceDao = new DaoMaster(db).newSession().getPurchasedVoiceTracksDao();
        priceDao = new DaoMaster(db).newSession().getTrackPriceDao();

        // An empty music table marks first run, and seeding happens whenever that table is found
        // empty.
        if (getAllPurchasedMusic().size() == 0) {

            // Seeds timing rows for voice ids 0 through 21 with the same defaults
            // getVoiceTrackDetails returns when no row is found.
            for (int i = 0; i < 22; i++) {

                addSessionInformation(i, 6, 10, 30, 20, 30);
            }

            //// create music tracks ////
            musicDao.insert(new PurchasedMusicTracks(1L, true));

            // Music track 1 starts bought and downloaded, and ids 2 to 22 start bought but not
            // downloaded. After seeding, isMusicTrackBought is true for every id from 1 to 22.
            for (int i = 2; i <= 22; i++) {

                musicDao.insert(new PurchasedMusicTracks((long)i, false));
            }
            ////create voice tracks ////
            voiceDao.insert(new PurchasedVoiceTracks(1L,true));
        }
    }


    /**
     * Works as an upsert keyed on voiceId as the primary key: a missing row is inserted, and an
     * existing row has all five values overwritten. For example, voiceId 3 with 5, 8, 25, 15, 20
     * replaces the seeded 6, 10, 30, 20, 30 in row 3.
     */
    public void addSessionInformation(long voiceId, int gapBeforeIntro, int gapAfterIntro, int gapBeforeOutro , int gapAfterOutro, int minMeditation ) {

        SessionDetails sessionDetail = sessionDao.load(voiceId);

        if (sessionDetail == null) {

            sessionDao.insert(new SessionDetails(voiceId, gapBeforeIntro, gapAfterIntro, gapBeforeOutro, gapAfterOutro, minMeditation));

        }else {

            sessionDetail.setGapBeforeIntro(gapBeforeIntro);
            sessionDetail.setGapAfterIntro(gapAfterIntro);
            sessionDetail.setGapBeforeOutro(gapBeforeOutro);
            sessionDetail.setGapAfterOutro(gapAfterOutro);
            sessionDetail.setMinMeditation(minMeditation);
            sessionDao.update(sessionDetail);
        }

    }


    public List<SessionDetails> getAll() {
        return sessionDao.queryBuilder().list();
    }


    /**
     * Queries by the VoiceId property and takes the first match, running the query twice when a
     * row exists. An unknown id, such as 40 after seeding, yields the defaults 6, 10, 30, 20, 30.
     */
    public VoiceSessionDetails getVoiceTrackDetails (int voiceId){

        VoiceSessionDetails voiceSessionDetails ;

        if(sessionDao.queryBuilder().where(SessionDetailsDao.Properties.VoiceId.eq(voiceId)).list().size() != 0) {

            SessionDetails voice = sessionDao.queryBuilder().where(SessionDetailsDao.Properties.VoiceId.eq(voiceId)).list().get(0);
            voiceSessionDetails = new VoiceSessionDetails(voice.getGapBeforeIntro(), voice.getGapAfterIntro(), voice.getGapBeforeOutro(), voice.getGapAfterOutro(), voice.getMinMeditation());
        }else {

            voiceSessionDetails = new VoiceSessionDetails(6,10,30,20,30);
        }

        return voiceSessionDetails;
    }


    /**
     * Records a purchase with the downloaded flag false. A repeat call for an id already present
     * changes nothing, so an existing true flag is kept.
     */
    public void addPurchasedMusicTrackInformation(long id){

        List<PurchasedMusicTracks> tracks = musicDao.queryBuilder().where(PurchasedMusicTracksDao.Properties.Id.eq(id)).list();
        if (tracks.size() == 0) {

            musicDao.insert(new PurchasedMusicTracks(id, false));

        }

    }

    public void setPurchasedMusicDownloaded(long id){

        // Builds a fresh entity from the id alone and updates by key, so the row is rewritten to
        // just this id and a true flag.
        PurchasedMusicTracks track = new PurchasedMusicTracks(id, true);
        musicDao.update(track);

    }

    /**
     * Loads the row by key and clears the flag only when the row exists; an unknown id is ignored.
     */
    public void removePurchasedMusicDownloaded(long id){

        PurchasedMusicTracks track = musicDao.load(id);

        if (track != null) {

            track.setIsDownloaded(false);
            musicDao.update(track);

        }

    }

    /**
     * Gives false when the track has no row or its flag is null; otherwise it returns the stored
     * flag.
     */
    public boolean isMusicTrackDownloaded (long id){

        boolean result = false;

        if (isMusicTrackBought(id)) {

            PurchasedMusicTracks track = musicDao.queryBuilder().where(PurchasedMusicTracksDao.Properties.Id.eq(id)).list().get(0);

            if (track.getIsDownloaded() != null) {

                result = track.getIsDownloaded();
            }
        }

        return result;
    }


    public boolean isMusicTrackBought(long id) {

        return musicDao.queryBuilder().where(PurchasedMusicTracksDao.Properties.Id.eq(id)).list().size() > 0;
    }

    public List<PurchasedMusicTracks> getAllPurchasedMusic() {

        return musicDao.queryBuilder().list();
    }

    /**
     * The voice-table counterpart of addPurchasedMusicTrackInformation: it inserts with a false
     * flag only when the id is absent.
     */
    public void addPurchasedVoiceTrackInformation(long id){

        List<PurchasedVoiceTracks> tracks = voiceDao.queryBuilder().where(PurchasedVoiceTracksDao.Properties.Id.eq(id)).list();
        if (tracks.size() == 0) {

            voiceDao.insert(new PurchasedVoiceTracks(id, false));

        }

    }

    public void setPurchasedVoiceDownloaded(long id){

        PurchasedVoiceTracks track = new PurchasedVoiceTracks(id, true);
        voiceDao.update(track);

    }

    public void removePurchasedVoiceDownloaded(long id){

        PurchasedVoiceTracks track = voiceDao.load(id);

        if (track != null) {

            track.setIsDownloaded(false);
            voiceDao.update(track);

        }

    }

    public boolean isVoiceTrackDownloaded (long id){

        boolean result = false;

        if (isVoiceTrackBought(id)) {

            PurchasedVoiceTracks track = voiceDao.queryBuilder().where(PurchasedVoiceTracksDao.Properties.Id.eq(id)).list().get(0);

            if (track.getIsDownloaded() != null) {

                result = track.getIsDownloaded();
            }
        }

        return result;
    }


    public boolean isVoiceTrackBought(long id) {

        return voiceDao.queryBuilder().where(PurchasedVoiceTracksDao.Properties.Id.eq(id)).list().size() > 0;
    }

    public List<PurchasedVoiceTracks> getAllPurchasedVoice() {

        return voiceDao.queryBuilder().list();
    }

    // true when at least two music tracks or at least two voice tracks are downloaded
    public boolean is2TrackDownloaded (){

        boolean result = true;
        boolean result_v = false;
        boolean result_m = false;

        List<PurchasedVoiceTracks> voice = voiceDao.queryBuilder().list();

        List<PurchasedMusicTracks> music = musicDao.queryBuilder().list();
        // count only notes that one downloaded track has been seen; the second downloaded track
        // sets the flag and ends the loop.
        int count = 0;

        for (PurchasedMusicTracks musicTrack : music) {

            if (musicTrack.getIsDownloaded()){

                if (count == 0){
                    count++;
                }else {

                    result_m = true;
                    break;
                }
            }
        }

        // Music returns early, and voice tracks are scanned only when fewer than two music tracks
        // are downloaded. For example, with only music 1 downloaded and voices 1 and 3 downloaded,
        // the music loop ends false and the voice loop gives true.
        if (result_m) {
            return result;
        }

        count = 0;
        for (PurchasedVoiceTracks voiceTrack : voice) {

            if (voiceTrack.getIsDownloaded()){

                if (count == 0){
                    count++;
                }else {

                    result_v = true;
                    break;
                }
            }
        }

        result = result_v;

        return result;
    }

    /**
     * Resets both purchase tables to initDb's seed state: voice 1 downloaded, music 1 downloaded,
     * and music 2 to 22 bought but not downloaded. Session timings and prices are left untouched.
     */
    public void removeAll() {


        voiceDao.deleteAll();

        voiceDao.insert(new PurchasedVoiceTracks(1L,true));


        musicDao.deleteAll();
        ////create music tracks ////
        musicDao.insert(new PurchasedMusicTracks(1L, true));
        for (int i = 2; i <= 22; i++) {

            musicDao.insert(new PurchasedMusicTracks((long)i, false));
        }

    }

    /**
     * The track id becomes the row key, and id 0 holds the album price from insertAlbumPriceToDB,
     * so track ids share that key space.
     */
    public void insertTrackPriceToDB (int trackId,String price){

        priceDao.insert(new TrackPrice((long) trackId,price));

    }

    public void insertAlbumPriceToDB (String price){

        priceDao.insert(new TrackPrice(0L,price));

    }



    public String getTrackPrice(int trackId){
        List<TrackPrice> track = priceDao.queryBuilder().where(TrackPriceDao.Properties.Id.eq(trackId)).list();

        if (track.size() > 0){

            return track.get(0).getPrice();

        }else {

            // Used when no price is stored for the id; this is why Helper's context must already
            // be set.
            return Helper.getHelper().getContext().getResources().getString(R.string.productPrice);
        }


    }

    /**
     * Expects the album row with id 0 to exist; if it was never inserted, get(0) on the empty list
     * throws.
     */
    public String getAlbumPrice(){
        List<TrackPrice> track = priceDao.queryBuilder().where(TrackPriceDao.Properties.Id.eq(0)).list();
        return track.get(0).getPrice();
    }

}
