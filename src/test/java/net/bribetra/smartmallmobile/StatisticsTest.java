/*
 * Exercises the statistics recorder (page paths in STRS, stays in STYS, button events in ENTS,
 * crashes in ECTS) and their upload to the stub mall server. setUp starts a server for every test.
 * The last test stops, nulls and restarts it itself, hence the null check in tearDown. savedFile
 * reads what the recorder persisted, and waitForUpload polls the server's upload list.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsCore;
import net.bribetra.statistics.data.SaveData;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.MallServer;

/**
 * J6 (usage statistics) and J7 (crash handling), and the recording rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private MallServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = MallServer.start(MallServer.PORT);
	}

	@After
	public void tearDown() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/**
	 * Deserializes the SaveData that Java serialization stored under "statistics" in the app's
	 * files directory. It throws if nothing was saved yet.
	 */
	private static SaveData savedFile() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "statistics");
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (SaveData) in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * count is 1-based: waitForUpload(1) waits for at least one upload and parses uploads.get(0)
	 * as JSON.
	 */
	private JsonNode waitForUpload(final int count) throws Exception {
		AppRun.waitFor("upload " + count, () -> mServer.getStatisticsUploads().size() >= count);
		List<String> uploads = mServer.getStatisticsUploads();
		return new ObjectMapper().readTree(uploads.get(count - 1));
	}

	@Test
	public void pagesAndButtonsAreRecordedUploadedAtTheNextStartAndCleared() throws Exception {
		MainFragmentActivity main = AppRun.launch();
		AppRun.page(main, "home").getView().findViewById(R.id.even).performClick();
		AppRun.page(main, "events_list");
		main.findViewById(R.id.left_btn).performClick();
		AppRun.page(main, "home");
		// The first launch only records; nothing is uploaded until the next start.
		assertTrue(mServer.getStatisticsUploads().isEmpty());

		AppRun.launch();
		JsonNode upload = waitForUpload(1);
		assertEquals(1, upload.get("AID").asInt());
		// Home, events list, home gives the path "1,10,1", so home is page 1 and the events list
		// is page 10, as the two stays confirm.
		assertEquals("1,10,1", upload.get("STRS").get(0).get("ORS").asText());
		assertEquals(1, upload.get("STYS").get(0).get("PID").asInt());
		assertEquals(10, upload.get("STYS").get(1).get("PID").asInt());
		assertEquals(5, upload.get("ENTS").get(0).get("EID").asInt());
		assertEquals(1, upload.get("ENTS").get(0).get("STS").get(0).get("CT").asInt());

		// Sent events and stays are cleared once the upload succeeds, while one path entry
		// remains.
		AppRun.waitFor("the sent records to be cleared", () -> savedFile().ENTS.isEmpty());
		SaveData left = savedFile();
		assertEquals(1, left.STRS.size());
		assertTrue(left.STYS.isEmpty());
	}

	@Test
	public void anUncaughtExceptionIsRecordedAndThePromptShows() throws Exception {
		AppRun.launch();
		Thread crash = new Thread() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		};
		crash.start();
		// join ensures the exception was thrown before the prompt is awaited. The saved crash text
		// is the throwable's toString: class name, then message.
		crash.join();
		AppRun.waitFor("the crash prompt", () -> AppRun.window(R.id.error_msg) != null);
		assertEquals("java.lang.IllegalStateException: boom", savedFile().ECTS.get(0).C);
		assertNotNull(AppRun.window(R.id.error_msg).getRootView().findViewById(R.id.cancel));
		AppRun.endPromptLoopers();
	}

	@Test
	public void recordingRulesUidAndFailedUploads() throws Exception {
		AppRun.freshProcess();
		Context app = RuntimeEnvironment.getApplication();
		StatisticsCore core = new StatisticsCore(app);
		// the page path drops immediate repeats
		core.onResume(3);
		core.onResume(3);
		core.onResume(5);
		core.onResume(3);
		// Trace: 3, then 3 again dropped as a repeat, then 5, then 3 kept since the previous one
		// was 5, giving "3,5,3".
		assertEquals("3,5,3", savedFile().STRS.get(0).ORS);
		// a stay closes on pause with its whole seconds
		Thread.sleep(1100);
		core.onPause(3);
		// 1100 ms is recorded as 1 whole second. A second pause, with no resume between, leaves it
		// at 1.
		assertEquals(1, savedFile().STYS.get(0).STS.get(0).DU);
		core.onPause(3);
		assertEquals(1, savedFile().STYS.get(0).STS.get(0).DU);
		core.onEvent(3, 7);

		// no UID: nothing is uploaded at the next start
		new StatisticsCore(app);
		Thread.sleep(300);
		assertTrue(mServer.getStatisticsUploads().isEmpty());

		// with a UID but the server down, the records stay
		new StatisticsCore(app).setUID("u1");
		mServer.stop();
		mServer = null;
		new StatisticsCore(app);
		Thread.sleep(300);
		// Each StatisticsCore built opens a path entry. The first entry plus those of the three
		// later cores makes 4, none lost to the failed upload.
		assertEquals(4, savedFile().STRS.size());
		assertFalse(savedFile().STYS.isEmpty());

		mServer = MallServer.start(MallServer.PORT);
		// the same button again while that upload is under way: it counts for the next one
		new StatisticsCore(app).onEvent(3, 7);
		JsonNode upload = waitForUpload(1);
		assertEquals("u1", upload.get("UID").asText());
		// The restart's core adds a fifth path entry. The event recorded during the upload is left
		// out, so the count stays 1.
		assertEquals(5, upload.get("STRS").size());
		assertEquals(1, upload.get("STYS").get(0).get("STS").get(0).get("DU").asInt());
		assertEquals(1, upload.get("ENTS").get(0).get("STS").get(0).get("CT").asInt());
		// Only the latest core's path entry is left, and the pending event count of 1 is the one
		// recorded during the upload.
		AppRun.waitFor("the sent records to be cleared", () -> savedFile().STRS.size() == 1);
		assertEquals(1, savedFile().ENTS.get(0).STS.get(0).CT);
	}
}
