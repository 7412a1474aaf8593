/*
 * Exercises the main screen's playback controls under Robolectric: rotating and tapping the music
 * and voice lists, preview versus full playback, shuffle, the meditation timer, the track info
 * popup and the first-start tutorial. open() signs in, sets the appFirstStarted preference,
 * creates the music service and opens the activity. It keeps the preferences, service and playback
 * fragment for the checks, which read the track file names saved in preferences and the preview
 * flags on the service. Tests that open twice finish the first activity and may mark downloads in
 * between, so the second open reads the changed database.
 */
package com.bratelor.anandaR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratelor.anandaR.helper.DatabaseHelper;
import com.bratelor.anandaR.models.RotatingMusicList;
import com.bratelor.anandaR.models.SoundTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private MusicService service;
	private AnandaActivity activity;
	private PlaybackFragment fragment;
	private SharedPreferences preferences;

	private void open(boolean firstStart) {
		Host.signIn();
		preferences = ((AnandaApplication) Host.app()).getSharedPreferences();
		// Overrides the false that signIn writes, so open(true) brings up the tutorial.
		preferences.edit().putBoolean("appFirstStarted", firstStart).commit();
		service = Host.createMusicService(60000);
		activity = Host.openMainScreen();
		fragment = activity.getPlaybackFragment();
		Host.idle();
	}

	/** Music track id is downloaded: its file is in the app's files and the database says so. */
	private void downloadedMusic(int id) throws Exception {
		// Creates an empty file named like downloaded music, for example mt3.ogg for id 3, and
		// marks the track downloaded in the database.
		new File(Host.app().getFilesDir(), "mt" + id + ".ogg").createNewFile();
		DatabaseHelper.getDatabaseHelper().setPurchasedMusicDownloaded(id);
	}

	@After
	public void tearDown() {
		// The service was built directly rather than through a binding, so it is destroyed here
		// explicitly.
		if (service != null)
			service.onDestroy();
	}

	private RotatingMusicList list(int id) {
		return (RotatingMusicList) activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void rotate(int listId, final SoundTrack track) throws Exception {
		list(listId).rotateToItem(track);
		// The list animates, so the wait lasts until it reports the track selected, and idle then
		// runs the work queued by the selection.
		Host.waitUntil(() -> list(listId).getLastSelectionedTrack() == track);
		Host.idle();
	}

	private String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void rotatingToATrackSelectsItAndPlaysItOrItsPreview() throws Exception {
		open(false);
		rotate(R.id.music_list, PlaybackFragment.musicTracks[1]);
		assertEquals("Music 2", text(R.id.info_musicTrackText));
		// Music 2 is not downloaded, so its preview name is saved, the service plays in preview
		// mode and the voice seek bar is disabled.
		assertEquals("mts2.m4a", preferences.getString("musicTrack", ""));
		assertTrue(service.muPreview);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_ocer_seeker_previewMessage).getVisibility());
		assertFalse(activity.findViewById(R.id.voice_over_seekbar).isEnabled());

		rotate(R.id.music_list, PlaybackFragment.musicTracks[0]);
		assertEquals("Music 1", text(R.id.info_musicTrackText));
		// Music 1 is downloaded from the start, so its full file plays and the preview message is
		// hidden.
		assertEquals("mt01.ogg", preferences.getString("musicTrack", ""));
		assertFalse(service.muPreview);
		assertEquals(View.GONE, activity.findViewById(R.id.voice_ocer_seeker_previewMessage).getVisibility());

		rotate(R.id.voice_over_list, PlaybackFragment.voiceOverTracks[2]);
		assertEquals("vts3.m4a", preferences.getString("voiceTrack", ""));
		rotate(R.id.voice_over_list, PlaybackFragment.voiceOverTracks[0]);
		// A voice track plays in two parts, stored under voiceTrack and voiceTrackB.
		assertEquals("vt01a.ogg", preferences.getString("voiceTrack", ""));
		assertEquals("vt01b.ogg", preferences.getString("voiceTrackB", ""));
	}

	@Test
	public void aDownloadedTrackIsSentAsItsFile() throws Exception {
		// Prepared before open, so the screen starts with music 3 downloaded and then saves the
		// file's full path instead of a bare name.
		downloadedMusic(3);
		open(false);
		rotate(R.id.music_list, PlaybackFragment.musicTracks[2]);
		assertEquals(new File(Host.app().getFilesDir(), "mt3.ogg").toString(), preferences.getString("musicTrack", ""));
		assertFalse(service.muPreview);
	}

	@Test
	public void aLockedTrackPlaysItsPreviewAndATapOnItOpensTheUnlockDialog() throws Exception {
		open(false);
		SoundTrack locked = PlaybackFragment.voiceOverTracks[6];
		assertFalse(locked.isPurchased());
		rotate(R.id.voice_over_list, locked);
		assertEquals("Meditation 7", text(R.id.info_voiceTrackText));
		assertEquals("vts7.m4a", preferences.getString("voiceTrack", ""));
		// A locked voice track plays its preview, as an undownloaded one does.
		assertTrue(service.voPreview);

		list(R.id.voice_over_list).getOnItemClickListener().click(locked, true);
		// Tapping the selected locked track opens UnlockDialog instead of the download
		// confirmation.
		assertTrue(ShadowDialog.getLatestDialog() instanceof UnlockDialog);
	}

	@Test
	public void aTapOnAnUnselectedTrackRotatesToIt() throws Exception {
		open(false);
		final SoundTrack track = PlaybackFragment.musicTracks[3];
		// With false, the tap rotates the list, and the title changes once rotation ends.
		list(R.id.music_list).getOnItemClickListener().click(track, false);
		Host.waitUntil(() -> text(R.id.info_musicTrackText).equals("Music 4"));
	}

	@Test
	public void shuffleNeedsTwoDownloadedTracksThenPicksAnotherOne() throws Exception {
		open(false);
		activity.findViewById(R.id.shuffle_image).performClick();
		// With only music 1 downloaded, shuffle refuses, and finish lets the second open build a
		// new activity.
		assertEquals(activity.getString(R.string.alertShuffleFeatureDisabled), alertMessage());
		activity.finish();

		downloadedMusic(5);
		open(false);
		activity.findViewById(R.id.shuffle_image).performClick();
		// With music 1 and 5 downloaded, the only other track shuffle can pick is music 5.
		Host.waitUntil(() -> text(R.id.info_musicTrackText).equals("Music 5"));
	}

	@Test
	public void theTimerStartsAnExtendedMeditationThatCountsDownOnItsIcon() throws Exception {
		open(false);
		activity.findViewById(R.id.timer_image).performClick();
		TimerPopUp timer = fragment.timerPop;
		assertTrue(timer.isShowing());
		timer.hourPicker.setValue(0);
		timer.minutePicker.setValue(20);
		timer.actionButton.performClick();
		Host.idle();
		// 0 h 20 min becomes a 1200 s seek bar, and the icon shows the minutes left.
		assertEquals(1200, ((android.widget.SeekBar) activity.findViewById(R.id.voice_over_seekbar)).getMax());
		assertEquals("20m", text(R.id.timer_image));

		activity.findViewById(R.id.play_image).performClick();
		// Play starts the countdown, and waitUntil fails if the icon has not dropped to 19m within
		// 10 s.
		Host.waitUntil(() -> text(R.id.timer_image).equals("19m"));

		// A second press on the action button cancels the timer, leaving the icon empty and the
		// button back at its set label.
		timer.actionButton.performClick();
		Host.idle();
		assertEquals("", text(R.id.timer_image));
		assertEquals(activity.getString(R.string.timer_action_button_set), timer.actionButton.getText().toString());
	}

	@Test
	public void underTenMinutesTheTimerOffersTheMinimum() {
		open(false);
		TimerPopUp timer = fragment.timerPop;
		activity.findViewById(R.id.timer_image).performClick();
		// 5 minutes is below the 10-minute minimum, so an alert offers 00:10:00 and the icon stays
		// empty until the offer is accepted.
		timer.minutePicker.setValue(5);
		timer.actionButton.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alertMessage().contains("00:10:00"));
		assertEquals("", text(R.id.timer_image));

		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("10m", text(R.id.timer_image));
	}

	@Test
	public void inPreviewModeTheTimerExplainsItself() throws Exception {
		open(false);
		rotate(R.id.music_list, PlaybackFragment.musicTracks[1]);
		activity.findViewById(R.id.timer_image).performClick();
		// Music 2 puts the screen in preview mode, so the timer popup stays closed and a preview
		// alert shows instead.
		assertFalse(fragment.timerPop.isShowing());
		assertEquals(activity.getString(R.string.alertPreviewModeTitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void tappingATitleShowsThatTracksInfo() {
		open(false);
		TrackInfoPopUp info = fragment.trackInfoPop;
		// Each title opens the same popup filled for its own track, and it closes by its close
		// image, its OK button or the back key.
		activity.findViewById(R.id.music_include).performClick();
		assertTrue(info.isShowing());
		assertEquals("Music 1", info.titleText.getText().toString());
		assertEquals(activity.getString(R.string.MusicDescription1), info.infoText.getText().toString());
		assertEquals(R.drawable.square_thumb_music_track1,
				shadowOf(((ImageView) info.trackImage).getDrawable()).getCreatedFromResId());
		info.closeImage.performClick();
		assertFalse(info.isShowing());

		activity.findViewById(R.id.voice_include).performClick();
		assertEquals(activity.getString(R.string.VoiceDescription1), info.infoText.getText().toString());
		info.okButton.performClick();
		assertFalse(info.isShowing());

		activity.findViewById(R.id.voice_include).performClick();
		Host.idle();
		// Focus comes first, so the back key event reaches the popup's content view.
		info.getContentView().requestFocus();
		info.getContentView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(info.isShowing());
	}

	@Test
	public void theTutorialShowsOnTheFirstStartOnly() {
		open(true);
		// The tutorial is looked up under the empty tag.
		DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
		View view = tutorial.getView();
		ViewPager pager = (ViewPager) view.findViewById(R.id.tutorialPager);
		Button next = (Button) view.findViewById(R.id.tutorialRightBtn);
		next.performClick();
		// Next moves to page 1 and back returns to page 0, and each page shows its own texts.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.tutorialDetail2), ((TextView) view.findViewById(R.id.tutorialDetail)).getText().toString());
		view.findViewById(R.id.tutorialLeftBtn).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.tutorialDetailTitle1), ((TextView) view.findViewById(R.id.tutorialDetailTitle)).getText().toString());

		next.performClick();
		next.performClick();
		// Two more presses reach the last page, where the button shows the finished label. One
		// more press closes the tutorial and stores appFirstStarted as false.
		assertEquals(activity.getString(R.string.tutorialFinishedLbl), next.getText().toString());
		next.performClick();
		Host.idle();
		assertFalse(preferences.getBoolean("appFirstStarted", true));
		activity.finish();

		open(false);
		// With appFirstStarted false, no tutorial fragment is added.
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(""));
	}
}
