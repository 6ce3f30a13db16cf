/*
 * Checks start-up and connectivity against the stub mall server, with Robolectric shadows setting
 * what the connectivity and Wi-Fi managers report. Each test launches the app through AppRun, then
 * inspects the Config, ConnectionUtil or DiskStorage singletons or what the server recorded. Tests
 * that start the server stop it in finally, so the fixed port is free for the next one.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.entity.MallInfo;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.MallServer;

/**
 * J1 (start-up) and J9 (connectivity), on the stub mall server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Test
	public void freshInstallRegistersTheDeviceAndFetchesTheMall() throws Exception {
		MallServer server = MallServer.start(MallServer.PORT);
		try {
			MainFragmentActivity main = AppRun.launch();
			assertNotNull(AppRun.page(main, "home"));

			Map<String, String> devices = server.getDevices();
			// A fresh install registers exactly one device, and its key must match the one the app
			// keeps in its unique config.
			assertEquals(1, devices.size());
			String key = devices.keySet().iterator().next();
			assertEquals(key, Config.getInstance().getUniqueConfig().getKey());
			assertTrue(devices.get(key).contains("\"Platform\":\"android\""));

			// The getRequests().get(1) check below reads the second recorded request, so the mall
			// fetch with the uid is expected after exactly one earlier request.
			MallInfo mall = Config.getInstance().getMallInfo();
			assertEquals("易达医院", mall.name);
			assertEquals(3, mall.businessList.size());
			assertEquals("易达医院服务中心", mall.customerCenter.name);
			assertEquals(3, mall.floors.size());
			// the key is sent as uid from then on
			assertTrue(server.getRequests().get(1).contains("GetMallInfo?id=1&uid=" + key));
		} finally {
			server.stop();
		}
	}

	@Test
	public void serverDownStillOpensTheMainScreen() throws Exception {
		// No server is started here, so every request fails. The main screen must still open and
		// mall info stays null.
		MainFragmentActivity main = AppRun.launch();
		assertNotNull(AppRun.page(main, "home"));
		assertNull(Config.getInstance().getMallInfo());
	}

	@Test
	public void connectivityRegainedWithoutMallInfoFetchesIt() throws Exception {
		MallServer server = MallServer.start(MallServer.PORT);
		try {
			Context app = RuntimeEnvironment.getApplication();
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The default active network is kept so it can be put back after launching offline.
			NetworkInfo network = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			AppRun.launch();
			assertNull(Config.getInstance().getMallInfo());
			// With no active network at launch, the app makes no GetMallInfo request at all.
			assertFalse(server.getRequests().toString().contains("GetMallInfo"));

			shadowOf(cm).setActiveNetworkInfo(network);
			// Restoring the shadowed network alone sends nothing; the CONNECTIVITY_ACTION
			// broadcast is what reaches the app. The fetch that follows runs asynchronously, so
			// the test polls.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			AppRun.waitFor("mall info", new Callable<Boolean>() {
				public Boolean call() {
					return Config.getInstance().getMallInfo() != null;
				}
			});
		} finally {
			server.stop();
		}
	}

	@Test
	public void startsOnTheMallWifiJustSwitchedOn() throws Exception {
		// the platform reports the SSID in quotes, and no MAC yet
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("smartmall");
		shadowOf(wifi).setMacAddress(null);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(wifi);
		MainFragmentActivity main = AppRun.launch();
		assertNotNull(AppRun.page(main, "home"));
		assertTrue(ConnectionUtil.getInstance().isInnerConnected());
		// the mobile network names no APN
		assertEquals(ConnectionUtil.CMWAP, ConnectionUtil.getInstance().getConnectedType());
	}

	@Test
	public void cachedFilesExpireAfterAWeek() throws Exception {
		AppRun.launch();
		DiskStorage disk = DiskStorage.getInstance();
		File file = new File(disk.getTempDir(), "expiry-test");
		assertTrue(disk.saveDataToFile(file.getPath(), "logo"));
		// One hour back is 3,600,000 ms, within a week, so the file survives.
		file.setLastModified(System.currentTimeMillis() - 60 * 60 * 1000);
		disk.removeExpiredCache(file.getPath());
		assertTrue(file.exists());
		// Eight days back is 691,200,000 ms, past a week, so the file is removed.
		file.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
		disk.removeExpiredCache(file.getPath());
		assertFalse(file.exists());
	}
}
