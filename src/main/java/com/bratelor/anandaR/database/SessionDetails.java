/*
 * Holds one row of the SESSION_DETAILS table: a voice id key and five nullable integer settings,
 * four for gaps around the intro and outro and one minimum meditation value. SessionDetailsDao
 * fills it from cursors and reads it through the getters when binding statements.
 */
package com.bratelor.anandaR.database;

/**
 * Entity mapped to table "SESSION_DETAILS".
 */
public class SessionDetails {

    /**
     * Primary key column VOICE_ID; after an insert the DAO writes the new row id back here.
     */
    private Long voiceId;
    /**
     * Each Integer is null when its column holds NULL, and null values are left unbound on insert.
     */
    private Integer gapBeforeIntro;
    private Integer gapAfterIntro;
    private Integer gapBeforeOutro;
    private Integer gapAfterOutro;
    private Integer minMeditation;

    public SessionDetails() {
    }

    public SessionDetails(Long voiceId) {
        this.voiceId = voiceId;
    }

    /**
     * Argument order matches column order 0 to 5, which SessionDetailsDao.readEntity relies on.
     */
    public SessionDetails(Long voiceId, Integer gapBeforeIntro, Integer gapAfterIntro, Integer gapBeforeOutro, Integer gapAfterOutro, Integer minMeditation) {
        this.voiceId = voiceId;
        this.gapBeforeIntro = gapBeforeIntro;
        this.gapAfterIntro = gapAfterIntro;
        this.gapBeforeOutro = gapBeforeOutro;
        this.gapAfterOutro = gapAfterOutro;
        this.minMeditation = minMeditation;
    }

    public Long getVoiceId() {
        return voiceId;
    }

    public void setVoiceId(Long voiceId) {
        this.voiceId = voiceId;
    }

    public Integer getGapBeforeIntro() {
        return gapBeforeIntro;
    }

    public void setGapBeforeIntro(Integer gapBeforeIntro) {
        this.gapBeforeIntro = gapBeforeIntro;
    }

    public Integer getGapAfterIntro() {
        return gapAfterIntro;
    }

    public void setGapAfterIntro(Integer gapAfterIntro) {
        this.gapAfterIntro = gapAfterIntro;
    }

    public Integer getGapBeforeOutro() {
        return gapBeforeOutro;
    }

    public void setGapBeforeOutro(Integer gapBeforeOutro) {
        this.gapBeforeOutro = gapBeforeOutro;
    }

    public Integer getGapAfterOutro() {
        return gapAfterOutro;
    }

    public void setGapAfterOutro(Integer gapAfterOutro) {
        this.gapAfterOutro = gapAfterOutro;
    }

    public Integer getMinMeditation() {
        return minMeditation;
    }

    public void setMinMeditation(Integer minMeditation) {
        this.minMeditation = minMeditation;
    }

}
