/*
 * Checks helper classes one at a time without opening the main screen. The areas covered are the
 * database helper's purchase, download, session and price records, Price parsing and formatting,
 * and query-string, JSON and time-digit conversions. Also covered are Helper's string and URL
 * utilities, streaming playback, and view attributes set in the layouts.
 * helperJoinsReadsAndChecksUrls starts its own AnandaServer on port 8089. aStreamPlaysFromItsUrl
 * relies on the shadow media player from Host.createMusicService, which gives every source a fixed
 * duration.
 */
package com.bratelor.anandaR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bratelor.anandaR.helper.DatabaseHelper;
import com.bratelor.anandaR.helper.Helper;
import com.bratelor.anandaR.helper.JsonHelper;
import com.bratelor.anandaR.helper.NetworkHelper;
import com.bratelor.anandaR.helper.QueryStringBuilder;
import com.bratelor.anandaR.models.GoogleTransaction;
import com.bratelor.anandaR.models.VoiceSessionDetails;
import com.bratelor.common.FixedRatioImageView;
import com.bratelor.common.Price;
import com.bratelor.common.StreamingFromURL;
import com.bratelor.common.TimeDigitHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.AnandaServer;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void theDatabaseKeepsBoughtAndDownloadedTracksTimingsAndPrices() {
		// Helper's context is set before DatabaseHelper is first used.
		Helper.getHelper().setContext(Host.app());
		DatabaseHelper db = DatabaseHelper.getDatabaseHelper();
		// a new database: every music track is there, music 1 and voice 1 downloaded
		assertTrue(db.isMusicTrackBought(22));
		assertFalse(db.isMusicTrackDownloaded(2));
		assertTrue(db.isVoiceTrackDownloaded(1));
		assertFalse(db.isVoiceTrackBought(2));
		// is2TrackDownloaded is false with only the defaults. Below, it turns true with one more
		// downloaded track of either kind and false again when that track is removed.
		assertFalse(db.is2TrackDownloaded());

		// Bought and downloaded are separate flags, so a new purchase reads as not downloaded
		// until setPurchasedVoiceDownloaded.
		db.addPurchasedVoiceTrackInformation(4);
		assertTrue(db.isVoiceTrackBought(4));
		assertFalse(db.isVoiceTrackDownloaded(4));
		db.setPurchasedVoiceDownloaded(4);
		assertTrue(db.isVoiceTrackDownloaded(4));
		assertTrue(db.is2TrackDownloaded());
		db.removePurchasedVoiceDownloaded(4);
		assertFalse(db.is2TrackDownloaded());
		db.setPurchasedMusicDownloaded(3);
		assertTrue(db.is2TrackDownloaded());
		db.removePurchasedMusicDownloaded(3);
		assertFalse(db.isMusicTrackDownloaded(3));

		// After removeAll the 22 music rows and one voice row remain, while voice 4 is gone.
		db.removeAll();
		assertFalse(db.isVoiceTrackBought(4));
		assertEquals(22, db.getAllPurchasedMusic().size());
		assertEquals(1, db.getAllPurchasedVoice().size());

		db.addSessionInformation(5, 7, 11, 31, 21, 400);
		// A second call for voice 5 replaces the first, so gapBeforeIntro 8 and minMeditation 500
		// come from it.
		db.addSessionInformation(5, 8, 12, 32, 22, 500);
		VoiceSessionDetails details = db.getVoiceTrackDetails(5);
		assertEquals(8, details.gapBeforeIntro);
		assertEquals(500, details.minMeditation);
		// An id with no session row still gives details, with minMeditation 30.
		assertEquals(30, db.getVoiceTrackDetails(99).minMeditation);

		// Before any price is stored, a track's price is the productPrice string resource.
		assertEquals(Host.app().getString(R.string.productPrice), db.getTrackPrice(7));
		db.insertTrackPriceToDB(7, "1,99 €");
		db.insertAlbumPriceToDB("19,99 €");
		assertEquals("1,99 €", db.getTrackPrice(7));
		assertEquals("19,99 €", db.getAlbumPrice());
	}

	@Test
	public void pricesAreParsedAndWrittenBackInTheirOwnFormat() {
		// Each format round-trips with its symbol position, separators and spacing kept. For
		// example, "1.234,56 €" reads as 1234.56 and prints back unchanged.
		for (String text : new String[] { "$2.99", "2,99 €", "US$1,234.50", "€ 3,49", "1.234,56 €" })
			assertEquals(text, Price.parsePrice(text).toString());
		Price euro = Price.parsePrice("2,99 €");
		assertEquals("€", euro.getCurrency());
		assertEquals(2.99, euro.getValue(), 0.0001);
		assertEquals(1234.5, Price.parsePrice("US$1,234.50").getValue(), 0.0001);
		assertEquals(1234.56, Price.parsePrice("1.234,56 €").getValue(), 0.0001);
		// "€5" yields a Price whose text is empty.
		assertEquals("", Price.parsePrice("€5").toString());
		// trim drops ordinary spaces and the no-break space U+00A0, including those inside the
		// number.
		assertEquals("1234", Price.trim(" 1 234\u00a0"));
	}

	@Test
	public void queryStringsJsonAndTimesAreWritten() {
		// build(true) starts the string with ? and build(false) with &, and the space in the value
		// is encoded as +.
		assertEquals("?name=Ananda+app&id=7", new QueryStringBuilder().add("name", "Ananda app").add("id", 7).build(true));
		assertEquals("&name=x", new QueryStringBuilder().add("name", "x").build(false));
		// Each field of the object becomes a pair, here data=d then signature=s, with the &
		// prefix.
		assertEquals("&data=d&signature=s", NetworkHelper.objectToQueryString(new GoogleTransaction("d", "s")));

		String json = JsonHelper.toString(new GoogleTransaction("d", "s"));
		assertEquals("s", JsonHelper.fromString(json, GoogleTransaction.class).signature);
		List<Integer> ids = JsonHelper.fromString("[1, 2]", new TypeReference<List<Integer>>() {});
		assertEquals(Arrays.asList(1, 2), ids);
		// Malformed JSON yields null instead of an exception.
		assertEquals(null, JsonHelper.fromString("{broken", GoogleTransaction.class));
		Bundle bundle = new Bundle();
		JsonHelper.addObjectToBundle(bundle, new GoogleTransaction("d", "s"), "transaction");
		assertEquals("d", JsonHelper.getObjectFromBundle(bundle, "transaction", GoogleTransaction.class).data);

		// Tens and units digits, so 47 gives 4 and 7.
		assertEquals(4, TimeDigitHelper.GetHigherValueDigit(47));
		assertEquals(7, TimeDigitHelper.GetLowerValueDigit(47));
		// 3723 s is 1 h, 2 min and 3 s. The remaining time for 2 of 600 s is 598 s, written with a
		// leading minus and parsed back to 598.
		assertEquals("01:02:03", TimeDigitHelper.GetElapsedTime(3723));
		assertEquals("-00:09:58", TimeDigitHelper.GetRemainingTime(2, 600));
		assertEquals(598, TimeDigitHelper.convertStringToSeconds("-00:09:58"));
		// 7322 s is 2 h, 2 min and 2 s, so minutes is 2 and the total converts back to 7322.
		assertEquals(2, TimeDigitHelper.getBaseTime(7322).getMinutes());
		assertEquals(7322, TimeDigitHelper.getBaseTime(7322).getTimeInSeconds());
	}

	@Test
	public void helperJoinsReadsAndChecksUrls() throws Exception {
		Helper helper = Helper.getHelper();
		helper.setContext(Host.app());
		assertEquals("a;b;c", helper.join(Arrays.asList("a", "b", "c"), ";"));
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), helper.readJoinedObjects(";", "a;b;a"));

		// The stub directory serves both the API files and the track files here.
		AnandaServer server = new AnandaServer(8089, new File("stubs/server"), new File("stubs/server")).start();
		try {
			assertTrue(helper.exists(helper.getBaseURL() + "images/promotion.png"));
			assertFalse(helper.exists(helper.getBaseURL() + "images/none.png"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aStreamPlaysFromItsUrl() {
		// Every media source reports 30000 ms, which becomes the stream's length below.
		Host.createMusicService(30000);
		StreamingFromURL stream = new StreamingFromURL(Host.app(), "http://localhost:8089/files/mt7.ogg", 0);
		assertFalse(stream.getIsplaying());
		// Preparing runs on the main looper, so playback starts only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(stream.getIsplaying());
		assertEquals(30000, stream.getLengthOfAudio());
		stream.pauseStream();
		// The player is a private field, read by reflection to check pause and resume.
		MediaPlayer player = getField(stream, "mediaPlayer");
		assertFalse(player.isPlaying());
		stream.startStream();
		assertTrue(player.isPlaying());
		stream.stopStream();
		assertFalse(stream.getIsplaying());
	}

	@Test
	public void theLayoutsViewsTakeTheirFontUnderlineAndRatio() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		View splash = LayoutInflater.from(activity).inflate(R.layout.activity_splash, null);
		TextView description = (TextView) splash.findViewById(R.id.splashDescription);
		assertNotNull(description.getTypeface());
		// The splash description gets a custom typeface from the layout, not the default one.
		assertNotSame(Typeface.DEFAULT, description.getTypeface());
		View playback = LayoutInflater.from(activity).inflate(R.layout.fragment_playback, null);
		TextView title = (TextView) playback.findViewById(R.id.info_musicTrackText);
		// The track title is underlined while the plain label is not.
		assertTrue((title.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		TextView label = (TextView) playback.findViewById(R.id.musicLabelText);
		assertEquals(0, label.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);

		FixedRatioImageView image = new FixedRatioImageView(activity);
		image.setTargetRatio(2.0);
		FrameLayout frame = new FrameLayout(activity);
		// Width 200 at ratio 2.0 gives height 100, overriding the 10 px height asked for in the
		// layout params.
		frame.addView(image, new FrameLayout.LayoutParams(200, 10));
		activity.setContentView(frame);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, image.getHeight());
	}
}
