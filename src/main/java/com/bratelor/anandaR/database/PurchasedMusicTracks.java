/*
 * Holds a purchased music track's data: a nullable Long id and a nullable Boolean download flag,
 * set through one of three constructors or the setters.
 */
package com.bratelor.anandaR.database;

/**
 * Entity for a purchased music track.
 */
public class PurchasedMusicTracks {

    private Long id;
    /**
     * A Boolean rather than boolean, so null means the flag was never set.
     */
    private Boolean isDownloaded;

    public PurchasedMusicTracks() {
    }

    public PurchasedMusicTracks(Long id) {
        this.id = id;
    }

    public PurchasedMusicTracks(Long id, Boolean isDownloaded) {
        this.id = id;
        this.isDownloaded = isDownloaded;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(Boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

}
