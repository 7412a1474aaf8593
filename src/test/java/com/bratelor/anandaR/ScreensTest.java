/*
 * Tests navigation between the main screen's fragments (shop, store, about) and what the shop does
 * with previews and purchases. Each test starts with a local AnandaServer whose tracks folder
 * holds the two files for voice 7, a signed-in user, a MusicService with 60-second media, and the
 * main screen. screen() reads whichever fragment fills android.R.id.content. voiceRow finds a shop
 * row by the tag on its preview picture. IabHelper.setPaid marks the voice 7 SKU as paid, and
 * tearDown clears it so the setting does not carry into later tests.
 */
package com.bratelor.anandaR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.bratelor.anandaR.helper.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import server.AnandaServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static final String VOICE7 = AnandaApplication.SKUBase + "voice7";
	private AnandaServer server;
	private MusicService service;
	private AnandaActivity activity;

	@Before
	public void setUp() throws Exception {
		File tracks = Files.createTempDirectory("tracks").toFile();
		Files.write(new File(tracks, "vt7a.ogg").toPath(), "intro 7".getBytes("UTF-8"));
		Files.write(new File(tracks, "vt7b.ogg").toPath(), "outro 7".getBytes("UTF-8"));
		server = new AnandaServer(8089, new File("stubs/server"), tracks).start();
		// The stats registered for the external storage directory give StatFs queries on it fixed
		// block counts while the shop runs.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);

		Host.signIn();
		service = Host.createMusicService(60000);
		activity = Host.openMainScreen();
	}

	@After
	public void tearDown() {
		server.stop();
		service.onDestroy();
		IabHelper.setPaid(VOICE7, false);
	}

	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private ShopFragment openShop() {
		shadowOf(activity).clickMenuItem(1);
		Host.idle();
		return (ShopFragment) screen();
	}

	private LinearLayout voiceRows() {
		return (LinearLayout) activity.findViewById(R.id.shopVoiceList);
	}

	/** The row of voice track id, by the tag of its picture. */
	private View voiceRow(int id) {
		// voiceRows() is looked up again on each pass. The loop returns null when no row has the
		// id, which lets a test wait for a bought row to leave the list.
		for (int i = 0; i < voiceRows().getChildCount(); i++)
			if (Integer.valueOf(id).equals(voiceRows().getChildAt(i).findViewById(R.id.shopPreviewImg).getTag()))
				return voiceRows().getChildAt(i);
		return null;
	}

	private static void tap(View view) {
		view.performClick();
		Host.idle();
	}

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void theShopListsTheTracksNotBoughtAndPlaysTheirPreviews() {
		ShopFragment shop = openShop();
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.shopMusicList)).getChildCount());
		// No music rows and 21 voice rows are expected, with voice 2 first.
		assertEquals(21, voiceRows().getChildCount());
		assertEquals(2, voiceRows().getChildAt(0).findViewById(R.id.shopPreviewImg).getTag());

		View play2 = voiceRow(2).findViewById(R.id.shopPreviewPlayBtn);
		View play3 = voiceRow(3).findViewById(R.id.shopPreviewPlayBtn);
		// Tapping a preview button swaps its background between pause and play. Starting voice 3's
		// preview turns voice 2's button back to play, so only one preview shows as playing.
		tap(play2);
		assertEquals(R.drawable.shop_pause_btn_selector, background(play2));
		tap(play2);
		assertEquals(R.drawable.shop_play_btn_selector, background(play2));
		tap(play2);
		tap(play3);
		assertEquals(R.drawable.shop_play_btn_selector, background(play2));
		assertEquals(R.drawable.shop_pause_btn_selector, background(play3));

		activity.onBackPressed();
		Host.idle();
		assertSame(activity.getPlaybackFragment(), screen());
		assertFalse(shop.isAdded());
	}

	@Test
	public void theShopScrollsToTheTrackItIsOpenedFor() {
		// Voice 3 is recorded as bought so it drops out of the list, which puts voice 7 at index
		// 4.
		DatabaseHelper.getDatabaseHelper().addPurchasedVoiceTrackInformation(3);
		ShopFragment shop = new ShopFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("voiceId", 7);
		shop.setArguments(arguments);
		activity.showScreen(shop, ShopFragment.TAG);
		Host.idle();
		// rows 2, 4, 5, 6, 7: voice 7 is the fifth
		assertEquals(7, voiceRows().getChildAt(4).findViewById(R.id.shopPreviewImg).getTag());
		ScrollView scroll = (ScrollView) activity.findViewById(R.id.voiceScroll);
		// Thirty 20 ms steps, 600 ms in all, each followed by computeScroll, let the smooth scroll
		// to voice 7's row run to its end.
		for (int frame = 0; frame < 30; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			scroll.computeScroll();
		}
		assertEquals(voiceRows().getChildAt(4).getTop(), scroll.getScrollY());
	}

	@Test
	public void anUnpaidProductTapBuysNothing() {
		openShop();
		// Without a paid result from the billing helper, the tap records no purchase, the row
		// stays, and back returns to playback.
		voiceRow(7).findViewById(R.id.shopPreviewImg).performClick();
		Host.idle();
		assertFalse(DatabaseHelper.getDatabaseHelper().isVoiceTrackBought(7));
		assertTrue(voiceRow(7) != null);
		activity.onBackPressed();
		Host.idle();
		assertSame(activity.getPlaybackFragment(), screen());
	}

	@Test
	public void aPaidProductIsRecordedDownloadedAndLeavesTheList() throws Exception {
		IabHelper.setPaid(VOICE7, true);
		ShopFragment shop = openShop();
		// The first back press right after the tap leaves the shop showing; the row leaves, voice
		// 7 is downloaded and vt7b.ogg appears in the files folder, and only the second back press
		// returns to playback.
		voiceRow(7).findViewById(R.id.shopPreviewImg).performClick();
		activity.onBackPressed();
		assertSame(shop, screen());

		Host.waitUntil(() -> voiceRow(7) == null);
		assertEquals(20, voiceRows().getChildCount());
		assertTrue(DatabaseHelper.getDatabaseHelper().isVoiceTrackDownloaded(7));
		assertTrue(new File(activity.getFilesDir(), "vt7b.ogg").exists());
		activity.onBackPressed();
		Host.idle();
		assertSame(activity.getPlaybackFragment(), screen());
	}

	@Test
	public void theStoreReturnsToThePreviousScreen() {
		// Menu item 2 opens the store; either buy button goes back to the playback screen.
		shadowOf(activity).clickMenuItem(2);
		Host.idle();
		assertTrue(screen() instanceof StoreFragment);
		activity.findViewById(R.id.store_buy_all).performClick();
		Host.idle();
		assertSame(activity.getPlaybackFragment(), screen());

		shadowOf(activity).clickMenuItem(2);
		Host.idle();
		activity.findViewById(R.id.store_buy_selected).performClick();
		Host.idle();
		assertSame(activity.getPlaybackFragment(), screen());
	}

	@Test
	public void theAboutScreenShowsItsTitleAndTextAlsoAfterARotation() {
		// The test builds its own controller so the activity can be recreated twice; after each
		// recreation the about text and the action bar title must still be shown.
		ActivityController<AnandaActivity> controller = Robolectric.buildActivity(AnandaActivity.class).setup();
		activity = controller.get();
		shadowOf(activity).clickMenuItem(3);
		Host.idle();
		for (int rotation = 0; rotation < 2; rotation++) {
			activity = controller.recreate().get();
			Host.idle();
			assertEquals(activity.getString(R.string.about_text),
					((TextView) activity.findViewById(R.id.long_static_text)).getText().toString());
			assertEquals(activity.getString(R.string.about_label), activity.getSupportActionBar().getTitle());
		}
		activity.onBackPressed();
		Host.idle();
		assertSame(activity.getPlaybackFragment(), screen());
	}
}
