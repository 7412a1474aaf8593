/*
 * Stand-in for Google Cloud Messaging's client library (not served): it stores the
 * registration id it is handed and passes it to the app's onRegistered, or the error
 * to onError. See README.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        if (registrationId != null) {
            getSharedPreferences(GCMRegistrar.PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(GCMRegistrar.PROPERTY_REG_ID, registrationId).commit();
            onRegistered(this, registrationId);
        } else {
            onError(this, intent.getStringExtra(EXTRA_ERROR));
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);
}
