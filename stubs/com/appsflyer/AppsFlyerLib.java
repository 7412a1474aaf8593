/*
 * Stand-in for the AppsFlyer tracking SDK (its old static API is not served): events are only logged. See README.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static String key;

    public static void setAppsFlyerKey(String appsFlyerKey) {
        key = appsFlyerKey;
    }

    public static void sendTracking(Context context) {
        Log.d("AppsFlyer", "tracking " + key);
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.d("AppsFlyer", eventName + " " + eventValue);
    }
}
