/*
 * Plays a meditation session built from two looping music players that crossfade into each other,
 * an intro voice (VoA), an outro voice (VoB) and a gong, all driven by Message codes arriving in
 * onReceiveMessage. Startup chains prepares through MediaPlayerOnStartPreparedListener: music,
 * then VoA, VoB and the gong, whose callback starts a one-second firstTask that advances
 * elapsedTime and drives fades, gongs and the outro, while voTask counts down to the intro voice.
 * preInitTime and initTimes turn voice details and track durations into a timeline in seconds,
 * which the is...Time helpers test against. Volume multiplies user volume, the voice/music balance
 * split, the phase scale muScale and per-player crossfade scales. Track changes reset players and
 * state, load a stream URI, asset or file, and their prepared listeners report back through send
 * and resume playback.
 */
package com.bratelor.anandaR;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.bratelor.anandaR.helper.DatabaseHelper;
import com.bratelor.anandaR.helper.Helper;
import com.bratelor.anandaR.helper.UiHelper;
import com.bratelor.anandaR.models.VoiceSessionDetails;
import com.bratelor.common.AbstractService;

import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its state is read and written from message handling, MediaPlayer callbacks and TimerTask run
 * methods, which run on each java.util.Timer's own background thread.
 */
public class MusicService extends AbstractService {

	private Context context;
	private DatabaseHelper databaseHelper;
	private PlaybackFragment.TrackSource trackSource;
	private VoiceSessionDetails voiceDetails;

	private SharedPreferences preferences;
	private Editor editor;
	private Handler handler;
	private static final String TAG = "MusicService";
	
    
    /**
     * Codes 1–8, 10, 12, 13, 16, 20, 22, 23 and 25 are handled by onReceiveMessage; 9, 11, 14, 15,
     * 18, 19, 21 and 24 are sent out by this service.
     */
    public static final int MSG_VOLUME = 1; 		// param: value% (1-100), 1.param
    public static final int MSG_BALANCE = 2;		// param: value% (1-100), 1.param
    public static final int MSG_START = 3;
    public static final int MSG_STOP = 4;
    public static final int MSG_PAUSE = 5;
    public static final int MSG_RESUME = 6;
    public static final int MSG_MUTE = 7;
    public static final int MSG_UNMUTE = 8;	
    /**
     * arg1 is the session length in seconds; arg2 is 1 only when preInitTime sends it in preview
     * mode during a manual voice prepare.
     */
    public static final int MSG_VOLNEGTH = 9;		// meditation length ONLY IN SEC
    /**
     * arg1 is the target second of the session timeline.
     */
    public static final int MSG_VOSEEK = 10;
    /**
     * arg1 carries the current elapsedTime on every tick, and 0 when the session is reset.
     */
    public static final int MSG_VOREFRESH = 11;
    /**
     * arg1 selects the source (0 stream, 1 embedded, 2 downloaded); arg2 is the new track id.
     */
    public static final int MSG_VO_TRACK_CHANGE = 12;
    public static final int MSG_MU_TRACK_CHANGE = 13;
    /**
     * arg1 is 0 for the music player and 1 for the voice player, both here and in MSG_PREPARED.
     */
    public static final int MSG_PREPARING = 14;
    public final static int MSG_PREPARED = 15;
    public final static int MSG_EXTENDEDTIMER = 16;
    public final static int MSG_EXTENDED_ALERT = 17;
    public final static int MSG_MEDITATION_FINISHED = 18;
    public final static int MSG_MEDITATION_LENGTH = 19;
    public final static int MSG_CLOSE_EXTENDED_TIMER = 20;
    public final static int MSG_SERVICE_STARTED = 21;
    public final static int MSG_MU_PREVIEW = 22;
    public final static int MSG_VO_PREVIEW = 23;
    public final static int MSG_EXTENDED_PLAY = 24;
    public final static int MSG_PREPARE_VO = 25;
    public final static int MSG_UPDATE_EXTENDEDTIMER = 26;
    
    /**
     * Installed by track changes; startup uses MediaPlayerOnStartPreparedListener instead.
     */
    private MediaPlayer.OnPreparedListener muPrepareListener;
    private MediaPlayer.OnPreparedListener mu2PrepareListener;
    private MediaPlayer.OnPreparedListener voAPrepareListener;
    private MediaPlayer.OnPreparedListener voBPrepareListener;
    private MediaPlayer.OnPreparedListener voPreviewListener;
    
    /**
     * mediaPlayerMu and mediaPlayerMu2 carry the same music source and take turns,
     * isFirstMuPlaying telling which one is current.
     */
    MediaPlayer mediaPlayerMu;
    MediaPlayer mediaPlayerMu2;
    MediaPlayer mediaPlayerVoA;
    MediaPlayer mediaPlayerVoB;
    MediaPlayer mediaPlayerGong;
  
   
    /**
     * volume is a percentage divided by 100 in setupVolume; balance moves weight between voice and
     * music there.
     */
    int volume, balance;
    float volumeF, voSound, muSound;
	/**
	 * Multiplies every non-muted volume; at 1.0 it leaves them unchanged.
	 */
	private static final float soundMultiplier = 1.0f;
	
	/**
	 * Seconds counted by firstTask while music, respectively voice, is playing; uploaded and
	 * zeroed on track changes and extended timers.
	 */
	private int musicMeasurementInSec = 0;
	private int meditationMeasurementInSec = 0;
    
    
@Override
	public void onStartService() {
		// The Handler is bound to the thread running onStartService; listeners and handleAppRate
		// post delayed work and messages back onto it.
		handler = new Handler();
    	balance = 50;
		volume = 100;
		preferences = ((AnandaApplication)getApplication()).getSharedPreferences();
		databaseHelper = DatabaseHelper.getDatabaseHelper();
		
    	try {    	
    		// Both music players are given this one asset descriptor, so it is closed only after
    		// mediaPlayerMu2 has its data source.
    		AssetFileDescriptor afd = getAssets().openFd("mt01.ogg");
			mediaPlayerMu = new MediaPlayer();
			mediaPlayerMu.setWakeMode(getApplicationContext(),
					  			   PowerManager.PARTIAL_WAKE_LOCK);
			mediaPlayerMu.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	        mediaPlayerMu.setOnPreparedListener(new MediaPlayerOnStartPreparedListener());
	        // The prepared callback for mediaPlayerMu starts the chain that creates and prepares
	        // VoA, VoB and the gong.
	        mediaPlayerMu.prepare();
	       
	        // When one music player finishes, the other becomes current; by then handleDoubleMusic
	        // has already started the other one during the final four seconds.
	        mediaPlayerMu.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					isFirstMuPlaying = false;
					
				}
			});
	        
			// mediaPlayerMu2 is not prepared here; the prepared callback for mediaPlayerMu
			// prepares it ten seconds later.
			mediaPlayerMu2 = new MediaPlayer();
			mediaPlayerMu2.setWakeMode(getApplicationContext(),
					  			   PowerManager.PARTIAL_WAKE_LOCK);
			mediaPlayerMu2.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
	        mediaPlayerMu2.setOnPreparedListener(new MediaPlayerOnStartPreparedListener());
	        mediaPlayerMu2.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					isFirstMuPlaying = true;
					
				}
			});
	      
      
    	} catch (Exception e) {
			e.printStackTrace();
		}
        
        // Runs after a music track change: schedules mediaPlayerMu2's prepare ten seconds later,
        // reports MSG_PREPARED for music after 150 ms and, when the voice is already prepared and
        // no manual voice prepare is pending, recomputes the timeline and resumes.
        muPrepareListener = new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				try{
					// Replaces the startup listener on mediaPlayerMu2 with the empty
					// mu2PrepareListener, so the delayed prepare below does not run the
					// start/seek/pause cycle of initMediaPlayer on it.
					mediaPlayerMu2.setOnPreparedListener(mu2PrepareListener);
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							 try{
								mediaPlayerMu2.prepare();
							} catch (Exception e){
								Log.e(TAG,"Prepare delay error - " + e.getMessage());
							}
						}
					}, 10000);
	                // Both branches mark music prepared; only when the voice is ready too are both
	                // durations known, so only then is the timeline computed.
	                if(voPrepared == false) { 
	                    muPrepared = true;
	                    handler.postDelayed(new DelayedRunnableMessage(MSG_PREPARED,0,0), 150);
	                }
	                else {
	                muPrepared = true;
	                handler.postDelayed(new DelayedRunnableMessage(MSG_PREPARED, 0, 0), 150);
	                // A manual voice prepare consumes this callback: the flag is cleared instead
	                // of starting playback.
	                if(isManuallyPrepareVo == false){
	                	
	                	preInitTime();
	                	saveLength();
	                	
	                	resumeMusic();
	                }
	                else isManuallyPrepareVo = false;
		            }		                
				}
				catch (Exception e){
					Log.d(TAG, "MeidaPLayer 2 - change prepare fail" + e.getMessage());
				}
				
			}
		};
        
        // Does nothing, so mediaPlayerMu2's delayed prepare triggers no side effects.
        mu2PrepareListener = new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		};
		
        
		
		// After a voice change VoA is prepared first; its callback loads the "voiceTrackB"
		// preference into VoB, whose callback finishes the sequence.
		voAPrepareListener = new OnPreparedListener() {
	        public void onPrepared(MediaPlayer mp) {
	        	initMediaPlayer(mediaPlayerVoA);	
	        	// changeVolume is false, so no second MSG_PREPARING is sent for VoB.
	        	prepareMediaPlayer(trackSource, "voiceTrackB", voBPrepareListener, mediaPlayerVoB, false, false);
	        }
	    };
	    
	    // Last step of a voice change: reports the voice prepared, sets voPrepared, recomputes
	    // timeline and length, then resumes.
	    voBPrepareListener = new OnPreparedListener() {
	        public void onPrepared(MediaPlayer mp) {
	        	
	            handler.postDelayed(new DelayedRunnableMessage(MSG_PREPARED, 1, 0), 150);
	            initMediaPlayer(mediaPlayerVoB);
	           
	            voPrepared = true;
	            preInitTime();
	            saveLength();
	            resumeMusic();
	           
	        }
	    };
	    
	    voPreviewListener = new OnPreparedListener() {
	        public void onPrepared(MediaPlayer mp) {
	        	initMediaPlayer(mediaPlayerVoA);	
	            handler.postDelayed(new DelayedRunnableMessage(MSG_PREPARED, 1, 0), 150);
	           
	            voPrepared = true;
	           
	            preInitTime();
	            saveLength();
	            resumeMusic();
	           
	        }
	    };
	    
	}
	
	
	@Override
	public void onStopService() {
		// Timers are cancelled before players are released, so no further ticks are scheduled
		// against released players.
		if(timer != null) {
			timer.cancel();
			timer.purge();
		}
		if(voTimer != null) {
			voTimer.cancel();
		}
		if(mediaPlayerMu != null) {
			if(mediaPlayerMu.isPlaying()) {
			mediaPlayerMu.stop();
			}
			mediaPlayerMu.release();
		}
		if(mediaPlayerMu2 != null) {
			if(mediaPlayerMu2.isPlaying()) {
				mediaPlayerMu2.stop();
			}
			mediaPlayerMu2.release();
			}
		if(mediaPlayerVoA != null) {
			if(mediaPlayerVoA.isPlaying()) {
				mediaPlayerVoA.stop();
			}
			mediaPlayerVoA.release();
		}
		if(mediaPlayerVoB != null) {
			if(mediaPlayerVoB.isPlaying()) {
				mediaPlayerVoB.stop();
			}
			mediaPlayerVoB.release();
		}
		if(mediaPlayerGong != null) {
			mediaPlayerGong.stop();
			mediaPlayerGong.release();
		}
		
		
		
		// Ends the service after all players are released.
		stopSelf();
	}
	
	/**
	 * Returns the timeline to the start of a session: zeroes counters and elapsedTime, restores
	 * full music scale with player one audible, cancels the intro countdown and refills it with
	 * gapBeforeIntro. voiceDetails must already be loaded. With setTimer it reports the computed
	 * lengthOfMeditation; otherwise 600 seconds, or 30 in preview mode.
	 */
	private void resetToInitial(boolean setTimer){
		
		meditationMeasurementInSec = 0;
		musicMeasurementInSec = 0;
		
			muScale = 1f;
		
			voScale = 1f;
		
			fadeScaleMu = 1f;
		
			fadeScaleMu2 = 0f;
		
		if( voTimer != null) voTimer.cancel();
		isExtendedMeditation = false;
		extendedMedtiationTime = 0; 
		
		voRemainingTimer = voiceDetails.gapBeforeIntro;
		
		elapsedTime = 0;
		
		// firstPlay makes the next resumeMusic report the length and start a fresh voTask.
		firstPlay = true;
		
		isPlayed = false;
		
		send(Message.obtain(null, MSG_VOREFRESH, 0, 0));
		if(setTimer == true) send(Message.obtain(null, MSG_VOLNEGTH, lengthOfMeditation , 0));
		else {
			if(muPreview == false && voPreview == false) {
				send(Message.obtain(null, MSG_VOLNEGTH, 600 , 0));
			}
			else send(Message.obtain(null, MSG_VOLNEGTH, 30 , 0));
		}
		
	}
	
    @Override
	public void onReceiveMessage(Message msg) {
		switch(msg.what) {
			case MSG_VOLUME: {
				setVolume(msg.arg1);
				break;
			}
			case MSG_BALANCE: {
				setBalance(msg.arg1);
				break;
			}
			case MSG_START: {
				onStartService();
				break;
			}
			case MSG_STOP: {
				onStopService();
				break;
			}
			case MSG_PAUSE: {
					// isPlayed marks that playback was under way, so the next resume restarts
					// whichever voice or gong window covers elapsedTime.
					isPlayed = true;
					pauseMusic();
				
				break;
			}
			case MSG_RESUME: {
				resumeMusic();
				break;
			}
			case MSG_MUTE: {
				mute();
				break;
			}
			case MSG_UNMUTE: {
				unMute();
				break;
			}
			case MSG_VOSEEK: {
				voiceSeek(msg.arg1);
			
				break;
			}
			case MSG_VO_TRACK_CHANGE:{
				// A regular track change leaves voice preview mode.
				voPreview = false; 
				switch(msg.arg1) {
				// streamable = 0
				case 0: {
					changeVoiceTrack(PlaybackFragment.TrackSource.STREAM, msg.arg2);
					break;
				}
				// embedded = 1
				case 1: {
					changeVoiceTrack(PlaybackFragment.TrackSource.EMBEDDED, msg.arg2);
					break;
				}
				// downloaded = 2
				case 2: {
					changeVoiceTrack(PlaybackFragment.TrackSource.DOWNLOADED,  msg.arg2);
					break;
				}
				}
				break;
			}
			case MSG_MU_TRACK_CHANGE:{
				// A regular track change leaves music preview mode.
				muPreview = false;
				switch(msg.arg1) {
				// streamable = 0
				case 0: {
					changeMusicTrack(PlaybackFragment.TrackSource.STREAM, msg.arg2);
					break;
				}
				// embedded = 1
				case 1: {
					changeMusicTrack(PlaybackFragment.TrackSource.EMBEDDED, msg.arg2);
					break;
				}
				// downloaded = 2
				case 2: {
					changeMusicTrack(PlaybackFragment.TrackSource.DOWNLOADED, (msg.arg2));
					break;
				}
				}
				break;
			}
			// arg1 is the requested total session length in seconds. Once startup preparation is
			// done, listening time is uploaded and everything rewinds to second zero; otherwise
			// only the flags are stored and the client is told.
			case MSG_EXTENDEDTIMER: {
				
				if(needsToPrepareGlobal == false){
					Helper.getHelper().uploadMusicAndVoicePlayedLength(musicId, musicMeasurementInSec, voiceId, meditationMeasurementInSec);
					musicMeasurementInSec = 0;
					meditationMeasurementInSec = 0;
					// played records whether music was running, so the extended branch of
					// preInitTime resumes playback afterwards.
					played = false;
					if(mediaPlayerMu.isPlaying()){
						pauseMusic();
						played = true;
					}
					resetToInitial(false);
					mediaPlayerMu.seekTo(0);
					mediaPlayerMu2.seekTo(0);
					mediaPlayerVoA.seekTo(0);
					mediaPlayerVoB.seekTo(0);
					mediaPlayerGong.seekTo(0);
					// Player one becomes current again, matching fadeScaleMu 1 and fadeScaleMu2 0
					// set by resetToInitial.
					isFirstMuPlaying = true;
					isExtendedMeditation = true;
					// Must be set before preInitTime, which derives extendedRelaxGap from it: base
					// length 700 with a request of 1200 gives a gap of 500.
					extendedMedtiationTime = msg.arg1; 
					preInitTime();
					// The countdown uses the intro start just recomputed by initTimes.
					voRemainingTimer = startOfIntroVoice;
					
					
				}
				else{
					isExtendedMeditation = true;
					extendedMedtiationTime = msg.arg1;
					send(Message.obtain(null, MSG_VOREFRESH, 0, 0));
					// With music playing the client gets MSG_EXTENDED_PLAY; otherwise it gets the
					// requested length directly.
					if(mediaPlayerMu.isPlaying())	send(Message.obtain(null, MSG_EXTENDED_PLAY, 0, 0));
					else send(Message.obtain(null, MSG_VOLNEGTH, extendedMedtiationTime , 0));
				}
				break;
			}
			case MSG_CLOSE_EXTENDED_TIMER:{
				isExtendedMeditation = false;
				break;
			}
			
			case MSG_MU_PREVIEW:{
				muPreview = true;
				changeMusicTrack(PlaybackFragment.TrackSource.EMBEDDED, msg.arg1);
				break;
			}
			case MSG_VO_PREVIEW:{
				voPreview = true;
				changeVoiceTrack(PlaybackFragment.TrackSource.EMBEDDED, msg.arg1);
				break;
			}
			case MSG_PREPARE_VO:{
				// values are reset to defaults; id and track source stay the same as for the previous voice
				resetToInitial(false);
				// The flag makes prepareMediaPlayer prepare synchronously and keeps resumeMusic
				// and muPrepareListener from starting playback.
				isManuallyPrepareVo = true;
				send(Message.obtain(null, MSG_PREPARING, 1, 0));
				prepareGlobalMedia(mediaPlayerVoA); 
				break;
			}
			
			
		}
	}
	
    
    /**
     * Seconds until the intro voice; voTask decrements it once per second while music plays and
     * starts VoA when it drops below zero, so a value of 5 starts VoA on the sixth tick.
     */
    private int voRemainingTimer;
    private Timer voTimer;
    
    private int muPauseTiming;
    
   
    Timer timer;
    
    
    private int musicLength;
    
    boolean played;
    
    
    /**
     * Extra seconds inserted between the two gongs to stretch the session to a longer total.
     */
    private int extendedRelaxGap;
    private int extendedMedtiationTime;
    /**
     * Seconds into the session, advanced only by firstTask and set directly by voiceSeek.
     */
    private int elapsedTime;
    private int lengthOfMeditation;
    private boolean isExtendedMeditation = false;
    private boolean isVoTiming = false;
    boolean isMuted = false;
    
    boolean isPlayed = false;
    
    /**
     * Gong positions in session seconds.
     */
    private int gongTime1;
    private int gongTime2;
    
    /**
     * Voice window boundaries in session seconds; starts are inclusive and ends exclusive in the
     * is...Time helpers.
     */
    private int startOfIntroVoice;
    private int endOfIntroVoice;
    private int startOfOutroVoice;  
    private int endOfOutroVoice;
    
    boolean firstPlay = true;
    
    /**
     * While true, resumeMusic prepares players instead of playing; set at first and by track
     * changes made while music is idle.
     */
    boolean needsToPrepareGlobal = true;
    
    boolean muPrepared = false;
    boolean voPrepared = false;
    
    boolean isManuallyPrepareVo = false;
    
    boolean isPreview = false;
    
    /**
     * Selects which music player is current; flipped by each player's completion listener.
     */
    boolean isFirstMuPlaying = true;
    
    boolean muRestarted = false;
    
    boolean muPauseing = false;

    /**
     * muScale is the phase envelope on music, ramped by firstTask and set by voiceSeek; the fade
     * scales carry the crossfade between the two music players.
     */
    float muScale = 1f;
    float voScale = 1f;
    float originalMuScale = -1f;
    float fadeScaleMu = 1f;
    float fadeScaleMu2 = 0f;
    
    boolean muPreview = false;
    boolean voPreview = false;
    
    /**
     * start, seek to zero and pause leave the player paused at the beginning, so a later start()
     * plays from zero.
     */
    private void initMediaPlayer(MediaPlayer player) {
    	player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.start();
		player.seekTo(0);	
		player.pause();
    }
    
    
   /*
    *  Preparing media
    */
    
    private int voiceId = 1;
    private int musicId = 1;
    
    /**
     * Startup chain: each player's callback readies that player and creates and prepares the next
     * one, music, then VoA, VoB and the gong. The player is identified with equals against the
     * fields, so the final else branch handles the gong.
     */
    private class MediaPlayerOnStartPreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
				try{
					if(mp.equals(mediaPlayerMu)) {
						AssetFileDescriptor afd = getAssets().openFd("mt01.ogg");
						initMediaPlayer(mediaPlayerMu);
						// mediaPlayerMu2 is prepared ten seconds later on the handler thread.
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								 try{
									mediaPlayerMu2.prepare();
								} catch (Exception e){
									Log.e(TAG,"MU2 prepare delayedError - " + e.getMessage());
								}
							}
						}, 10000);
						afd.close();
						afd = getAssets().openFd("vt01a.ogg");
						mediaPlayerVoA = new MediaPlayer();
						mediaPlayerVoA.setWakeMode(getApplicationContext(),
								  			   PowerManager.PARTIAL_WAKE_LOCK);
						mediaPlayerVoA.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						mediaPlayerVoA.setOnPreparedListener( new MediaPlayerOnStartPreparedListener());
						mediaPlayerVoA.prepare();
					}
					else if(mp.equals(mediaPlayerMu2)){
						initMediaPlayer(mediaPlayerMu2);	
					}
					else if(mp.equals(mediaPlayerVoA)) {
						initMediaPlayer(mediaPlayerVoA);	
			         
						AssetFileDescriptor afd = getAssets().openFd("vt01b.ogg");		
						mediaPlayerVoB = new MediaPlayer();
						mediaPlayerVoB.setWakeMode(getApplicationContext(),
	    				      			   PowerManager.PARTIAL_WAKE_LOCK);
			            mediaPlayerVoB.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			            afd.close();
			            mediaPlayerVoB.setOnPreparedListener( new MediaPlayerOnStartPreparedListener());
			            mediaPlayerVoB.prepare();
			           
					}
					else if(mp.equals(mediaPlayerVoB)){
						initMediaPlayer(mediaPlayerVoB);	
						AssetFileDescriptor afd = getAssets().openFd("sound_bell.m4a");		
						mediaPlayerGong = new MediaPlayer();
						mediaPlayerGong.setWakeMode(getApplicationContext(),
			  					  		  		  PowerManager.PARTIAL_WAKE_LOCK);
						mediaPlayerGong.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						mediaPlayerGong.setOnPreparedListener( new MediaPlayerOnStartPreparedListener());
						mediaPlayerGong.prepare();
					}
					else {
						// Startup is complete: both tracks count as prepared, details of voice
						// track 1 are loaded, the timeline is computed, the initial length is
						// stored under "meditationInit", and the one-second firstTask starts.
						initMediaPlayer(mediaPlayerGong);
						needsToPrepareGlobal = false;
						voPrepared = true;
						muPrepared = true;
						voiceDetails = databaseHelper.getVoiceTrackDetails(1);
		                voRemainingTimer = voiceDetails.gapBeforeIntro;  
		                preInitTime();
		                saveLength();
		                editor = preferences.edit();
		                editor.putInt("meditationInit", lengthOfMeditation);
		                editor.commit();
		              
		                timer = new Timer();
						timer.schedule(new firstTask(), 0, 1000);
						// Not scheduled here; the first resumeMusic replaces it with a scheduled
						// timer.
						voTimer = new Timer();
					}
				} catch (Exception e) {
					Log.d(TAG, "Error while preparing onstart, " + e.getMessage());
				}
		}
    }
    
    private class initTask extends TimerTask {
		public void run() {
			 send(Message.obtain(null, MSG_SERVICE_STARTED, lengthOfMeditation, 0));
		}
	}
    
    
    
    /**
     * Streams prepare asynchronously, local sources on the calling thread with errors only logged;
     * in both cases the player's current OnPreparedListener continues the sequence.
     */
    private void prepareGlobalMedia(MediaPlayer player){  
    	if(trackSource == PlaybackFragment.TrackSource.STREAM) {
    		player.prepareAsync();
    	}
    	else {
    		try{
					player.prepare();
    		} catch (Exception e){
    			Log.e("Prepare error", e.toString());
    		}
				}
    
    
    }
	
    
    /**
     * Stores the percentage; setupVolume applies it to every player.
     */
    private void setVolume(int pVolume) {   	
    	volume = pVolume;
    	setupVolume();
    }
    
    private void setBalance(int pBalance) {
    	balance = pBalance;
    	setupVolume();
    }
    
    /**
     * Expects all five players to exist; pauses only those currently playing.
     */
    private void pauseMusic() {
    	if(mediaPlayerMu.isPlaying())	mediaPlayerMu.pause();
    	if(mediaPlayerMu2.isPlaying())	mediaPlayerMu2.pause();
        if(mediaPlayerVoA.isPlaying()) mediaPlayerVoA.pause();
        if(mediaPlayerVoB.isPlaying()) mediaPlayerVoB.pause();
        if(mediaPlayerGong.isPlaying())  mediaPlayerGong.pause();  
    }
    
    /**
     * Once preparation is done and no manual voice prepare is pending, starts the current music
     * player plus any voice or gong the timeline calls for. Otherwise it prepares whatever is not
     * prepared yet, reporting MSG_PREPARING, and the prepared listeners call back into it.
     */
    private void resumeMusic() {
    
    	if(!needsToPrepareGlobal &
						   !isManuallyPrepareVo) {
    		if(muPreview == false && voPreview == false) {
    				if(isFirstMuPlaying) {
    					mediaPlayerMu.start();
    				}
    				else {
    					mediaPlayerMu2.start();
    				}
    			
    			Helper.getHelper().handleEvent("PLAY",Helper.getHelper().getMediataionActionPlay(musicId, voiceId),"", -1);
    			// First play of a session: reports the length and starts a one-second voTask
    			// counting down to the intro voice.
    			if(firstPlay == true)  {
            		 send(Message.obtain(null, MSG_VOLNEGTH, lengthOfMeditation, 0));
            		 
            		 voTimer = new Timer();
                 	 voTimer.schedule(new voTask(), 0, 1000);
                 	 isVoTiming = true;
                 
                 	 firstPlay = false;
                 }
                 else if(isPlayed) {
                	if(isVoiceATime(elapsedTime))	mediaPlayerVoA.start();
                	else if(isVoiceBTime(elapsedTime))	mediaPlayerVoB.start();
                 	if(isGongTime(elapsedTime, gongTime1) || isGongTime(elapsedTime, gongTime2)) mediaPlayerGong.start(); 
                 }
      
    		}
    		else {
    			// Preview mode starts music and VoA together, without any timeline.
    			if(firstPlay == true || isPlayed == true) {
    				if(isFirstMuPlaying) {
    					mediaPlayerMu.start();
    				}
    				else {
    					mediaPlayerMu2.start();
    				}
    				mediaPlayerMu.start();
    				mediaPlayerVoA.start();
    				Helper.getHelper().handleEvent("PREVIEW", Helper.getHelper().getPreviewActionPlay(musicId, voiceId),"started", 1);
    			}
    		}
            setupVolume();
         }
    	 else{
  		   if(muPrepared == false)	{
  			   send(Message.obtain(null, MSG_PREPARING, 0, 0));
  			    	prepareGlobalMedia(mediaPlayerMu);	
		          
  		   }
  		  
  		   if(voPrepared == false) {
  			   send(Message.obtain(null, MSG_PREPARING, 1, 0));
  			   prepareGlobalMedia(mediaPlayerVoA);	
  		   }
  		   
  		   // Cleared as soon as the prepares are issued, so the resumeMusic called from the
  		   // prepared callbacks takes the playback branch.
  		   needsToPrepareGlobal = false;
  		   
  		   if(isManuallyPrepareVo == true && muPrepared == true) isManuallyPrepareVo = false;
    	}
    }
    
    private void mute() {
    	isMuted = true;
    	setupVolume();
    }
    
    private void unMute() {
    	isMuted = false;
    	setupVolume();
    }
    
  
    /**
     * Voice gets (balance+15)/115 of the volume and music the rest of 1.15. At balance 50 and
     * volume 100: voice 65/115 ≈ 0.565 and music 1.15 − 0.565 ≈ 0.585, each then times voScale or
     * muScale; balance 100 gives voice 1.0 and music 0.15, balance 0 gives voice ≈ 0.13 and music
     * ≈ 1.02.
     */
    private void setupVolume() {
    		volumeF = volume / 100f;
    	
    	Log.i("VOLLUMME",String.valueOf(volumeF));
    	voSound = ( (balance + 15f) / 115f) * volumeF * voScale;
       
    	Log.i("VOLLUMME",String.valueOf(balance));
    	Log.e("VOLLUMME","VO: " + voSound);
        muSound =  (1.15f - (balance + 15f) / 115f) * volumeF * muScale;
        Log.e("VOLLUMME","MU: " + muSound);
        if (!isMuted){
        	// Each music player is scaled by its own crossfade factor; the gong plays at 60% of
        	// the voice level.
        	mediaPlayerMu.setVolume(muSound*soundMultiplier*fadeScaleMu, muSound*soundMultiplier*fadeScaleMu);
        	mediaPlayerMu2.setVolume(muSound*soundMultiplier*fadeScaleMu2, muSound*soundMultiplier*fadeScaleMu2);
            mediaPlayerVoA.setVolume(voSound*soundMultiplier, voSound*soundMultiplier);
            mediaPlayerVoB.setVolume(voSound*soundMultiplier, voSound*soundMultiplier);
            if(mediaPlayerGong != null)	mediaPlayerGong.setVolume(voSound*soundMultiplier*0.6f, voSound*soundMultiplier*0.6f);
            Log.i("VOLLUMME","MU1: " + fadeScaleMu + "  ---   Mu2: " + fadeScaleMu2);
            Log.d("VOLLUMME","-----------------------");
        } 
        else {
        		// Muting zeroes the players without touching stored volume or balance, so unMute
        		// restores the levels by recomputing.
        		Log.i("VOLLUMME","mute");
            	mediaPlayerMu.setVolume(0,0);
            	mediaPlayerMu2.setVolume(0,0);
                mediaPlayerVoA.setVolume(0,0);
                mediaPlayerVoB.setVolume(0,0);
                if(mediaPlayerGong != null)	mediaPlayerGong.setVolume(0,0);
        }
    }
    
    /**
     * Pauses everything, then moves elapsedTime to seekTime and positions voice and gong players
     * and muScale to match that second; playback continues only on a later resume.
     */
    private void voiceSeek(int seekTime){
    	pauseMusic();
    	// firstTask ends a session only when elapsedTime equals lengthOfMeditation, so a seek to
    	// the exact end is pulled back: length 900 becomes 898, letting later ticks still reach
    	// 900.
    	if(seekTime == lengthOfMeditation) seekTime = lengthOfMeditation - 2; 
    	if(isGongTime(seekTime, gongTime1)) mediaPlayerGong.seekTo((seekTime - gongTime1) * 1000);
    	else if(isGongTime(seekTime, gongTime2)) mediaPlayerGong.seekTo((seekTime - gongTime2 ) * 1000);	
    	// Past the intro start the countdown is no longer needed.
    	if(seekTime > startOfIntroVoice && isVoTiming == true ) {
    		voTimer.cancel();
    		isVoTiming = false;
    	}
    	// Before the intro, restarts the countdown for the remaining seconds and rebuilds muScale
    	// on the same 1 to 0.6 ramp firstTask applies: intro at 10, seek to 5 leaves 5 seconds and
    	// muScale 1 − 0.04·5 = 0.8.
    	if(seekTime < startOfIntroVoice ) {	
    		if(isVoTiming == false){
	    		voTimer = new Timer();
	    		voRemainingTimer = startOfIntroVoice - seekTime;
	    		voTimer.schedule(new voTask(), 0, 1000);
	    		mediaPlayerVoA.seekTo(0);
	    		isVoTiming = true;
	    		if(startOfIntroVoice - voRemainingTimer== 0) muScale = 1f;
	    		else muScale = 1 - (0.4f / startOfIntroVoice) * (startOfIntroVoice - voRemainingTimer);
    		}
    	}
    	else if(isVoiceATime(seekTime)) {
    		// Seconds into the voice window become milliseconds in the voice track.
    		mediaPlayerVoA.seekTo((seekTime-startOfIntroVoice)*1000);		
    		muScale = 0.6f;
    	}
    	else if(isVoiceBTime(seekTime) ) {
    		mediaPlayerVoB.seekTo((seekTime-startOfOutroVoice)*1000);
    		muScale = 0.6f;
    	}
    	else {
    		mediaPlayerVoA.pause();
    		mediaPlayerVoB.pause();
    		 // Between intro end and first gong muScale sits on the rising ramp: intro end 60,
    		 // gong 70, seek 65 gives 0.8 − 0.02·5 = 0.7.
    		 if(isIntroOutTime(seekTime)){  
    			 if(gongTime1 - seekTime == 0) muScale = 0.6f;
    			 else muScale = 0.8f - (0.2f / (gongTime1 - endOfIntroVoice)) * (gongTime1 - seekTime);	
             	}
             else if(isOutroInTime( seekTime)){  	
            	 if(startOfOutroVoice - seekTime == 0) muScale = 0.8f;
            	 else muScale = 0.8f - (0.2f / (startOfOutroVoice - gongTime2)) * (startOfOutroVoice - seekTime);	
             	}
             else muScale = 0.8f;  
    	}
    	elapsedTime = seekTime;
    }
    
    /**
     * Uploads listening counts and decides whether a full re-prepare is needed from whether the
     * current music player is idle. Then rewinds current music, resets both voice players and the
     * timeline, loads details of the new voice and starts preparing the "voiceTrack" preference
     * into VoA.
     */
    private void changeVoiceTrack(PlaybackFragment.TrackSource pVoiceSource,int newVoiceID) {
    	Helper.getHelper().uploadMusicAndVoicePlayedLength(musicId, musicMeasurementInSec, voiceId, meditationMeasurementInSec );
    	musicMeasurementInSec = 0;
        meditationMeasurementInSec = 0;
    	 boolean played = false;
    	 // The idle check looks at whichever music player isFirstMuPlaying marks as current.
    	 if((!mediaPlayerMu.isPlaying() && isFirstMuPlaying == true) || (!mediaPlayerMu2.isPlaying() && isFirstMuPlaying == false)){
         	needsToPrepareGlobal = true;
         	voPrepared = false;
         }
         else{
         	played = true;
         }
        
    	 if(muPrepared == true) {
    		 if(isFirstMuPlaying) {
    			 mediaPlayerMu.pause();
    			 mediaPlayerMu.seekTo(0);
    		 }
    		 else {
    			mediaPlayerMu2.pause();
    			mediaPlayerMu2.seekTo(0); 
    		 }
    	 }
       
    	 // reset returns the players to the idle state, which setDataSource requires.
    	 mediaPlayerVoA.reset();
    	 mediaPlayerVoB.reset();
    	 resetToInitial(false);
    	 voiceId = newVoiceID;
    	 isPlayed = played;
         trackSource = pVoiceSource;     
         voiceDetails = databaseHelper.getVoiceTrackDetails(newVoiceID);
         voRemainingTimer = voiceDetails.gapBeforeIntro;
         
         	// When needsToPrepareGlobal is set this only assigns the data source; resumeMusic
         	// prepares it later through prepareGlobalMedia.
         	prepareMediaPlayer(pVoiceSource, "voiceTrack", voAPrepareListener, mediaPlayerVoA, true , false);
         

    }
    
    /**
     * Mirrors changeVoiceTrack for music: uploads counts, checks idleness, resets state, pauses
     * and rewinds the voices, resets both music players and prepares the "musicTrack" preference
     * into mediaPlayerMu.
     */
    private void changeMusicTrack(PlaybackFragment.TrackSource pMusicSource,int newMusicID) {
    	Helper.getHelper().uploadMusicAndVoicePlayedLength(musicId, musicMeasurementInSec, voiceId, meditationMeasurementInSec );
    	musicMeasurementInSec = 0;
        meditationMeasurementInSec = 0;
    	boolean played = false;
        if((!mediaPlayerMu.isPlaying() && isFirstMuPlaying == true) || (!mediaPlayerMu2.isPlaying() && isFirstMuPlaying == false)){
        	needsToPrepareGlobal = true;
    		muPrepared = false;
        }
        else{
        	played = true;
        }
    	 
        resetToInitial(false);
        trackSource = pMusicSource;
        isPlayed = played;
        if(mediaPlayerVoA.isPlaying()) mediaPlayerVoA.pause();
        if(mediaPlayerVoB.isPlaying()) mediaPlayerVoB.pause();
        if(voPrepared == true) mediaPlayerVoA.seekTo(0);
        // Both music players are reset because prepareMediaPlayer gives both the new source.
        mediaPlayerMu.reset();
        mediaPlayerMu2.reset();
       
        	musicId = newMusicID;
        	// Relies on voiceDetails having been loaded earlier.
        	voRemainingTimer = voiceDetails.gapBeforeIntro;
    		prepareMediaPlayer(pMusicSource, "musicTrack", muPrepareListener, mediaPlayerMu, true, true);
    }
   
    /**
     * Reads the location stored under the selectedTrack preference key and sets it on player, and
     * also on mediaPlayerMu2 when player is mediaPlayerMu. It prepares at once only when global
     * preparation is done, or for local sources during a manual voice prepare; otherwise it leaves
     * preparation to resumeMusic.
     */
    private void prepareMediaPlayer(PlaybackFragment.TrackSource pSource, String selectedTrack, 
    								MediaPlayer.OnPreparedListener listener, MediaPlayer player, boolean changeVolume, boolean isMusic) {
    	if(pSource == PlaybackFragment.TrackSource.STREAM) {
			try{
				player.setDataSource(getApplicationContext(), Uri.parse(preferences.getString(selectedTrack, "")));
					if(player.equals(mediaPlayerMu)){
						mediaPlayerMu2.setDataSource(getApplicationContext(), Uri.parse(preferences.getString(selectedTrack, "")));
					}
				if(! needsToPrepareGlobal){
					if(player.equals(mediaPlayerMu))mediaPlayerMu2.prepareAsync();
					
					player.prepareAsync();
					if(changeVolume) send(Message.obtain(null, MSG_PREPARING, 0, 0));
				}
				player.setOnPreparedListener(listener);
				// Looping is set only on the streamed player.
				player.setLooping(true);
			} catch(Exception e) {
				Log.e("MusicService", e.getMessage());
			}
    	}
    	else {
    		try {
				
				// For non-stream sources the pSource argument is replaced: names containing "01",
				// "vts" or "mts" are opened as assets, anything else as a file path.
				if(preferences.getString(selectedTrack, "").contains("01") ||
					preferences.getString(selectedTrack, "").contains("vts") ||
					preferences.getString(selectedTrack, "").contains("mts")) pSource = PlaybackFragment.TrackSource.EMBEDDED;
				else pSource = PlaybackFragment.TrackSource.DOWNLOADED;
					
				if(pSource == PlaybackFragment.TrackSource.EMBEDDED) {
			    	AssetFileDescriptor afd = getAssets().openFd(preferences.getString(selectedTrack, ""));
			    	if(player.equals(mediaPlayerMu)){
			    		mediaPlayerMu2.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			    	}
			    	player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			    	afd.close();
			    }		
			    else {
			    	player.setDataSource( ( new FileInputStream(preferences.getString(selectedTrack, "")) ).getFD() ); 
			    	if(player.equals(mediaPlayerMu)){
			    		mediaPlayerMu2.setDataSource( ( new FileInputStream(preferences.getString(selectedTrack, "")) ).getFD() ); 
			    	}
			     }
    			
				player.setOnPreparedListener(listener);
				if(isManuallyPrepareVo) player.prepare();
				else{
					if(! needsToPrepareGlobal){
						player.prepare();
						if(changeVolume) {
							// Reports MSG_PREPARING with arg1 0 for music or 1 for voice after 150
							// ms.
							if(isMusic) handler.postDelayed(new DelayedRunnableMessage(MSG_PREPARING, 0, 0), 150);
							else handler.postDelayed(new DelayedRunnableMessage(MSG_PREPARING, 1, 0), 150);
						}
					}
				}
						
			}   catch (Exception e) {
				Log.e("MusicService", "Track: " + selectedTrack + "hol: " + pSource.Value);
				Log.e("MusicService", e.getMessage());
			}
    	}
    }
    
    /**
     * Derives lengthOfMeditation in seconds as gapBeforeIntro + VoA + minMeditation + VoB +
     * gapAfterOutro, e.g. 10+60+300+45+20 = 435; a base under 600 gets the missing 165 added
     * between the gongs. In extended mode the gap is the requested length minus the base.
     * Durations come in milliseconds and are divided by 1000.
     */
    public void preInitTime() {
    	musicLength = mediaPlayerMu.getDuration();
    	if(!muPreview && !voPreview) {
    	lengthOfMeditation = voiceDetails.gapBeforeIntro + mediaPlayerVoA.getDuration() / 1000 + voiceDetails.minMeditation + mediaPlayerVoB.getDuration() / 1000 + voiceDetails.gapAfterOutro;
		if(!isExtendedMeditation) {
			if(lengthOfMeditation < 600){
				extendedRelaxGap = 600 - lengthOfMeditation;
				initTimes(true);
			}
			else initTimes(false);
		}
		else {
			extendedRelaxGap = extendedMedtiationTime - lengthOfMeditation;
			initTimes(true);
			if(played == true) resumeMusic();
		}
    	}
    	else {
    		// Preview length is the shorter of VoA and the music track, in seconds.
    		lengthOfMeditation = Math.min(mediaPlayerVoA.getDuration(), mediaPlayerMu.getDuration()) / 1000;
    		if(isManuallyPrepareVo == true) send(Message.obtain(null, MSG_VOLNEGTH, lengthOfMeditation, 1));
    		else send(Message.obtain(null, MSG_VOLNEGTH, lengthOfMeditation, 0));
    	}
    }
    
    /**
     * Lays out the timeline. Example with gapBeforeIntro 10, VoA 60 s, gapAfterIntro 15,
     * minMeditation 300, extendedRelaxGap 165, gapBeforeOutro 20, VoB 45 s, gapAfterOutro 20:
     * intro 10–70, gong1 85, gong2 70+300+165−20 = 515, outro 535–580, total 600.
     */
    public void initTimes(boolean isExtended) {
    	//first
    	startOfIntroVoice = voiceDetails.gapBeforeIntro;
    	endOfIntroVoice = startOfIntroVoice + mediaPlayerVoA.getDuration() / 1000;
    	gongTime1 = endOfIntroVoice + voiceDetails.gapAfterIntro;
    	//second	
    	if(!isExtended)	gongTime2 = endOfIntroVoice + voiceDetails.minMeditation - voiceDetails.gapBeforeOutro;
    	else {
    	   	gongTime2 = endOfIntroVoice + voiceDetails.minMeditation + extendedRelaxGap - voiceDetails.gapBeforeOutro;
        	lengthOfMeditation =  voiceDetails.gapBeforeIntro + mediaPlayerVoA.getDuration() / 1000 + voiceDetails.minMeditation + extendedRelaxGap + mediaPlayerVoB.getDuration() / 1000 + voiceDetails.gapAfterOutro;
    	}
    	//third
    	startOfOutroVoice = gongTime2 + voiceDetails.gapBeforeOutro;  	
    	endOfOutroVoice = startOfOutroVoice + mediaPlayerVoB.getDuration() / 1000;
    	 send(Message.obtain(null, MSG_VOLNEGTH, lengthOfMeditation, 0));
    }
    
    /**
     * Half-open window: the start second is included, the end second is not.
     */
    private boolean isVoiceATime( int sec) {
    	return ( sec >= startOfIntroVoice ) && ( sec < endOfIntroVoice );
    }
    
    private boolean isVoiceBTime( int sec) {
    	return ( sec >= startOfOutroVoice ) && ( sec < endOfOutroVoice );
    }
    
    private boolean isIntroOutTime( int sec) {
    	return ( sec >= endOfIntroVoice ) && ( sec < gongTime1 );
    }
    
    private boolean isOutroInTime( int sec) {
    	return ( sec >= gongTime2 ) && ( sec < startOfOutroVoice  );
    }   
    private boolean isOutroOutTime( int sec) {
    	return ( sec >= endOfOutroVoice);
    }
  
    /**
     * Closed window from the gong second through its whole-second duration: a gong at 85 lasting
     * 4.5 s covers 85 to 89.
     */
    private boolean isGongTime( int sec, int gongType) {
    	return ( sec >= gongType ) && ( sec <= gongType + mediaPlayerGong.getDuration() / 1000 ) && 
    		   ( sec >= gongType ) && ( sec <= gongType + mediaPlayerGong.getDuration() / 1000 );
    }
    
    /**
     * arg2 is 1 during a manual voice prepare, otherwise 0.
     */
    private void saveLength(){
    	send(Message.obtain(null, MSG_MEDITATION_LENGTH, lengthOfMeditation, isManuallyPrepareVo ? 1 : 0));
    }
    
    /**
     * Runs every second on the Timer thread and ticks only while a music player plays, so
     * elapsedTime stands still during a pause.
     */
    private class firstTask extends TimerTask {
		public void run() {
			if(mediaPlayerMu.isPlaying() || mediaPlayerMu2.isPlaying() || muPauseing || muRestarted) {
				
				send(Message.obtain(null, MSG_VOREFRESH, ++elapsedTime, 0));
				
				if(mediaPlayerMu.isPlaying() || mediaPlayerMu2.isPlaying() ) musicMeasurementInSec++;
				if(mediaPlayerVoA.isPlaying() || mediaPlayerVoB.isPlaying() )  meditationMeasurementInSec++;
				
				// The crossfade check runs on every tick, in preview mode too.
				handleDoubleMusic();
	    		
				 if(muPreview == false && voPreview == false) {
					// Music envelope: over the gap before the intro muScale falls 1 to 0.6 (intro
					// at 10 gives −0.04 on each of ticks 1–10), rises 0.2 across gapAfterIntro up
					// to gong1, falls 0.2 across gapBeforeOutro and falls the last 0.6 to zero
					// between outro end and session end.
					if(elapsedTime <= startOfIntroVoice) {
						muScale -= 0.4 / startOfIntroVoice; 
						setupVolume();
					}
					if(elapsedTime > endOfIntroVoice && elapsedTime <= gongTime1) {		
						muScale += 0.2 / voiceDetails.gapAfterIntro; 
						setupVolume();
					}
					if(elapsedTime == gongTime1) {
						mediaPlayerGong.seekTo(0);
						mediaPlayerGong.start();;
					}			
					if(elapsedTime == gongTime2) {
						mediaPlayerGong.seekTo(0);
						mediaPlayerGong.start();
					}					
					if(elapsedTime > gongTime2 && elapsedTime <= startOfOutroVoice) {
						muScale -= 0.2 / voiceDetails.gapBeforeOutro; 
						setupVolume();
					}
					if(elapsedTime == startOfOutroVoice) {
						mediaPlayerVoB.start();
					}		
					if(elapsedTime > endOfOutroVoice && elapsedTime <= lengthOfMeditation) {
						muScale -= 0.6 / ( lengthOfMeditation - endOfOutroVoice );
						if(muScale < 0) muScale = 0;
						setupVolume();
					}	
				}	
				// End of session: stops, rewinds to second zero with the real length reported,
				// notifies MSG_MEDITATION_FINISHED and counts toward the rating prompt.
				if(elapsedTime == lengthOfMeditation) {
					pauseMusic();
					resetToInitial(true);
					mediaPlayerVoA.seekTo(0);
					mediaPlayerMu.seekTo(0);
					mediaPlayerMu2.seekTo(0);
					send(Message.obtain(null, MSG_MEDITATION_FINISHED, 0, 0));
					// Only sessions longer than a minute count toward the rating prompt.
					if(lengthOfMeditation > 60) handleAppRate();
				}
			}
		}
	};
    
	private class voTask extends TimerTask {
		
		public void run() {
			// The countdown advances only while music plays, so pausing music pauses it too.
			if(mediaPlayerMu.isPlaying() || mediaPlayerMu2.isPlaying()) {
				voRemainingTimer--;
				if(voRemainingTimer < 0) {
					mediaPlayerVoA.start();
					voTimer.cancel();
					isVoTiming = false;
				}
			}
		}
	};
	
	
	// crossfades between the two music players during the last 4 seconds of the current one
	private void handleDoubleMusic(){
		// In the last 4000 ms of the current music player, the first tick starts the other player
		// at fade 0 and each later tick moves 0.25 of fade from the current player to the other;
		// the completion listener then makes the other one current.
		if((isFirstMuPlaying && (mediaPlayerMu.getCurrentPosition() <= mediaPlayerMu.getDuration()) &&  (mediaPlayerMu.getCurrentPosition() >= (mediaPlayerMu.getDuration() - 4000)))
    		  || (!isFirstMuPlaying && (mediaPlayerMu2.getCurrentPosition() <= mediaPlayerMu2.getDuration()) &&  (mediaPlayerMu2.getCurrentPosition() >= (mediaPlayerMu2.getDuration() - 4000)))){
			Log.d("TESZT","ide eljutok?");
			if(mediaPlayerMu.isPlaying() && isFirstMuPlaying){
				Log.d("TESZT","Beléptem az elsõbe");
				if( ! mediaPlayerMu2.isPlaying()){
					Log.d("TESZT","Média player 2 elindult");
				 	mediaPlayerMu2.start();
				 	fadeScaleMu2 = 0f;
				 	setupVolume();
			   		} else {
			   	    	fadeScaleMu2 += 0.25f;
			   	    	fadeScaleMu -= 0.25f;
			   	    	setupVolume();
			   	    }
			 }
			if(mediaPlayerMu2.isPlaying() && !isFirstMuPlaying ){
				if( ! mediaPlayerMu.isPlaying()){
					Log.d("TESZT","Média player 1 elindult");
				 	mediaPlayerMu.start();
				 	fadeScaleMu = 0f;
			   } else {
			    	fadeScaleMu += 0.25f;
			    	fadeScaleMu2 -= 0.25f;
			    	setupVolume();
			    }
			 }
		}
	}
	
	/**
	 * Sends one Message with the stored what and args when run; used with postDelayed to report
	 * state after a short delay.
	 */
	private class DelayedRunnableMessage implements Runnable {

	    private int id;
	    private int msg1;
	    private int msg2;
		public DelayedRunnableMessage(int aId, int aMsg1, int aMsg2) {
			id = aId;
			msg1 = aMsg1;
			msg2 = aMsg2;
		}

        @Override
        public void run() {
        	send(Message.obtain(null, id, msg1, msg2));
        }
    }
    
    
/**
 * Counts finished sessions in preferences up to 3. After that, the rating dialog is posted only if
 * the app is not rated, "never ask again" is off, everything is bought, fewer than 3 dismissals
 * are recorded and the stored next-rate date has passed.
 */
private void handleAppRate(){
	int meditationFinishedNum = preferences.getInt("meditationFinishedTimes", 0);
	boolean neverAsk = preferences.getBoolean("neverAskAgain", false);
	boolean isRated = preferences.getBoolean("appRated", false);
	boolean isAllBought = preferences.getBoolean("isAllBought", false);
	int laterPressedNum = preferences.getInt("appRateDismissed", 0);
	Date nextPopUpDate = null;
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	try {
		// An unparsable value leaves nextPopUpDate null, which keeps the dialog from showing.
		nextPopUpDate = formatter.parse(preferences.getString("nextRateDay", "2013.12.25 00:00:00"));
	} catch (ParseException e) {
		Log.e(TAG, "Date parse error - " + e.getMessage());
	}
	
	
	SharedPreferences.Editor edit = preferences.edit();
	if(meditationFinishedNum < 3){
		meditationFinishedNum++;
		edit.putInt("meditationFinishedTimes", meditationFinishedNum);
		
	}
	else {
		if(!isRated && !neverAsk && isAllBought && laterPressedNum < 3 && nextPopUpDate != null && nextPopUpDate.before(new Date(System.currentTimeMillis()))){
			// Called from the Timer thread, so the dialog is posted to the handler's thread.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					UiHelper.alertRateApplication();
				}
			});
		
		}
	}
	
	// One commit covers the counter update; it also runs when nothing was changed.
	edit.commit();
}


}
