/*
 * Receives Google Cloud Messaging callbacks from GCMBaseIntentService and reports registration
 * results through the single broadcast action ACTION_REGISTERED. A success carries the
 * registration id under "deviceId", and a failure carries "error" set to true, so receivers of the
 * action must check which extra is present. Unregistration and incoming messages are only logged.
 */
package com.bratelor.anandaR;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String ACTION_REGISTERED = "DeviceIdRegistered_Ananda";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.v("GCMIntentService", "Registered: " + registrationId);
		Intent intent = new Intent(ACTION_REGISTERED);
		intent.putExtra("deviceId", registrationId);
		context.sendBroadcast(intent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMIntentService", "Registration error: " + errorId);
		Intent intent = new Intent(ACTION_REGISTERED);
		intent.putExtra("error", true);
		context.sendBroadcast(intent);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v("GCMIntentService", "Unregistered: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.v("GCMIntentService", "Message: " + intent.getExtras());
	}
}
