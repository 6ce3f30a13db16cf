/*
 * Helpers that start the app the way a launcher does and then drive it under Robolectric. launch()
 * first calls freshProcess() to reset process-wide singletons. It then builds LoadingActivity,
 * polls with waitFor until that activity starts the main screen, builds the main screen from that
 * intent, and waits until the thread pool no longer holds the upgrade URL. Prompt windows are
 * found through WindowManagerGlobal rather than through an activity. Their looper threads are
 * recognised by the class that encloses their Thread type and are quit, so later resets do not
 * wait on them. page, controller and pressBack are then used to inspect and navigate the fragment
 * pages.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.LoadingActivity;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.upgrade.UpdateVersionHelper;
import net.bribetra.smartmallmobilehospital.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app as a launcher does and waits for its background work, for the tests.
 */
public final class AppRun {

	private AppRun() {
	}

	/**
	 * Runs the main looper until the condition holds; the app's requests run on its own threads.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The 20 s deadline is wall-clock time because the condition usually depends on real
		// threads; the looper is idled on every pass so that results posted to the main thread are
		// delivered before the check.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Sleeping 20 ms gives the background threads time to run, so the condition is polled
			// at most about a thousand times before the deadline.
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Starts the launcher activity of the manifest and follows it to the main screen, whose home
	 * page checks for an upgrade; an upgrade prompt is answered "later" (see launch(boolean)).
	 */
	public static MainFragmentActivity launch() throws Exception {
		return launch(false);
	}

	/**
	 * As launch(), waiting until the upgrade check's reply is handled and the prompt it may bring
	 * has shown. Unless kept, that prompt is answered "later" and its looper thread is ended as
	 * the process end would end it: Robolectric's resets wait on every looper still running.
	 */
	public static MainFragmentActivity launch(boolean keepUpgradePrompt) throws Exception {
		freshProcess();
		// Prompt threads that are already alive, for example from an earlier test in this class
		// loader, are recorded so that only threads started by this launch count as a new prompt.
		Set<Thread> before = upgradePromptThreads();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Checks that the manifest really names LoadingActivity as the launcher, so the tests
		// start where a user would.
		assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
		final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
		// A one-element array lets the anonymous Callable hand the started intent back, because
		// captured locals must be effectively final.
		final Intent[] next = new Intent[1];
		waitFor("the main screen to be started", new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(loading).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(MainFragmentActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(loading.isFinishing());
		// The main screen is built from the exact intent LoadingActivity started, so any extras it
		// set are kept.
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, next[0]).setup().get();

		// Polls until DefaultThreadPool no longer reports the upgrade query URL as added.
		waitFor("the upgrade check", () -> !DefaultThreadPool.getInstance().isAddedQueue(
				Config.getInstance().getQueryUpgradeUrl()));
		Set<Thread> prompts = upgradePromptThreads();
		// Only threads started during this launch remain; an empty set means no prompt was raised,
		// so nothing is waited for or clicked.
		prompts.removeAll(before);
		if (!prompts.isEmpty()) {
			waitFor("the upgrade prompt", () -> window(R.id.confirm) != null);
			if (!keepUpgradePrompt) {
				window(R.id.cancel).performClick();
				waitFor("the upgrade prompt to close", () -> window(R.id.confirm) == null);
				// The loopers are ended only after the window has closed, so the cancel click is
				// handled first.
				endPromptLoopers();
			}
		}
		return main;
	}

	/**
	 * The view with this id in a window the app added beside its activities' (the upgrade and
	 * crash prompts), or null.
	 */
	public static View window(int id) {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			View v = root.findViewById(id);
			// Activity windows have a DecorView root and are skipped, so only directly added
			// windows such as the prompts can match; the first match in the window list wins.
			if (v != null && !root.getClass().getName().endsWith("DecorView")) {
				return v;
			}
		}
		return null;
	}

	/** Live threads that UpdateVersionHelper started for a prompt (each loops for its window). */
	public static Set<Thread> upgradePromptThreads() {
		return threadsOf(UpdateVersionHelper.class);
	}

	private static Set<Thread> threadsOf(Class<?> enclosing) {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// A thread matches when its own class is nested in the given class, such as an
			// anonymous or inner Thread subclass; plain Thread instances have no enclosing class
			// and never match.
			if (t.getClass().getEnclosingClass() == enclosing) {
				threads.add(t);
			}
		}
		return threads;
	}

	/** Ends the looper threads of the upgrade and crash prompts, which loop until the process ends. */
	public static void endPromptLoopers() throws Exception {
		Set<Thread> threads = upgradePromptThreads();
		// The nested handler class is looked up by its binary name string; Class.forName throws
		// ClassNotFoundException if that class does not exist.
		threads.addAll(threadsOf(Class.forName(MainFragmentActivity.class.getName() + "$MyExceptionCallbackHandler")));
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (threads.contains(looper.getThread())) {
				// quitSafely lets messages that are already due run before the loop stops; the
				// join then waits up to 20 s for the thread to exit.
				looper.quitSafely();
				looper.getThread().join(20000);
			}
		}
	}

	/**
	 * The app's singletons outlive a test in the same class loader; a new process has none.
	 */
	public static void freshProcess() {
		// Shuts down the singleton pool and clears the static DiskStorage reference left behind by
		// an earlier test in this class loader.
		DefaultThreadPool.getInstance().shutdown();
		DiskStorage.mDiskStorage = null;
		// The phone's storage has room: DiskStorage clears its cache while StatFs reports less.
		ShadowStatFs.registerStats("/data/data/net.bribetra.smartmallmobilehospital/smartmallmobile/", 1 << 20, 1 << 19, 1 << 19);
	}

	/**
	 * The page fragment with this tag, when it is added and not detached.
	 */
	public static Fragment page(FragmentActivity activity, String tag) {
		// Idling first runs fragment transactions posted by earlier clicks, so the lookup sees the
		// page that is current now.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment found by its tag that is no longer added, or is detached, counts as not shown
		// and yields null.
		return f != null && f.isAdded() && !f.isDetached() ? f : null;
	}

	/**
	 * The activity's own FragmentReplaceController, which its pages call to open one another;
	 * pages that no button leads to are opened through it, as the program does.
	 */
	public static MainFragmentActivity.FragmentReplaceController controller(MainFragmentActivity main)
			throws Exception {
		// The controller is held in a private field and read by reflection; if that field is
		// renamed, this throws NoSuchFieldException.
		Field field = MainFragmentActivity.class.getDeclaredField("mFragmentController");
		field.setAccessible(true);
		return (MainFragmentActivity.FragmentReplaceController) field.get(main);
	}

	/**
	 * Sends a full down-and-up back-key pair, as hardware does, then idles so the resulting
	 * fragment transaction or finish is applied.
	 */
	public static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
