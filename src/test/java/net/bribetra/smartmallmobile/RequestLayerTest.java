/*
 * Checks the request path behind every page: a RequestMessage is handed to Net.getInstance().get,
 * run on the thread pool, and answered once through a RequestDataListener. setUp starts MallServer
 * and launches the app, so Config's URLs and the network state are in place before any request is
 * built. Outcome blocks on a latch until onSuccess or onFail fires. The tests then read the result
 * or its error code and compare MallServer's request log with the expected request line.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.MallServer;

/**
 * The request layer's rules that every job rests on: Net -> thread pool -> request classes.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {

	private MallServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = MallServer.start(MallServer.PORT);
		// Launched before any request is built, since shopInfo and the post test take their URLs
		// from Config.
		AppRun.launch();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Sends a message through Net and waits for its one callback. */
	private static class Outcome implements RequestDataListener {
		/**
		 * A count of one: whichever callback comes first releases send, and a second callback
		 * would overwrite its field without being waited for.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		RequestSuccessResult success;
		RequestFailResult fail;

		Outcome send(RequestMessage msg) throws InterruptedException {
			Net.getInstance().get(msg, this);
			// Bounded at 20 s, so a missing callback fails here instead of hanging the test.
			assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
			return this;
		}

		public void onSuccess(RequestSuccessResult result) {
			success = result;
			done.countDown();
		}

		public void onFail(RequestFailResult result) {
			fail = result;
			done.countDown();
		}
	}

	/**
	 * The uid containing a space checks URL encoding: the server sees u+1.
	 */
	private static RequestMessage shopInfo(String id) {
		RequestParameter params = new RequestParameter();
		params.addParam("id", id);
		params.addParam("uid", "u 1");
		// Constants.DATA asks for a parsed data reply, unlike IMAGE, which writes a file.
		return new RequestMessage(Config.getInstance().getShopInfoUrl(), Constants.GET, Constants.DATA, params);
	}

	private void assertRequested(String line) {
		assertTrue(mServer.getRequests().toString(), mServer.getRequests().contains(line));
	}

	@Test
	public void getParametersReachTheServer() throws Exception {
		Outcome out = new Outcome().send(shopInfo("171"));
		// The reply's data map gives fields by name; here Name of shop 171.
		assertEquals("内科门诊", out.success.data.get("Name").getValue());
		// The parameters arrive in insertion order, followed by an empty versionId.
		assertRequested("GET /MallInfoService/GetShopInfo?id=171&uid=u+1&versionId=");
	}

	@Test
	public void postSendsTheJsonBodyWithItsHeader() throws Exception {
		RequestParameter params = new RequestParameter();
		params.addHeader("Content-Type", "application/json");
		// The json parameter travels as the request body; the server's user table then holds the
		// password under the user name.
		params.addParam("json", "{\"userName\":\"alice\",\"password\":\"pw\"}");
		Outcome out = new Outcome().send(new RequestMessage(Config.getInstance().getPostHost() + "/UserService/Register",
				Constants.POST, Constants.DATA, params));
		assertNotNull(out.success);
		assertEquals("pw", mServer.getUsers().get("alice"));
		// The logged line carries the Content-Type header given above.
		assertRequested("POST /UserService/Register application/json");
	}

	@Test
	public void serverCodeAbove100AndHttpErrorsArriveAsFailWithTheirCode() throws Exception {
		// A refusal code from the server arrives through onFail with that code.
		assertEquals(MallServer.CODE_REFUSED, new Outcome().send(shopInfo("999")).fail.ex.getCode());

		// Appending X gives a path the server does not serve, so the HTTP 404 is reported as the
		// code.
		RequestMessage missing = new RequestMessage(Config.getInstance().getShopInfoUrl() + "X", Constants.GET,
				Constants.DATA, new RequestParameter());
		assertEquals(404, new Outcome().send(missing).fail.ex.getCode());

		Picture picture = new Picture(Picture.PictureType.NORMAL);
		// An image under a missing name also fails with 404.
		picture.setPicture("http://127.0.0.1:" + MallServer.PORT + "/img/5", "no-such-picture.png");
		RequestMessage image = new RequestMessage(picture.pictureUrl, Constants.GET, Constants.IMAGE, new RequestParameter());
		// setLocalFileWithTmp names the target file; after the failure nothing exists at that
		// path.
		image.setLocalFileWithTmp(picture.pictureLocal);
		assertEquals(404, new Outcome().send(image).fail.ex.getCode());
		assertTrue(!new File(picture.pictureLocal).exists());
	}

	@Test
	public void offlineWithoutCacheFailsWith501() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network together with the connectivity broadcast makes the app treat
		// itself as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.waitFor("offline", () -> true);
		// The request count is taken first, to show that nothing reached the server.
		int before = mServer.getRequests().size();
		Outcome out = new Outcome().send(shopInfo("171"));
		assertNull(out.success);
		// Offline with no cache entry, the failure code is Constants.NO_CACHE.
		assertEquals(Constants.NO_CACHE, out.fail.ex.getCode());
		assertEquals(before, mServer.getRequests().size());
	}

	@Test
	public void imageDownloadLandsAtThePicturesLocalPath() throws Exception {
		Picture picture = new Picture(Picture.PictureType.NORMAL);
		picture.setPicture("http://127.0.0.1:" + MallServer.PORT + "/img/5", "s171.png");
		// Deleted first, so the file found afterwards must come from this download.
		new File(picture.pictureLocal).delete();
		RequestMessage image = new RequestMessage(picture.pictureUrl, Constants.GET, Constants.IMAGE, new RequestParameter());
		image.setLocalFileWithTmp(picture.pictureLocal);
		assertNotNull(new Outcome().send(image).success);
		// setPicture was given a base ending in /img/5, yet the request the server logs is
		// /img/0/s171.png; the assert pins that mapping.
		assertRequested("GET /img/0/s171.png");
		File file = new File(picture.pictureLocal);
		assertTrue(file.isFile());
		// A length equal to the served file in the repository shows the whole body was written.
		assertEquals(new File("stubs/stubserver/img/s171.png").length(), file.length());
	}
}
