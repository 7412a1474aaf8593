/*
 * Pauses the fragment's music when a call rings or goes off hook, and resumes it when the phone
 * returns to idle after such a call. lastCallState holds the previous state so each call pauses
 * once and resumes once; for example RINGING then OFFHOOK then IDLE gives one pauseMusic and one
 * resumeMusic.
 */
package com.bratelor.anandaR.helper;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bratelor.anandaR.PlaybackFragment;

public class TelephonyHelper extends PhoneStateListener {

	/**
	 * Starts idle so the first ring or off-hook event counts as a new call.
	 */
	private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
	private PlaybackFragment fragment;
	
	public TelephonyHelper(PlaybackFragment pFragment) {
		super();
		fragment = pFragment;
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
        	// Phone is idle
        	if (lastCallState == TelephonyManager.CALL_STATE_RINGING || lastCallState == TelephonyManager.CALL_STATE_OFFHOOK)
        	{
        		// Last time it was ringing or dialing
        		lastCallState = TelephonyManager.CALL_STATE_IDLE;
        		fragment.resumeMusic();
        	}
        	else lastCallState = TelephonyManager.CALL_STATE_IDLE;
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
        	// Phone is dialing or picked up
        	if (lastCallState == TelephonyManager.CALL_STATE_RINGING) 
        	{
        		// Last time it was ringing
        		lastCallState = TelephonyManager.CALL_STATE_OFFHOOK;
        	}
        	// Checked after the ringing case has set the state to off hook, so an answered call
        	// does not pause twice.
        	if (lastCallState == TelephonyManager.CALL_STATE_IDLE) 
        	{
        		// No state before
        		lastCallState = TelephonyManager.CALL_STATE_OFFHOOK;
        		fragment.pauseMusic();
        	}
            break;
        case TelephonyManager.CALL_STATE_RINGING:
        	// Phone is ringing
        	if (lastCallState == TelephonyManager.CALL_STATE_IDLE) 
        	{
        		// Phone was idle before
        		lastCallState = TelephonyManager.CALL_STATE_RINGING;
        		fragment.pauseMusic();
        	}
            break;
        default:
        	super.onCallStateChanged(state, incomingNumber);
        	break;
        }
	}
}
