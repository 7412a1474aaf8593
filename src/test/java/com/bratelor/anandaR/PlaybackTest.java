/*
 * Exercises playback on AnandaActivity's main screen against MusicService under Robolectric, with
 * every media file lasting the number of seconds given to open. Helpers act like a user: play taps
 * play_image, and seek replays the seek bar's touch callbacks. text, icon, notifications and
 * volume read back what the screen and the players show. Tests check the service's player fields
 * (music, second music, intro voice, outro voice, gong) to see which player runs and how loud.
 * They check timing from the elapsed label read at the moment a given player starts. tearDown
 * destroys the service unless a test has already done so and cleared the field.
 */
package com.bratelor.anandaR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private MusicService service;
	private AnandaActivity activity;
	private SharedPreferences preferences;

	/** Opens the main screen; every media file lasts mediaSeconds. */
	private void open(int mediaSeconds) {
		Host.signIn();
		preferences = ((AnandaApplication) Host.app()).getSharedPreferences();
		// The helper takes milliseconds, hence the factor of 1000.
		service = Host.createMusicService(mediaSeconds * 1000);
		activity = Host.openMainScreen();
	}

	@After
	public void tearDown() {
		// stoppingTheServiceReleasesEveryPlayer sets service to null after destroying it itself,
		// so onDestroy is not called twice.
		if (service != null)
			service.onDestroy();
	}

	private void play() {
		// The same image toggles between play and pause; Host.idle lets the queued main-looper
		// work finish before the test asserts.
		activity.findViewById(R.id.play_image).performClick();
		Host.idle();
	}

	/** The user drags the seek bar to the given second. */
	private void seek(int second) {
		SeekBar bar = (SeekBar) activity.findViewById(R.id.voice_over_seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Calling start, progress with fromUser true, and stop in this order mimics a drag.
		// Progress counts seconds: progress 2 shows as "00:00:02".
		listener.onStartTrackingTouch(bar);
		listener.onProgressChanged(bar, second, true);
		listener.onStopTrackingTouch(bar);
		Host.idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int icon() {
		// The drawable is identified by the resource id it was created from, which is compared
		// with R.drawable.icon_play or icon_pause.
		return shadowOf(((ImageView) activity.findViewById(R.id.play_image)).getDrawable()).getCreatedFromResId();
	}

	private int notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/** Waits until the player plays and returns the elapsed second the screen shows then. */
	private String whenPlaying(final MediaPlayer player) throws Exception {
		// Waits until the player is playing, then idles so the elapsed label catches up before it
		// is read.
		Host.waitUntil(player::isPlaying);
		Host.idle();
		return text(R.id.voice_over_seeker_elapsed);
	}

	private static float volume(MediaPlayer player) {
		// Only the left volume is returned; the crossfade test checks separately that left and
		// right match.
		return ((ShadowMediaPlayer) shadowOf(player)).getLeftVolume();
	}

	@Test
	public void playAndPauseDriveTheServiceTheNotificationAndTheLabels() throws Exception {
		open(60);
		play();
		assertTrue(service.mediaPlayerMu.isPlaying());
		assertEquals(R.drawable.icon_pause, icon());
		assertEquals(1, notifications());
		// Elapsed 2 s with 9:58 remaining puts the total at 600 s, although each file lasts only
		// 60 s, because a short voice is stretched to ten minutes.
		Host.waitUntil(() -> text(R.id.voice_over_seeker_elapsed).equals("00:00:02"));
		assertEquals("-00:09:58", text(R.id.voice_over_seeker_remaining));
		assertEquals(2, ((SeekBar) activity.findViewById(R.id.voice_over_seekbar)).getProgress());

		play();
		assertFalse(service.mediaPlayerMu.isPlaying());
		assertEquals(R.drawable.icon_play, icon());
		// Pausing removes the playback notification again.
		assertEquals(0, notifications());
	}

	@Test
	public void muteAndBalanceSetTheVolumes() {
		open(60);
		// Muting zeroes both the music and the voice. Unmuting restores the default balance: voice
		// 65/115 ≈ 0.565 and music 1.15 − 0.565 ≈ 0.585, so the two add up to 1.15.
		activity.findViewById(R.id.mute_image).performClick();
		Host.idle();
		assertEquals(0f, volume(service.mediaPlayerMu), 0f);
		assertEquals(0f, volume(service.mediaPlayerVoA), 0f);

		activity.findViewById(R.id.mute_image).performClick();
		Host.idle();
		assertEquals(65f / 115f, volume(service.mediaPlayerVoA), 0.001f);
		assertEquals(1.15f - 65f / 115f, volume(service.mediaPlayerMu), 0.001f);

		((SeekBar) activity.findViewById(R.id.balance_slider)).setProgress(100);
		Host.idle();
		assertEquals(1f, volume(service.mediaPlayerVoA), 0.001f);
		assertEquals(0.15f, volume(service.mediaPlayerMu), 0.001f);
	}

	@Test
	public void theIntroVoiceStartsAfterTheGapBeforeIntro() throws Exception {
		open(60);
		play();
		// substring(6) takes the seconds from "hh:mm:ss". The intro should start at about 6 s,
		// after the first gap, and ±1 s is allowed for the polling.
		int second = Integer.parseInt(whenPlaying(service.mediaPlayerVoA).substring(6));
		assertTrue("intro at " + second, second >= 5 && second <= 7);
		// the music faded to 60 % while the gap ran
		assertEquals(0.6f * (1.15f - 65f / 115f), volume(service.mediaPlayerMu), 0.05f);
	}

	@Test
	public void theLoopingMusicCrossfadesIntoItsSecondPlayer() throws Exception {
		// With 10-second files, idling 7 s brings the looping music near its end, so the second
		// music player starts and fades in while the first still plays.
		open(10);
		play();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		Host.waitUntil(service.mediaPlayerMu2::isPlaying);
		Host.waitUntil(() -> ((ShadowMediaPlayer) shadowOf(service.mediaPlayerMu2)).getRightVolume() > 0f);
		assertTrue(service.mediaPlayerMu.isPlaying());
		for (MediaPlayer player : new MediaPlayer[] { service.mediaPlayerMu, service.mediaPlayerMu2 })
			assertEquals(((ShadowMediaPlayer) shadowOf(player)).getRightVolume(), volume(player), 0.001f);
	}

	@Test
	public void theIntroVoiceAlsoStartsWhileTheSecondMusicPlayerPlays() throws Exception {
		open(60);
		// The service starts as if the second music player were the active one, so the first music
		// player must stay stopped while the intro still begins.
		service.isFirstMuPlaying = false;
		play();
		whenPlaying(service.mediaPlayerVoA);
		assertFalse(service.mediaPlayerMu.isPlaying());
	}

	@Test
	public void stoppingTheServiceReleasesEveryPlayer() {
		open(60);
		MusicService stopped = service;
		service = null;
		// State END is the one a MediaPlayer reaches after release(), so every player is shown to
		// have been released.
		stopped.onDestroy();
		for (MediaPlayer player : new MediaPlayer[] { stopped.mediaPlayerMu, stopped.mediaPlayerMu2, stopped.mediaPlayerVoA, stopped.mediaPlayerVoB })
			assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) shadowOf(player)).getState());
	}

	@Test
	public void shortVoicesAreStretchedToTenMinutesWithTheGongsAndTheOutroInPlace() throws Exception {
		// voice 1: gaps 6, 10, 30, 20 s; 60 s intro and outro: 176 s, stretched to 600
		open(60);
		// Stretched timeline: the intro plays 6–66 s, the first gong comes at 76 s, the second
		// gong at 490 s, and the outro at 520 s; 600 − 76 = 524 s shows as -00:08:44. Each seek
		// lands 2 s before the event it waits for.
		seek(74);
		play();
		assertEquals("00:01:16", whenPlaying(service.mediaPlayerGong));
		assertEquals("-00:08:44", text(R.id.voice_over_seeker_remaining));

		seek(488);
		assertEquals("00:08:10", whenPlaying(service.mediaPlayerGong));

		seek(518);
		assertEquals("00:08:40", whenPlaying(service.mediaPlayerVoB));
	}

	@Test
	public void longVoicesMakeTheMeditationTheirSum() throws Exception {
		// 6 + 300 + 30 + 300 + 20 s; the second gong comes 30 s after the intro ends less 30 s before the outro
		open(300);
		play();
		// The meditation lasts 6 + 300 + 30 + 300 + 20 = 656 s, the seek bar's maximum; the gong
		// comes at 306 s, where the intro ends.
		assertEquals(656, ((SeekBar) activity.findViewById(R.id.voice_over_seekbar)).getMax());
		seek(304);
		assertEquals("00:05:06", whenPlaying(service.mediaPlayerGong));
	}

	@Test
	public void seekPositionsTheVoiceThatPlaysAtThatSecond() {
		open(60);
		seek(30);
		// Seeking to 30 s is 24 s into the intro that began at 6 s; 530 s is 10 s into the outro
		// that began at 520 s; at 3 s the intro has not started, so it stays at 0.
		assertEquals(24000, service.mediaPlayerVoA.getCurrentPosition());
		seek(530);
		assertEquals(10000, service.mediaPlayerVoB.getCurrentPosition());
		seek(3);
		assertEquals(0, service.mediaPlayerVoA.getCurrentPosition());
	}

	@Test
	public void aSeekNearTheEndFinishesTheMeditation() throws Exception {
		open(60);
		// The counter starts at 1 here, so finishing should raise it to 2 and show no rate prompt.
		preferences.edit().putInt("meditationFinishedTimes", 1).commit();
		// Two seconds before the 600 s end, so the meditation finishes soon after play.
		seek(598);
		play();
		Host.waitUntil(() -> icon() == R.drawable.icon_play);
		assertFalse(service.mediaPlayerMu.isPlaying());
		assertEquals(0, notifications());
		assertEquals(2, preferences.getInt("meditationFinishedTimes", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void afterTheThirdMeditationAnAlbumOwnerIsAskedToRate() throws Exception {
		open(60);
		// A fourth finish by an owner of the whole album triggers the rate dialog; its negative
		// button should record one dismissal and set a next-rate day.
		preferences.edit().putInt("meditationFinishedTimes", 3).putBoolean("isAllBought", true).commit();
		seek(598);
		play();
		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alertRateAppTitle), shadowOf(alert).getTitle().toString());

		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals(1, preferences.getInt("appRateDismissed", 0));
		assertTrue(preferences.contains("nextRateDay"));
	}

	@Test
	public void withoutTheAlbumNoRatePromptComes() throws Exception {
		open(60);
		preferences.edit().putInt("meditationFinishedTimes", 3).commit();
		seek(598);
		play();
		Host.waitUntil(() -> icon() == R.drawable.icon_play);
		// The real sleep and the extra idle give a late dialog time to appear before the test
		// asserts that none did.
		Thread.sleep(100);
		Host.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aPhoneCallPausesAndItsEndResumesAlsoAfterTheScreenWasLeft() {
		open(60);
		// Menu item 3 opens another screen and back returns from it, so the call handling is
		// checked after the main screen was left and shown again.
		shadowOf(activity).clickMenuItem(3);
		Host.idle();
		activity.onBackPressed();
		Host.idle();
		play();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Host.idle();
		assertFalse(service.mediaPlayerMu.isPlaying());
		assertEquals(R.drawable.icon_play, icon());

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The ringing state paused playback; 600 ms of looper time after the call goes idle is
		// enough for playback to resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(service.mediaPlayerMu.isPlaying());
		assertEquals(R.drawable.icon_pause, icon());
	}
}
