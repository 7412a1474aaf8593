/*
 * Holds process-wide state for the app. onCreate stores the one instance in a static field, opens
 * the private preferences file and initialises the database helper, so getInstance and
 * getAppContext give usable values only after Android has created the Application. The billing
 * helper and the promotion, meditation and tracks-clear flags are plain fields that other code
 * sets, and the analytics tracker is built lazily on first request.
 */
package com.bratelor.anandaR;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.billing.util.IabHelper;
import com.bratelor.anandaR.helper.DatabaseHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.math.BigInteger;
import java.security.MessageDigest;

public class AnandaApplication extends Application {

	public static final String SKUBase = "com.bratelor.ananda.";

	public static enum MediaFormat
	{
		OGG(1);

		public final int Value;

		MediaFormat(int value)
		{
			Value = value;
		}
	};

	private static AnandaApplication instance;

	private SharedPreferences preferences;
	private IabHelper billingHelper;
	private Tracker tracker;
	private boolean isPromotionAvailable;
	private boolean meditationIsInProgress;
	private boolean tracksClear;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = getSharedPreferences("AnandaSharedPref", Context.MODE_PRIVATE);
		DatabaseHelper.getDatabaseHelper().initDb(this);
	}

	public static AnandaApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		// Throws NullPointerException if called before onCreate has run, because instance is still
		// null then.
		return instance.getApplicationContext();
	}

	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	public void setIsPromotionAvailable(boolean isPromotionAvailable) {
		this.isPromotionAvailable = isPromotionAvailable;
	}

	public IabHelper getBillingHelper() {
		return billingHelper;
	}

	public void setBillingHelper(IabHelper billingHelper) {
		this.billingHelper = billingHelper;
	}

	/**
	 * Synchronized so that two threads asking at once can't each build a tracker; the package name
	 * is passed as the tracking id.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
		}
		return tracker;
	}

	public void setMeditationIsInProgess(boolean meditationIsInProgress) {
		this.meditationIsInProgress = meditationIsInProgress;
	}

	public boolean isTracksClear() {
		return tracksClear;
	}

	public void setTracksClear(boolean tracksClear) {
		this.tracksClear = tracksClear;
	}

	public String getMd5Hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Signum 1 makes BigInteger read the 16 digest bytes as a non-negative number, but
			// toString(16) drops leading zeros, so the loop pads back to 32 hex digits; a digest
			// whose first byte is 0x0a gives 31 digits and gets one '0' prepended.
			String hash = new BigInteger(1, md.digest(text.getBytes("UTF-8"))).toString(16);
			while (hash.length() < 32) {
				hash = "0" + hash;
			}
			return hash;
		} catch (Exception e) {
			return null;
		}
	}
}
