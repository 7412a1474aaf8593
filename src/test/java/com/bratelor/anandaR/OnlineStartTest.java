/*
 * Drives SplashActivity's online start under Robolectric against a local AnandaServer on port
 * 8089, then checks what it stored in the database and shared preferences and which screen it
 * opened. Each test first sets up the server side: the stubs/server folder, a temp folder that
 * holds only sessions.json, a raw HttpServer, or no server at all. It may then record purchases on
 * that server before startSplash runs the activity and its GCM registration. setUp writes the
 * account preference before any splash starts, and tearDown stops the AnandaServer if one was
 * started. The splash's results arrive later, not inside setupActivity, so every check first polls
 * with Host.waitUntil.
 */
package com.bratelor.anandaR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.bratelor.anandaR.helper.DatabaseHelper;
import com.bratelor.anandaR.helper.Helper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import server.AnandaServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineStartTest {

	/**
	 * The account preference and the purchase JSON sent through buy both use this value, so
	 * purchases on the server belong to the account the splash signs in with.
	 */
	static final String USER = Host.USER;
	private AnandaServer server;
	private SharedPreferences preferences;
	private SplashActivity splash;

	@Before
	public void setUp() {
		Host.installBillingService();
		preferences = ((AnandaApplication) Host.app()).getSharedPreferences();
		// commit() writes synchronously, so the account is stored before any test starts the
		// splash.
		preferences.edit().putString("account", USER).commit();
	}

	@After
	public void tearDown() {
		// server stays null in tests that start no AnandaServer, such as the raw HttpServer test
		// and the server-down test.
		if (server != null)
			server.stop();
	}

	private void startServer(File dataFolder) throws Exception {
		server = new AnandaServer(8089, dataFolder, Files.createTempDirectory("tracks").toFile()).start();
	}

	/** The server has the session timings and no promotion. */
	private void startServerWithoutPromotion() throws Exception {
		// With sessions.json alone the server offers no splash promotion, so the splash goes
		// straight on to AnandaActivity.
		File data = Files.createTempDirectory("data").toFile();
		Files.copy(new File("stubs/server/sessions.json").toPath(), new File(data, "sessions.json").toPath());
		startServer(data);
	}

	private void buy(String musics, String voices) throws Exception {
		// musics and voices are spliced in as JSON array text, so buy("[6, 7]", "[2, 3]") sends
		// "musics":[6, 7],"voices":[2, 3]; the non-null transactionId is needed because the server
		// refuses some voices without one (see the last test).
		server.purchaseTracks(new ObjectMapper().readTree("{\"user\":\"" + USER + "\",\"musics\":" + musics
				+ ",\"voices\":" + voices + ",\"transactionId\":{\"data\":\"{}\",\"signature\":\"s\"}}"));
	}

	/** Starts the splash screen and lets the device's GCM service register it, as Android would. */
	private void startSplash() {
		splash = Robolectric.setupActivity(SplashActivity.class);
		// Registering makes the splash start a service. Its intent is taken here and run through
		// GCMIntentService.onStartCommand by hand, which stands in for the device's GCM service
		// delivering it.
		Intent registration = shadowOf(Host.app()).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
	}

	private Intent waitForNextActivity() throws Exception {
		// A one-element array lets the lambda store the intent it polls for, since a lambda can
		// only capture effectively final locals; getNextStartedActivity takes the intent off the
		// queue, so it must be kept on the call that finds it.
		final Intent[] next = new Intent[1];
		Host.waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void onlineStartStoresPurchasesTimingsAndPricesThenShowsThePromotion() throws Exception {
		startServer(new File("stubs/server"));
		// Voices 2 to 7 are bought and voice 8 is not; the checks on 7 and 8 below rely on this
		// split.
		buy("[6, 7]", "[2, 3, 4, 5, 6, 7]");
		startSplash();

		final View continueBtn = splash.findViewById(R.id.splashContinueBtn);
		// The continue button becomes visible only once the promotion is shown, so it marks the
		// end of the online start.
		Host.waitUntil(() -> continueBtn.getVisibility() == View.VISIBLE);
		assertEquals("Winter retreat: a guided week of meditation",
				((TextView) splash.findViewById(R.id.splashDescription)).getText().toString());

		DatabaseHelper db = DatabaseHelper.getDatabaseHelper();
		assertTrue(db.isVoiceTrackBought(7));
		assertFalse(db.isVoiceTrackBought(8));
		// The expected phase is 16, written as 22 - 6 to match the six voices bought; the default
		// 22 is returned only if the key is missing, so a missing key fails the test.
		assertEquals(22 - 6, preferences.getInt("albumPhase", 22));
		assertTrue(preferences.getBoolean("isAnyBought", false));
		assertFalse(preferences.getBoolean("isAllBought", false));
		assertEquals(360, db.getVoiceTrackDetails(3).minMeditation);
		assertEquals("$2.99", preferences.getString("productPrice", null));
		assertEquals("$2.99", preferences.getString("musicPrice", null));
		assertEquals("$29.99", preferences.getString("albumPrice", null));
		// One discounted album price is stored per phase, under keys albumPriceDiscounted13
		// through albumPriceDiscounted21.
		for (int phase = 13; phase <= 21; phase++)
			assertTrue(preferences.contains("albumPriceDiscounted" + phase));

		// The check button opens the promotion link and records the promotion id "winter-retreat"
		// in the ";"-joined dismissed list, so the promotion is not shown again.
		splash.findViewById(R.id.splashCheckBtn).performClick();
		assertEquals("http://localhost:8089/retreat", shadowOf(splash).getNextStartedActivity().getDataString());
		assertTrue(Helper.getHelper().readJoinedObjects(";", preferences.getString("promotionDismissedIds", ""))
				.contains("winter-retreat"));

		continueBtn.performClick();
		assertEquals(AnandaActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aUserWithEveryTrackIsMarkedAllBought() throws Exception {
		startServer(new File("stubs/server"));
		// Buying the whole album should set isAllBought and drop albumPhase to 0.
		server.purchaseAlbum(new ObjectMapper().readTree("{\"user\":\"" + USER + "\",\"transactionId\":{\"signature\":\"s\"}}"));
		startSplash();
		Host.waitUntil(() -> splash.findViewById(R.id.splashContinueBtn).getVisibility() == View.VISIBLE);
		assertTrue(preferences.getBoolean("isAllBought", false));
		assertEquals(0, preferences.getInt("albumPhase", 22));
	}

	@Test
	public void aDismissedPromotionIsSkipped() throws Exception {
		// Because the promotion id is already among the dismissed ids, the splash skips the
		// promotion and the continue button stays GONE.
		preferences.edit().putString("promotionDismissedIds", "older;winter-retreat").commit();
		startServer(new File("stubs/server"));
		startSplash();
		assertEquals(AnandaActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		assertEquals(View.GONE, splash.findViewById(R.id.splashContinueBtn).getVisibility());
	}

	@Test
	public void withoutAPromotionTheTimingsAreStoredAndTheMainScreenOpens() throws Exception {
		startServerWithoutPromotion();
		startSplash();
		assertEquals(AnandaActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		assertEquals(360, DatabaseHelper.getDatabaseHelper().getVoiceTrackDetails(3).minMeditation);
	}

	@Test
	public void aConnectionLostBeforeTheTimingsArriveStillOpensTheMainScreen() throws Exception {
		startServerWithoutPromotion();
		startSplash();
		// The network is cut only after the REST log shows the sessions request was sent, so the
		// connection drops while that call is pending.
		Host.waitUntil(() -> ShadowLog.getLogsForTag("REST").toString().contains("getAllSessionsDetails"));
		Host.goOffline();
		assertEquals(AnandaActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
	}

	@Test
	public void purchasedTracksWithoutABodyStillLeadToThePromotion() throws Exception {
		// A raw HttpServer on the same port answers every path. getSplashScreen gets a minimal
		// promotion, getAllSessionsDetails gets "[]", and every other path, the purchased tracks
		// included, gets the literal body "null".
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
		http.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath();
			byte[] body = (name.endsWith("getSplashScreen") ? "{\"id\":\"p\",\"imageURL\":\"images/p.png\"}"
					: name.endsWith("getAllSessionsDetails") ? "[]" : "null").getBytes("UTF-8");
			// Passing the exact byte length as the content length makes the exchange send a
			// fixed-length body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			startSplash();
			Host.waitUntil(() -> splash.findViewById(R.id.splashContinueBtn).getVisibility() == View.VISIBLE);
		} finally {
			// stop(0) in finally frees port 8089 even when the wait fails, because tearDown only
			// stops an AnandaServer.
			http.stop(0);
		}
	}

	@Test
	public void withTheServerDownTheErrorAlertShows() throws Exception {
		// No server is started, so requests to port 8089 fail and the splash must show its
		// server-disconnected alert.
		startSplash();
		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.alertServerDCMessage), shadowOf(alert).getMessage().toString());
	}

	@Test
	public void theServerRecordsAPaidTrackOnlyWithATransaction() throws Exception {
		startServer(new File("stubs/server"));
		ObjectMapper mapper = new ObjectMapper();
		// Voice 9 with a null transaction is refused, voice 3 with a null transaction is recorded,
		// and voice 9 succeeds once a transaction is attached.
		assertEquals(false, server.purchaseTracks(mapper.readTree(
				"{\"user\":\"u\",\"musics\":[],\"voices\":[9],\"transactionId\":null}")).get("success"));
		assertEquals(true, server.purchaseTracks(mapper.readTree(
				"{\"user\":\"u\",\"musics\":[],\"voices\":[3],\"transactionId\":null}")).get("success"));
		assertEquals(true, server.purchaseTracks(mapper.readTree(
				"{\"user\":\"u\",\"musics\":[],\"voices\":[9],\"transactionId\":{\"data\":\"{}\",\"signature\":\"s\"}}")).get("success"));
	}
}
