/*
 * Plain data for a voice session: a voice id, the gaps before and after the intro and the outro,
 * and a minimum meditation value.
 */
package com.bratelor.anandaR.models;

public class VoiceSessionDetails {
    public int voiceID;
    public int gapBeforeIntro;
    public int gapAfterIntro;
    public int gapBeforeOutro;
    public int gapAfterOutro;
    public int minMeditation;

    public VoiceSessionDetails(){}
    /**
     * Sets every field except voiceID, which stays 0 unless it is assigned afterwards.
     */
    public VoiceSessionDetails(int gapBeforeIntro, int gapAfterIntro, int gapBeforeOutro, int gapAfterOutro, int minMeditation)
    {
        this.gapBeforeIntro = gapBeforeIntro;
        this.gapAfterIntro = gapAfterIntro;
        this.gapBeforeOutro = gapBeforeOutro;
        this.gapAfterOutro = gapAfterOutro;
        this.minMeditation = minMeditation;

    }
}
