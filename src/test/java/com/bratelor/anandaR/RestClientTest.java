/*
 * Tests RestFactory's generated clients against a local AnandaServer. It covers GET templates with
 * constant params, POST bodies, failures reaching onFailed, models built through a model base
 * class, and offline caching. setUp writes voice files and JSON files into a temp folder that the
 * server serves under "files/". Tests build clients for IData or the IFiles interface declared
 * here. Result keeps whatever a call answered, and tests poll its done() through Host.waitUntil.
 */
package com.bratelor.anandaR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.bratelor.anandaR.helper.Helper;
import com.bratelor.anandaR.models.Answer;
import com.bratelor.anandaR.models.GoogleTransaction;
import com.bratelor.anandaR.models.IData;
import com.bratelor.anandaR.models.PurchasedTracks;
import com.bratelor.anandaR.models.RestCallBack;
import com.bratelor.anandaR.models.Track;
import com.bratelor.anandaR.rest.GET;
import com.bratelor.anandaR.rest.RestClientSettings;
import com.bratelor.anandaR.rest.RestFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import server.AnandaServer;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

	/** Files the stand-in server serves, read as REST answers. */
	public interface IFiles {
		/**
		 * "{0}" is replaced by the first argument, so answer("answer.json", cb) requests baseUrl +
		 * "files/answer.json".
		 */
		@GET("{0}")
		void answer(String name, RestCallBack<Answer> callback);

		@GET("{0}")
		void items(String name, Items callback);
	}

	/**
	 * Base is the shape items.json has on the wire: maps keyed by id, with items pointing to
	 * statuses through statusIdentifier.
	 */
	public static class Base {
		public Map<String, Item> item;
		public Map<String, Status> status;
	}

	public static class Item {
		public String name;
		public String statusIdentifier;
		public Status status;
	}

	public static class Status {
		public String label;
	}

	public static class ItemList {
		public List<Item> itemList;
	}

	/**
	 * Items names Base as its model base class, so the answer is parsed as Base and handed over as
	 * an ItemList whose items carry their resolved Status.
	 */
	public static abstract class Items extends RestCallBack<ItemList> {
		@Override
		public Class<?> getModelBaseClass() {
			return Base.class;
		}
	}

	/** Keeps what a call answered, and checks it came on the main thread. */
	static class Result<T> extends RestCallBack<T> {
		T value;
		Exception error;

		@Override
		public void onFinished(T value) {
			// The callback must run on the main looper; a call from any other thread fails this
			// assertion.
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			this.value = value;
		}

		@Override
		public void onFailed(Exception error) {
			this.error = error;
		}

		boolean done() {
			// A call counts as done once it has either a value or an error; a success that carries
			// a null value would never count.
			return value != null || error != null;
		}
	}

	private AnandaServer server;
	private File tracks;
	private String baseUrl;

	@Before
	public void setUp() throws Exception {
		tracks = Files.createTempDirectory("tracks").toFile();
		Files.write(new File(tracks, "vt9a.ogg").toPath(), "intro 9".getBytes("UTF-8"));
		Files.write(new File(tracks, "vt9b.ogg").toPath(), "outro 9".getBytes("UTF-8"));
		// answer.json uses unquoted keys and single quotes, so the parser must accept lenient
		// JSON; broken.json is cut off to force a parse error.
		Files.write(new File(tracks, "answer.json").toPath(), "{success: true, error: 'none'}".getBytes("UTF-8"));
		Files.write(new File(tracks, "broken.json").toPath(), "{success:".getBytes("UTF-8"));
		// Item "1" names status "s" only by id; the model test expects its status field filled
		// with the "done" label.
		Files.write(new File(tracks, "items.json").toPath(), ("{'item': {'1': {'name': 'first', 'statusIdentifier': 's'}},"
				+ " 'status': {'s': {'label': 'done'}}}").getBytes("UTF-8"));
		server = new AnandaServer(8089, new File("stubs/server"), tracks).start();
		Helper.getHelper().setContext(Host.app());
		baseUrl = Helper.getHelper().getBaseURL();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static long crc(String text) throws Exception {
		// CRC32 over the UTF-8 bytes of the text, matching what was written to vt9a.ogg and
		// vt9b.ogg, which the track's crc_a and crc_b are expected to equal.
		CRC32 crc = new CRC32();
		crc.update(text.getBytes("UTF-8"));
		return crc.getValue();
	}

	@Test
	public void getSendsTheTemplateWithTheConstantParamsAndPostSendsNamedParamsAsJson() throws Exception {
		IData data = RestFactory.buildClient(IData.class, baseUrl + "api/music/", Host.app());
		// The constant param is added to every call, which is why the logged getTrack URL ends in
		// "&user=rest%40example.com", with "@" percent-encoded.
		RestFactory.getClientSettings(data).addConstantParam("user", "rest@example.com");

		// Each Result is an anonymous subclass, so its superclass keeps the type argument (here
		// Answer) at runtime.
		Result<Answer> bought = new Result<Answer>() {};
		data.purchaseTracks("rest@example.com", "pw", Collections.<Integer>emptyList(), Arrays.asList(9, 10),
				new GoogleTransaction("{}", "signature"), 1, 1, "$2.99", bought);
		Host.waitUntil(bought::done);
		assertTrue(bought.value.success);

		Result<PurchasedTracks> purchased = new Result<PurchasedTracks>() {};
		data.getPurchasedTracks(1, purchased);
		Host.waitUntil(purchased::done);
		assertEquals(Arrays.asList(9, 10), purchased.value.voices);

		Result<Track> track = new Result<Track>() {};
		data.getTrack(9, 0, 1, 1, track);
		Host.waitUntil(track::done);
		assertEquals("files/vt9", track.value.URL);
		assertEquals(crc("intro 9"), track.value.crc_a);
		assertEquals(crc("outro 9"), track.value.crc_b);

		// This call is not waited on: the check reads the newest REST log line right after the
		// call. The expected URL shows the template's parameter order, trackId, trackType, ananda
		// and format, followed by the constant user.
		data.getTrack(1234, 0, 1, 1, new Result<Track>() {});
		assertTrue(ShadowLog.getLogsForTag("REST").get(ShadowLog.getLogsForTag("REST").size() - 1).msg
				.endsWith("getTrack?trackId=1234&trackType=0&ananda=1&format=1&user=rest%40example.com"));
	}

	@Test
	public void httpAndParseErrorsGoToOnFailed() throws Exception {
		IFiles files = RestFactory.buildClient(IFiles.class, baseUrl + "files/", Host.app());
		Result<Answer> missing = new Result<Answer>() {};
		// missing.json was never written, so the server's error answer must reach onFailed.
		files.answer("missing.json", missing);
		Host.waitUntil(missing::done);
		assertNotNull(missing.error);

		Result<Answer> broken = new Result<Answer>() {};
		files.answer("broken.json", broken);
		Host.waitUntil(broken::done);
		assertNotNull(broken.error);
	}

	@Test
	public void aModelBaseClassBuildsTheModelWithItsReferences() throws Exception {
		IFiles files = RestFactory.buildClient(IFiles.class, baseUrl + "files/", Host.app());
		final ItemList[] list = new ItemList[1];
		files.items("items.json", new Items() {
			@Override
			public void onFinished(ItemList value) {
				list[0] = value;
			}
		});
		Host.waitUntil(() -> list[0] != null);
		assertEquals("first", list[0].itemList.get(0).name);
		assertEquals("done", list[0].itemList.get(0).status.label);
	}

	@Test
	public void offlineAGetAnsweredOnlineComesFromTheCacheAMissAndAPostFail() throws Exception {
		IFiles files = RestFactory.buildClient(IFiles.class, baseUrl + "files/", Host.app());
		RestClientSettings<IFiles> settings = RestFactory.getClientSettings(files);
		// Caching is enabled before the online call so its answer is stored. Offline, answer.json
		// comes from the cache, items.json misses with the quoted message, and the purchase call
		// fails.
		settings.enableCaching();
		Result<Answer> online = new Result<Answer>() {};
		files.answer("answer.json", online);
		Host.waitUntil(online::done);
		Host.goOffline();

		Result<Answer> miss = new Result<Answer>() {};
		files.answer("items.json", miss);
		Host.waitUntil(miss::done);
		assertEquals("Not connected to network and cache miss", miss.error.getMessage());

		Result<Answer> hit = new Result<Answer>() {};
		files.answer("answer.json", hit);
		Host.waitUntil(hit::done);
		assertTrue(hit.value.success);

		Result<Answer> bought = new Result<Answer>() {};
		RestFactory.buildClient(IData.class, baseUrl + "api/music/", Host.app()).purchaseTracks("rest@example.com", "pw",
				Collections.<Integer>emptyList(), Arrays.asList(2), null, 1, 1, "", bought);
		Host.waitUntil(bought::done);
		assertNotNull(bought.error);
	}
}
