/*
 * Drives the download and album-purchase flows of the main screen end to end under Robolectric. It
 * runs against a local AnandaServer on port 8089 that serves the stub API and a temporary
 * directory of fake track files. Each test signs in, creates the music service and opens the main
 * screen through open(). It then taps tracks or the timer icon and runs the main looper via
 * Host.waitUntil until database rows, preferences or alert messages appear. Free storage and
 * payment results are set through Robolectric shadows and IabHelper.setPaid. tearDown stops the
 * server and service and clears the payment flag.
 */
package com.bratelor.anandaR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.bratelor.anandaR.helper.DatabaseHelper;
import com.bratelor.anandaR.helper.NetworkHelper;
import com.bratelor.anandaR.models.RotatingMusicList;
import com.bratelor.anandaR.models.SoundTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import server.AnandaServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * SKU of the whole album, whose paid flag tearDown clears again.
	 */
	private static final String ALBUM = AnandaApplication.SKUBase + "all";
	private AnandaServer server;
	private File tracks;
	private MusicService service;
	private AnandaActivity activity;
	private SharedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		// A fresh directory for each test holds the files the server sends as tracks, so a test
		// can change one mid-download.
		tracks = Files.createTempDirectory("tracks").toFile();
		write("vt3a.ogg", "intro of meditation 3");
		write("vt3b.ogg", "outro of meditation 3");
		write("mt2.ogg", "music 2");
		server = new AnandaServer(8089, new File("stubs/server"), tracks).start();
		// Plenty of space by default, and the no-space tests lower it to 0 before opening.
		freeSpace(100);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
		if (service != null)
			service.onDestroy();
		IabHelper.setPaid(ALBUM, false);
	}

	private void write(String name, String content) throws Exception {
		Files.write(new File(tracks, name).toPath(), content.getBytes("UTF-8"));
	}

	private static void freeSpace(int blocks) {
		// Registers total, free and available block counts, all equal to blocks, for the external
		// storage path.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** The main screen as the splash screen leaves it: account, billing helper and Helper's context set. */
	private void open() {
		Host.signIn();
		preferences = ((AnandaApplication) Host.app()).getSharedPreferences();
		service = Host.createMusicService(60000);
		activity = Host.openMainScreen();
	}

	/** The user turns the list to the track and taps it, and answers the confirmation alert with OK. */
	private void tapAndConfirm(int listId, final SoundTrack track) throws Exception {
		final RotatingMusicList list = (RotatingMusicList) activity.findViewById(listId);
		// Rotation is animated, so the tap waits until the list reports the track selected.
		list.rotateToItem(track);
		Host.waitUntil(() -> list.getLastSelectionedTrack() == track);
		Host.idle();
		list.getOnItemClickListener().click(track, true);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Only an alert titled as the download confirmation is answered, and any other alert stays
		// open for the caller to check.
		if (confirm != null && activity.getString(R.string.alertDownloadTitle).equals(shadowOf(confirm).getTitle().toString())) {
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
		}
	}

	private void waitForAlert(int message) throws Exception {
		final String text = activity.getString(message);
		// Only the first 10 characters are compared, so a shown message with a different tail
		// still matches. An expected string shorter than 10 characters would throw.
		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(text.substring(0, 10)));
	}

	@Test
	public void aConfirmedDownloadFetchesTheTrackChecksItAndPlaysIt() throws Exception {
		open();
		// Index 2 is checked below as voice id 3, downloaded as parts vt3a and vt3b.
		SoundTrack voice = PlaybackFragment.voiceOverTracks[2];
		tapAndConfirm(R.id.voice_over_list, voice);
		Host.waitUntil(() -> DatabaseHelper.getDatabaseHelper().isVoiceTrackDownloaded(3));
		assertTrue(voice.isDownloaded);
		File partA = new File(activity.getFilesDir(), "vt3a.ogg");
		assertArrayEquals(Files.readAllBytes(new File(tracks, "vt3a.ogg").toPath()), Files.readAllBytes(partA.toPath()));
		assertTrue(new File(activity.getFilesDir(), "vt3b.ogg").exists());
		assertEquals(partA.toString(), preferences.getString("voiceTrack", ""));
		// The default 22 differs from the expected 21, so a missing key fails the assertion.
		assertEquals(21, preferences.getInt("albumPhase", 22));

		SoundTrack music = PlaybackFragment.musicTracks[1];
		tapAndConfirm(R.id.music_list, music);
		Host.waitUntil(() -> DatabaseHelper.getDatabaseHelper().isMusicTrackDownloaded(2));
		assertEquals(new File(activity.getFilesDir(), "mt2.ogg").toString(), preferences.getString("musicTrack", ""));
		// The downloaded music file plays as the full track, not a preview.
		assertFalse(service.muPreview);
	}

	@Test
	public void offlineTheDownloadIsRefused() throws Exception {
		open();
		Host.goOffline();
		tapAndConfirm(R.id.voice_over_list, PlaybackFragment.voiceOverTracks[2]);
		waitForAlert(R.string.alertInternetNotAvailableDownloadMessage);
	}

	@Test
	public void withoutEnoughSpaceNothingIsDownloaded() throws Exception {
		// Zero free blocks, set before open so the download check sees it.
		freeSpace(0);
		open();
		tapAndConfirm(R.id.voice_over_list, PlaybackFragment.voiceOverTracks[2]);
		waitForAlert(R.string.alertNotEnoughSpaceMessage);
		// The refusal comes before any purchase, so the track is not even recorded as bought.
		assertFalse(DatabaseHelper.getDatabaseHelper().isVoiceTrackBought(3));
	}

	@Test
	public void aDamagedDownloadFailsItsChecksum() throws Exception {
		open();
		tapAndConfirm(R.id.voice_over_list, PlaybackFragment.voiceOverTracks[2]);
		// part a is on its way; part b changes on the server after its CRC32 was given
		// (one main-thread task at a time, so that part b can't start before the change)
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(10);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The server's content now differs from the checksum already received for part b.
		write("vt3b.ogg", "damaged");
		waitForAlert(R.string.alertChecksumFailed);
		assertFalse(DatabaseHelper.getDatabaseHelper().isVoiceTrackDownloaded(3));
	}

	@Test
	public void twoVoiceDownloadsAskedAtOnceEachCheckTheirOwnSecondPart() throws Exception {
		write("vt4a.ogg", "intro of meditation 4");
		write("vt4b.ogg", "outro of meditation 4");
		open();
		// Both calls go to NetworkHelper directly, without the confirmation alert, for voice ids 3
		// and 4.
		NetworkHelper.downloadTrack(activity.getPlaybackFragment(), PlaybackFragment.SoundTrackType.VOICE, 3, true);
		NetworkHelper.downloadTrack(activity.getPlaybackFragment(), PlaybackFragment.SoundTrackType.VOICE, 4, true);
		// both answers, with their CRC32 values, arrive before either part a is downloaded
		Thread.sleep(1000);
		// Both tracks end downloaded only if neither part b is checked against the other
		// download's checksum.
		Host.waitUntil(() -> PlaybackFragment.voiceOverTracks[2].isDownloaded && PlaybackFragment.voiceOverTracks[3].isDownloaded);
	}

	@Test
	public void withTheServerDownTheServerAlertShows() throws Exception {
		// Setting server to null keeps tearDown from stopping it a second time.
		server.stop();
		server = null;
		open();
		tapAndConfirm(R.id.voice_over_list, PlaybackFragment.voiceOverTracks[2]);
		waitForAlert(R.string.alertServerDCMessage);
	}

	/** In preview mode the timer icon offers the album; the user takes it. */
	private void buyAlbum() throws Exception {
		final RotatingMusicList list = (RotatingMusicList) activity.findViewById(R.id.voice_over_list);
		// Index 8 is locked, so the screen is in preview mode and the timer icon offers the album.
		list.rotateToItem(PlaybackFragment.voiceOverTracks[8]);
		Host.waitUntil(() -> list.getLastSelectionedTrack() == PlaybackFragment.voiceOverTracks[8]);
		Host.idle();
		activity.findViewById(R.id.timer_image).performClick();
		// Accepts the album offer, which starts the billing flow answered by IabHelper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void unpaidTheAlbumStaysLocked() throws Exception {
		open();
		buyAlbum();
		// A failed payment gives nothing to wait for, so a fixed pause lets the billing answer
		// arrive before the checks.
		Thread.sleep(500);
		Host.idle();
		assertFalse(preferences.getBoolean("isAllBought", false));
		assertFalse(PlaybackFragment.voiceOverTracks[8].isPurchased());
		assertFalse(DatabaseHelper.getDatabaseHelper().isVoiceTrackBought(9));
	}

	@Test
	public void aPaidAlbumUnlocksEveryTrack() throws Exception {
		IabHelper.setPaid(ALBUM, true);
		open();
		buyAlbum();
		Host.waitUntil(() -> preferences.getBoolean("isAllBought", false));
		for (SoundTrack track : PlaybackFragment.voiceOverTracks)
			assertTrue(track.isPurchased());
		// Voice id 22 is recorded as bought too, not only the selected track 9.
		assertTrue(DatabaseHelper.getDatabaseHelper().isVoiceTrackBought(22));
	}

	@Test
	public void aPaidAlbumWithoutSpaceToDownloadIsStillBought() throws Exception {
		IabHelper.setPaid(ALBUM, true);
		freeSpace(0);
		open();
		buyAlbum();
		Host.waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.equals(activity.getString(R.string.alertBuyAlbumNotEnoughSpace)));
		// Accepting the low-space warning still completes the purchase, as the album-bought alert
		// confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForAlert(R.string.alertAlbumBoughtMessage);
		assertTrue(preferences.getBoolean("isAllBought", false));
	}
}
