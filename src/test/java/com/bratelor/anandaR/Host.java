package com.bratelor.anandaR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;

import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.bratelor.anandaR.helper.Helper;
import com.bratelor.anandaR.helper.IDataHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/** What Android, the device and its Play Store do for the app, done the Robolectric way. */
class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Every test signs in with this one account.
	 */
	static final String USER = "user@example.com";

	/** What the splash screen leaves for the main screen: the account, the billing helper and the server's user. */
	static void signIn() {
		AnandaApplication app = (AnandaApplication) app();
		// appFirstStarted false keeps the tutorial closed unless a test sets it back.
		app.getSharedPreferences().edit().putString("account", USER).putBoolean("appFirstStarted", false).commit();
		app.setBillingHelper(new IabHelper(app, "key"));
		Helper.getHelper().setContext(app);
		// The hash is taken over the account followed by the salt string.
		IDataHelper.getIDataHelper().initIDataHelper(USER, app.getMd5Hash(USER + app.getString(R.string.salt)), 1);
	}

	/** The Play Store's billing service is installed on the device. */
	static void installBillingService() {
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		// Without a resolver for the BIND intent, the app finds no billing service.
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND"), info);
	}

	static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both mobile and Wi-Fi removed, no network is reported.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	/** Every media file lasts durationMs; Android creates MusicService when the app binds to it. */
	static MusicService createMusicService(final int durationMs) {
		// Applies to every player created afterwards, whatever its data source.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		MusicService service = Robolectric.buildService(MusicService.class).create().get();
		// Binding to MusicService yields this instance's binder, so the app and the test share one
		// service.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), MusicService.class), service.onBind(null));
		return service;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android starts the main screen. */
	static AnandaActivity openMainScreen() {
		// setup takes the activity through create, start and resume.
		AnandaActivity activity = Robolectric.buildActivity(AnandaActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 10000 ms. The 20 ms sleeps let background threads such as downloads make
		// progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
