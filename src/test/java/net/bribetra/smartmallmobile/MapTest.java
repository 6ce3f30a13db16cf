/*
 * Drives the Map tab of MainFragmentActivity under Robolectric against a MallServer on
 * MallServer.PORT. The tests play the Unity scene by calling UnityInterface's unity* methods, then
 * read the app's answers back from UnityPlayer's recorded messages through sent and waitForSent.
 * setUp starts the server and clears both the beacons in range and the recorded messages, so each
 * test sees only its own traffic; tearDown clears the beacons again and stops the server. Beacon
 * tests feed BeaconManager.setBeaconsInRange and advance the main looper through range, while
 * gridRules calls GridData directly on the datafile.txt asset. The last test drives
 * ReadCharacteristics on shadow Bluetooth objects with no page involved.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.ReadCharacteristics;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.grid.GridData;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.unity.UnityInterface;
import net.bribetra.smartmallmobilehospital.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.MallServer;

/**
 * J3 (the Map tab): the Unity scene's calls through UnityInterface, answered from the stub mall
 * server; my place from the beacons in range; the shop page opened from the map and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Started fresh in setUp and stopped in tearDown; its request log is checked for the floor
	 * query.
	 */
	private MallServer mServer;

	@Before
	public void setUp() throws Exception {
		// Must be listening before openMapTab, because the map asks it for floors and shop info as
		// soon as the scene reports ready.
		mServer = MallServer.start(MallServer.PORT);
		// Passing null empties the beacons in range, so a ranging report left from an earlier test
		// cannot send a place in this one.
		BeaconManager.setBeaconsInRange(null);
		// The recorded messages are held statically by UnityPlayer, so they are emptied before
		// sent counts anything.
		UnityPlayer.clearSentMessages();
	}

	@After
	public void tearDown() {
		// Cleared again so ranged beacons do not carry over into whatever test runs next.
		BeaconManager.setBeaconsInRange(null);
		mServer.stop();
	}

	/** The messages sent so far to the scene's UnityAPI method, oldest first. */
	private static List<String> sent(String method) {
		// Each recorded message is a triple of object, method and argument; only the argument of
		// those matching UnityAPI and this method is kept, in recording order. The list is rebuilt
		// on every call, so a caller that polls it sees new messages as they arrive.
		List<String> messages = new ArrayList<String>();
		for (String[] m : UnityPlayer.getSentMessages()) {
			if (m[0].equals("UnityAPI") && m[1].equals(method)) {
				messages.add(m[2]);
			}
		}
		return messages;
	}

	private static List<String> waitForSent(final String method, final int count) throws Exception {
		// Polls until at least count messages have reached method, then returns all of them, so
		// index 0 is the oldest; the label reads, for example, "5 x terminalRefreshLogo".
		AppRun.waitFor(count + " x " + method, () -> sent(method).size() >= count);
		return sent(method);
	}

	/** The Map tab, with Bluetooth switched on first as a user would (else the map only asks for it). */
	private static MainFragmentActivity openMapTab() throws Exception {
		// Set on the shadow adapter before launch, so the map already sees Bluetooth on at its
		// first check.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainFragmentActivity main = AppRun.launch();
		// menu4 is the tab button that brings in the fragment tagged "map"; the assert fails if
		// that fragment did not appear.
		main.findViewById(R.id.menu4).performClick();
		assertNotNull(AppRun.page(main, "map"));
		return main;
	}

	/** The map page's Unity player; the stand-in keeps whether it runs. */
	private static UnityPlayer player(MainFragmentActivity main) throws Exception {
		// Reads the map fragment's private mUnityPlayer field by reflection, so the same player
		// object can be checked across pause and resume.
		return ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("map"), "mUnityPlayer");
	}

	@Test
	public void mapTabAnswersTheSceneAndOpensTheShopPage() throws Exception {
		MainFragmentActivity main = openMapTab();
		UnityPlayer player = player(main);
		// The player was resumed when the map was shown; the same check comes back after the shop
		// page has come and gone.
		assertTrue(player.isResumed());

		// Plays the scene reporting that it is ready; the app answers with
		// terminalSetCacheLocalPath.
		UnityInterface.unityInitCompleted();
		// The first such message carries the path of the folder where logos are kept.
		File logos = new File(waitForSent("terminalSetCacheLocalPath", 1).get(0));
		// floor 1's shops in mall.json, on a phone that holds none of their logos yet
		List<String> floor1 = Arrays.asList("171", "172", "174", "176", "177");
		// Removes any sNNN_u3d.png left by an earlier run, so each of the five logos has to be
		// fetched during this test.
		for (String id : floor1) {
			new File(logos, "s" + id + "_u3d.png").delete();
		}
		// Asks for floor 1 as the scene would; the answer is the floor's shop list as JSON text.
		UnityInterface.unityGetMapFloor("1");
		// the floor's shops reach the scene, then their logos
		String floor = waitForSent("terminalSetMapFloor", 1).get(0);
		for (String id : floor1) {
			// Each shop is found by its "id":"N" pair in the raw JSON text rather than by parsing
			// it.
			assertTrue(floor.contains("\"id\":\"" + id + "\""));
		}
		// each U3D logo is downloaded into the folder the scene was given, then refreshed
		assertEquals(floor1, waitForSent("terminalRefreshLogo", 5));
		// One file checked on disk shows that the download wrote into the folder named by
		// terminalSetCacheLocalPath.
		assertTrue(new File(logos, "s176_u3d.png").isFile());
		// The floor query carries floorId=1 followed by further parameters, hence the trailing &.
		assertTrue(mServer.getRequests().toString().contains("GetMapFloor?floorId=1&"));

		UnityInterface.unityGetShopInfo("171");
		// Shop 171's answer is its introduction text, sent as the first terminalSetShopInfo.
		assertEquals("诊治呼吸、消化、心血管、内分泌等常见内科疾病。", waitForSent("terminalSetShopInfo", 1).get(0));
		// the pool drops a request whose URL is still in it, and it answers before letting go
		AppRun.waitFor("the shop request to leave the pool",
				() -> !DefaultThreadPool.getInstance().isAddedQueue(Config.getInstance().getShopInfoUrl()));
		// An unknown id still gets an answer: the second terminalSetShopInfo carries an empty
		// string.
		UnityInterface.unityGetShopInfo("999");
		assertEquals("", waitForSent("terminalSetShopInfo", 2).get(1));

		// Opening the shop page from the map replaces the map fragment, so its tag is no longer
		// found.
		UnityInterface.unityShopUrl("171");
		assertNull(AppRun.page(main, "map"));
		// the scene stops while the map is away and runs again when it is back
		assertFalse(player.isResumed());
		// Clicking yuyue on the shop page must end in the toast checked on the next line.
		AppRun.page(main, "shop_info").getView().findViewById(R.id.yuyue).performClick();
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		// Back returns from shop_info to the map, which resumes the same player instance.
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "map"));
		assertNull(AppRun.page(main, "shop_info"));
		assertTrue(player.isResumed());

		// back on the map asks the scene first; it has nothing to close, so home, the map detached
		AppRun.pressBack(main);
		// Back on the map is first sent to the scene as terminalQueryBackConsume; nothing moves
		// until the scene answers.
		waitForSent("terminalQueryBackConsume", 1);
		// The answer "false" means the scene did not use the back press, so the activity carries
		// on to the home page.
		UnityInterface.unityQueryBackConsume("false");
		assertNotNull(AppRun.page(main, "home"));
		assertNull(AppRun.page(main, "map"));
		assertNull(AppRun.page(main, "shop_info"));
	}

	/**
	 * Builds a Beacon with one fixed proximity UUID, major 1 and the same -59 for every beacon;
	 * only the minor id and the RSSI vary, and the minor is the id that datafile.txt lists per
	 * grid.
	 */
	private static Beacon beacon(int minor, int rssi) {
		return new Beacon("74278BDA-B644-4520-8F0C-720EAF059935", "beacon", "00:00:00:00:00:00", 1, minor, -59, rssi);
	}

	/** Lets the ranging reports and the map's short display delay run. */
	private static void range(Beacon... beacons) {
		// The new list replaces the previous one, so a beacon left out of it is no longer heard.
		BeaconManager.setBeaconsInRange(Arrays.asList(beacons));
		// Advancing the looper's clock by 100 ms, instead of sleeping, runs the ranging report and
		// the delayed display deterministically.
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void nearestFourBeaconsGiveTheGridSentAsMyPlace() throws Exception {
		// The activity itself is not needed; only the place messages sent to the scene are read.
		openMapTab();
		// datafile.txt: 101-104 all lie around grid 5
		range(beacon(101, -60), beacon(102, -62), beacon(103, -61), beacon(104, -63));
		// Exactly one place message so far, grid 5 as text.
		assertEquals(Arrays.asList("5"), sent("terminalUpdateMyPlace"));
		// walking on: 101 is still heard but far; the nearest four, 103/104/107/108, share grid 8
		range(beacon(101, -95), beacon(103, -64), beacon(104, -60), beacon(107, -62), beacon(108, -61));
		// Place messages accumulate, so the list now holds both grids. Sorted by RSSI the loudest
		// four are 104 (-60), 108 (-61), 107 (-62) and 103 (-64), and 101 at -95 drops out.
		assertEquals(Arrays.asList("5", "8"), sent("terminalUpdateMyPlace"));
	}

	@Test
	public void gridRules() throws Exception {
		// A fresh GridData, so the state that carries over between rounds, checked at the end,
		// starts empty.
		GridData grids = new GridData();
		// Loads the same datafile.txt asset the app uses for its beacon-to-grid table.
		grids.init(new BufferedReader(new InputStreamReader(
				RuntimeEnvironment.getApplication().getAssets().open("datafile.txt"))));
		// a grid listed by all four beacons
		assertEquals(5, grids.getGridByBeaconIds(101, 102, 103, 104));
		// one grid listed by three of them
		assertEquals(8, grids.getGridByBeaconIds(103, 107, 108, 105));
		// ids not in the table are skipped; no grid reaching 2 hits gives 0
		assertEquals(0, grids.getGridByBeaconIds(105, 999, null, 101));
		// grids 2 and 5 tie with 2 hits round after round: the last grid holds until one of them
		// has won 3 rounds, and then stays
		assertEquals(8, grids.getGridByBeaconIds(101, 102, null, null));
		assertEquals(8, grids.getGridByBeaconIds(101, 102, null, null));
		// Third tied round: whichever of 2 and 5 has reached 3 wins takes over, and the test does
		// not pin down which.
		int settled = grids.getGridByBeaconIds(101, 102, null, null);
		assertTrue(String.valueOf(settled), settled == 2 || settled == 5);
		// Once settled, a fourth identical round returns the same grid.
		assertEquals(settled, grids.getGridByBeaconIds(101, 102, null, null));
	}

	/**
	 * ReadCharacteristics, the SDK's call that reads a beacon over GATT (no page calls it): a
	 * failed attempt is reported once, a cancelled one not at all, also when its 10 s have passed.
	 */
	@Test
	public void beaconCharacteristicsFailOnceAndCancelledNotAtAll() throws Exception {
		// Callbacks are recorded in order, so a second onConnectionFailed or any read would show
		// up in the list.
		final List<String> calls = new ArrayList<String>();
		ReadCharacteristics.Callback callback = new ReadCharacteristics.Callback() {
			public void onConnectionFailed() {
				calls.add("failed");
			}

			public void onCharacteristicsRead(ReadCharacteristics.BeaconCharacteristics characteristics) {
				calls.add("read");
			}
		};
		// The address only serves to get a shadow device whose GATT connections can be inspected.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:00:00:00:01:01");
		// execute opens a GATT connection on the device; the first one is taken on the next line.
		new ReadCharacteristics(RuntimeEnvironment.getApplication(), device, callback).execute();
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// Plays the peripheral reporting service discovery with GATT_FAILURE through the callback
		// that ReadCharacteristics registered.
		shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
		assertEquals(Arrays.asList("failed"), calls);
		// A failed attempt also closes its GATT connection.
		assertTrue(shadowOf(gatt).isClosed());

		ReadCharacteristics cancelled = new ReadCharacteristics(RuntimeEnvironment.getApplication(), device, callback);
		cancelled.execute();
		// Cancelled right after execute, before any GATT callback has come.
		cancelled.cancel();
		// Idling one second past the 10 s limit runs any timeout still pending on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
		// Still only the one failure from the first attempt.
		assertEquals(Arrays.asList("failed"), calls);
	}
}
