package com.bratelor.anandaR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bratelor.anandaR.models.RotatingMusicList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartAsksForAnAccountUntilOneIsPicked() {
		Host.installBillingService();
		Host.goOffline();
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

		Intent picker = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());

		shadowOf(splash).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(picker.getAction(), shadowOf(splash).getNextStartedActivityForResult().intent.getAction());

		shadowOf(splash).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		assertEquals("user@example.com",
				((AnandaApplication) splash.getApplication()).getSharedPreferences().getString("account", ""));
	}

	@Test
	public void offlineStartOpensThePlaybackScreenAfterHalfASecond() throws Exception {
		Host.installBillingService();
		Host.goOffline();
		AnandaApplication app = (AnandaApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences().edit().putString("account", "user@example.com").commit();

		Host.createMusicService(60000);
		long start = System.currentTimeMillis();
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		Intent next = null;
		while (next == null && System.currentTimeMillis() - start < 5000) {
			Thread.sleep(50);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull(next);
		assertTrue(System.currentTimeMillis() - start >= 500);
		assertEquals(AnandaActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<AnandaActivity> controller = Robolectric.buildActivity(AnandaActivity.class, next).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AnandaActivity activity = controller.get();
		PlaybackFragment fragment = activity.getPlaybackFragment();
		assertTrue(fragment.isAdded());
		assertEquals(activity.getString(R.string.playback_label), activity.getSupportActionBar().getTitle());
		View view = fragment.getView();
		assertEquals(22, ((RotatingMusicList) view.findViewById(R.id.music_list)).getSoundTracks().length);
		assertEquals(22, ((RotatingMusicList) view.findViewById(R.id.voice_over_list)).getSoundTracks().length);
		assertTrue(view.findViewById(R.id.music_list).getHeight() > 0);
		assertTrue(view.findViewById(R.id.voice_over_list).getHeight() > 0);
		for (int id : new int[] { R.id.play_image, R.id.mute_image, R.id.shuffle_image, R.id.timer_image, R.id.balance_slider })
			assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
	}

	@Test
	public void withoutPlayBillingTheGooglePlayErrorShows() {
		Robolectric.setupActivity(SplashActivity.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alertGooglePlayError),
				shadowOf(alert).getMessage().toString());
	}
}
