/*
 * Covers the home page's upgrade check against the stub server and the private version compare
 * behind it. setUp starts the server and reports external storage mounted; tearDown stops the
 * server and ends the prompt loopers. The first test takes the expected description and package
 * file from the server's Upgrade data. The second overwrites its Version with the installed one.
 * newer reaches parseVersion and isNewerVersion by reflection.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.upgrade.UpdateVersionHelper;
import net.bribetra.smartmallmobilehospital.R;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.MallServer;

/**
 * J5: the home page's upgrade check (UpdateVersionHelper -> UpgradeHandler -> DownLoadDialog), on
 * the stub server, and the version compare it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {

	private MallServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = MallServer.start(MallServer.PORT);
		// the phone has its SD card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() throws Exception {
		mServer.stop();
		AppRun.endPromptLoopers();
	}

	@Test
	public void newerVersionPromptsAndNowDownloadsThePackageForTheInstaller() throws Exception {
		final JsonNode upgrade = mServer.getData().path("Upgrade");
		final MainFragmentActivity main = AppRun.launch(true);
		assertNotNull(AppRun.page(main, "home"));
		// The prompt's tips text is the Description from the server's Upgrade data, and confirm
		// shows the upgrade-now string.
		assertEquals(upgrade.path("Description").asText(), ((TextView) AppRun.window(R.id.tips)).getText().toString());
		assertEquals(main.getString(R.string.upgradenow), ((TextView) AppRun.window(R.id.confirm)).getText().toString());

		AppRun.window(R.id.confirm).performClick();
		assertNotNull("download progress", AppRun.window(R.id.progressbar));
		// A one-element array lets the anonymous Callable hand the intent back.
		// getNextStartedActivity removes the intent it returns, so it must be kept when first
		// seen.
		final Intent[] started = new Intent[1];
		AppRun.waitFor("the installer to be started", new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(main).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		File apk = new File(started[0].getData().getPath());
		// The package lands under external storage, which setUp reports as mounted.
		assertTrue(apk.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		// The download must match the stub's package file byte for byte, found by the FileName in
		// the server's Upgrade data.
		assertArrayEquals(Files.readAllBytes(new File("stubs/stubserver/upgrade", upgrade.path("FileName").asText()).toPath()),
				Files.readAllBytes(apk.toPath()));
		AppRun.waitFor("the prompt and the progress to close", new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.window(R.id.confirm) == null && AppRun.window(R.id.progressbar) == null;
			}
		});
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		String installed = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
		((ObjectNode) mServer.getData().path("Upgrade")).put("Version", installed);
		// Threads are compared before and after the launch, so only prompt threads started by this
		// launch count.
		Set<Thread> before = AppRun.upgradePromptThreads();
		// the launch waits until the reply is handled; a prompt's thread is started before that
		AppRun.launch(true);
		// Confirms the check ran, so the missing prompt comes from the equal versions and not from
		// a missing request.
		assertTrue(mServer.getRequests().toString().contains("QueryUpgrade"));
		Set<Thread> started = AppRun.upgradePromptThreads();
		started.removeAll(before);
		assertTrue(started.isEmpty());
		assertNull(AppRun.window(R.id.confirm));
	}

	/** isNewerVersion(parseVersion(local), parseVersion(server)): is the server's version newer than the local one? */
	private static boolean newer(String local, String server) throws Exception {
		UpdateVersionHelper helper = new UpdateVersionHelper(RuntimeEnvironment.getApplication());
		Method array = UpdateVersionHelper.class.getDeclaredMethod("parseVersion", String.class);
		Method arrays = UpdateVersionHelper.class.getDeclaredMethod("isNewerVersion", int[].class, int[].class);
		// Both methods are private, so setAccessible is needed. Any exception they throw comes
		// back wrapped in InvocationTargetException.
		array.setAccessible(true);
		arrays.setAccessible(true);
		return (Boolean) arrays.invoke(helper, array.invoke(helper, local), array.invoke(helper, server));
	}

	@Test
	public void versionCompareOffersOnlyANewerServerVersion() throws Exception {
		// server longer or shorter than local: the parts decide, a missing part counts as 0
		assertTrue(newer("1.0", "1.0.1"));
		// Parts compare as numbers: in the second part 10 beats 9, though "1.10" sorts before
		// "1.9" as text.
		assertTrue(newer("1.9", "1.10.0"));
		assertFalse(newer("1.0.1", "1.0"));
		// In the second part 2 beats 1, so the server version's extra third part never counts.
		assertFalse(newer("1.2", "1.1.9"));
		assertTrue(newer("1.1.9", "1.2"));
		// equal but for trailing zeros: the same version
		assertFalse(newer("1.0", "1.0.0"));
		assertFalse(newer("1.0.0", "1.0"));
		assertFalse(newer("1.0.0", "1.0.0"));
		// letters do not parse: the reply's handler catches it and offers nothing
		try {
			// The "-beta" suffix makes parsing throw, and the cause is unwrapped from the
			// reflective call.
			newer("1.0.0", "1.1.0-beta");
			fail("letters compared");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
	}
}
