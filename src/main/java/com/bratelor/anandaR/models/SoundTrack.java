/*
 * Plain data for one listed track. A null price counts as purchased.
 */
package com.bratelor.anandaR.models;

public class SoundTrack {
    public int id;
    public String title;
    public String description;
    public boolean isLocked;
    public String price;
    public boolean isLastPlayed;
    public boolean isMusicType;
    public boolean isDownloaded;

    public boolean isPurchased() {
        return price == null;
    }
}
