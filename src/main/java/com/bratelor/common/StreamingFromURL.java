/*
 * Streams audio from a URL through a MediaPlayer that starts preparing asynchronously at
 * construction and begins playback in onPrepared, where it also records the duration. The
 * isPlaying flag guards onPrepared. startStream prepares again when the flag is false, as after
 * stopStream, and resumes directly after pauseStream, which leaves the flag set.
 */
package com.bratelor.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

public class StreamingFromURL implements MediaPlayer.OnPreparedListener{

    private final String TAG = "StreamingFromURL";
    private MediaPlayer mediaPlayer;
    private boolean isPlaying = false;
    private Context context;
    private int lengthOfAudio;

    public StreamingFromURL(Context aContext, String URL, int lengthOfAudio){
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setOnPreparedListener(this);
        try {
            this.mediaPlayer.setDataSource(aContext, Uri.parse(URL));
            this.mediaPlayer.prepareAsync();
        }
        catch (Exception e){
            Log.i(TAG,e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if(!isPlaying){
            // MediaPlayer reports the duration in milliseconds.
            lengthOfAudio = mediaPlayer.getDuration();
            mediaPlayer.start();
            isPlaying = true;
        }
    }

    public boolean getIsplaying(){
        return isPlaying;
    }

    public int getLengthOfAudio() {
        return lengthOfAudio;
    }

    public void pauseStream() {
        mediaPlayer.pause();
    }

    public void startStream() {
        if(!isPlaying){
            // A stopped MediaPlayer must be prepared again before it can start; onPrepared then
            // starts it.
            mediaPlayer.prepareAsync();
        } else {
            mediaPlayer.start();
        }
    }

    public void stopStream() {
        mediaPlayer.stop();
        isPlaying = false;
    }
}
