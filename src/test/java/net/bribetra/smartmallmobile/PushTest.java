/*
 * Runs the push side of the app under Robolectric, with MallServer and PushServer on their fixed
 * ports. The first two tests launch MainFragmentActivity, take the service intents it started from
 * the shadow application, and run PushService and ClientSocketService by hand through
 * ServiceController, because Robolectric does not run started services by itself. PushServer then
 * records logins and received lines and delivers pushes. The other tests call ClientHandler
 * directly with a null session and a Recorder that turns each callback into a string, which pins
 * down which reply line reaches which callback.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.notification.ClientHandler;
import net.bribetra.smartmallmobile.notification.ClientSocketService;
import net.bribetra.smartmallmobile.notification.PushService;
import net.bribetra.smartmallmobile.ui.HomeFragment;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.PushActivity;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.data.SaveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.MallServer;
import stubserver.PushServer;

/**
 * J8 (push): the push client started with the main screen, on the stub push server; then the
 * line rules of ClientHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private MallServer mMall;
	private PushServer mPush;
	/**
	 * Set only by the first test; tearDown destroys it when set, so the service's connection ends
	 * before PushServer stops.
	 */
	private ServiceController<PushService> mService;

	@Before
	public void setUp() throws Exception {
		mMall = MallServer.start(MallServer.PORT);
		mPush = PushServer.start(PushServer.PORT);
	}

	@After
	public void tearDown() {
		if (mService != null) {
			mService.destroy();
		}
		// The push server stops after the service that talks to it, then the mall server.
		mPush.stop();
		mMall.stop();
	}

	/** The intent with which the app started this service. */
	private static Intent started(Class<?> service) {
		Intent started;
		// Drains the shadow application's queue of started services until it finds one for this
		// class, skipping the others. Each call consumes entries, so a later call only sees
		// services started afterwards.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (started != null && !started.getComponent().getClassName().equals(service.getName()));
		// null means the queue ran out without a match.
		assertNotNull(service.getSimpleName() + " started", started);
		return started;
	}

	@Test
	public void mainScreenLogsInAndAPushedTextBecomesANotification() throws Exception {
		// Launching the main screen is what starts PushService and ClientSocketService.
		MainFragmentActivity main = AppRun.launch();
		Application app = RuntimeEnvironment.getApplication();
		// Building the service from the intent the app sent lets it start exactly as the app
		// asked.
		Intent started = started(PushService.class);
		// the system runs the started service
		mService = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);

		// The login is keyed by the device's unique config key, so the server's logged-in set must
		// hold that value.
		final String uid = Config.getInstance().getUniqueConfig().getKey();
		// Login happens on a background connection, so the test polls until the server has it.
		AppRun.waitFor("LOGIN", new Callable<Boolean>() {
			public Boolean call() {
				return mPush.getLoggedIn().contains(uid);
			}
		});
		// The raw line the server received is "LOGIN " followed by the key.
		assertTrue(mPush.getReceived().contains("LOGIN " + uid));

		// The 1 checked is the count PushServer.push returns for this text, with only this service
		// logged in.
		assertEquals(1, mPush.push("今日专家门诊 8:00 开始"));
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted off the test thread, hence the wait.
		AppRun.waitFor("the notification", new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(nm).getAllNotifications().isEmpty();
			}
		});
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		// startsWith lets the notification carry more text after the pushed message.
		assertTrue(shadowOf(shown).getContentText().toString().startsWith("今日专家门诊 8:00 开始"));

		// the home page's notification opens PushActivity, which shows the shop it asks for
		((HomeFragment) AppRun.page(main, "home")).showNatification(main, "推送");
		// posted under HomeFragment's NOTIFICATION_ID
		Intent open = shadowOf(shadowOf(nm).getNotification(123).contentIntent).getSavedIntent();
		// Starts PushActivity exactly as tapping that notification would, from its PendingIntent's
		// saved intent.
		PushActivity push = Robolectric.buildActivity(PushActivity.class, open).setup().get();
		final AdapterView<?> gallery = (AdapterView<?>) push.findViewById(R.id.gallery_layout).findViewById(R.id.gallery);
		// Waits until the gallery's first item is a local path whose file exists, that is, until
		// the shop picture has been downloaded.
		AppRun.waitFor("the shop's picture", new Callable<Boolean>() {
			public Boolean call() {
				Object picture = gallery.getAdapter().getItem(0);
				return picture != null && new File((String) picture).exists();
			}
		});
		// The file name ends in s178_1.png, the first picture of shop 178.
		assertTrue(((String) gallery.getAdapter().getItem(0)).endsWith("s178_1.png"));

		// restarted by the system after its process was ended, the sticky service gets no intent
		Robolectric.buildService(PushService.class).create().get().onStartCommand(null, 0, 2);
	}

	/**
	 * The plain-socket client, which the main screen starts too: after the server's "quit" it sends
	 * its line; when the server resets the connection or hangs up during the read it connects again,
	 * and stopped during a read it ends without a crash.
	 */
	@Test
	public void plainSocketClientSendsAfterQuitComesBackAfterAHangUpAndStopsQuietly() throws Exception {
		// Needed only so that the main screen starts ClientSocketService.
		AppRun.launch();
		Intent started = started(ClientSocketService.class);
		// First run against PushServer itself, which must receive the line "test data".
		ServiceController<ClientSocketService> client = Robolectric.buildService(ClientSocketService.class, started)
				.create().startCommand(0, 1);
		AppRun.waitFor("test data", () -> mPush.getReceived().contains("test data"));
		// Destroyed before the server is swapped, so it does not hold the old connection.
		client.destroy();

		// PushServer gives way to a bare ServerSocket on the same port, so each accepted
		// connection can be handled by hand.
		mPush.stop();
		ServerSocket server = new ServerSocket();
		// Address reuse lets the bind succeed while the port just closed may still be in
		// TIME_WAIT.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", PushServer.PORT));
		// Each accept gives up after 10 s, so a client that never connects again fails the test
		// instead of hanging it.
		server.setSoTimeout(10000);
		try {
			// A new client run, this time against the bare socket.
			client = Robolectric.buildService(ClientSocketService.class, started).create().startCommand(0, 1);
			Socket reset = server.accept();
			// A linger time of 0 makes close send a TCP reset instead of a normal close.
			reset.setSoLinger(true, 0);
			reset.close();
			// The second connection shows that the client came back after the reset; closing it at
			// once is the hang-up during the read.
			server.accept().close();
			// A third connection is left open and silent, so the client sits blocked in a read.
			Socket silent = server.accept();
			// Destroying the service now stops the client in the middle of that read.
			client.destroy();
			// Gives the client thread time to end and any crash time to be recorded.
			Thread.sleep(300);
			// the crash handler would have recorded a crash
			ObjectInputStream statistics = new ObjectInputStream(new FileInputStream(
					new File(RuntimeEnvironment.getApplication().getFilesDir(), "statistics")));
			// The statistics file holds one serialized SaveData, and its ECTS collection being
			// empty means no crash was recorded.
			assertTrue(((SaveData) statistics.readObject()).ECTS.isEmpty());
			statistics.close();
			silent.close();
		} finally {
			// Closed in finally, and PushServer is started again so that tearDown's mPush.stop has
			// a server to stop.
			server.close();
			mPush = PushServer.start(PushServer.PORT);
		}
	}

	@Test
	public void okLinesCallTheCallbackOfTheirType() throws Exception {
		List<String> calls = new ArrayList<String>();
		// sessionOpened and sessionClosed map to connected and disconnected even with a null
		// session.
		ClientHandler handler = new ClientHandler(new Recorder(calls));
		handler.sessionOpened(null);
		handler.messageReceived(null, "LOGIN OK");
		// The command word is matched in any case, so lower-case login also counts; the status
		// must be exactly OK, as the next test shows.
		handler.messageReceived(null, "login OK");
		// For DATA OK, everything after "DATA OK " is the message, inner spaces included.
		handler.messageReceived(null, "DATA OK 3 号诊室 请就诊");
		// DATA OK with no text gives no callback at all; the expected list has no entry for it.
		handler.messageReceived(null, "DATA OK");
		handler.messageReceived(null, "QUIT OK");
		handler.sessionClosed(null);
		assertEquals(Arrays.asList("connected", "loggedIn", "loggedIn", "message:3 号诊室 请就诊", "loggedOut",
				"disconnected"), calls);
	}

	@Test
	public void anyOtherStatusIsAnErrorWhenItCarriesText() throws Exception {
		List<String> calls = new ArrayList<String>();
		ClientHandler handler = new ClientHandler(new Recorder(calls));
		// For any status other than OK, the text after it becomes the error.
		handler.messageReceived(null, "LOGIN ERROR no such user");
		// Lower-case ok is not OK, so this line is an error carrying "lower case".
		handler.messageReceived(null, "DATA ok lower case");
		// A non-OK status with no text gives no callback.
		handler.messageReceived(null, "QUIT ERROR");
		assertEquals(Arrays.asList("error:no such user", "error:lower case"), calls);
	}

	@Test
	public void malformedLinesThrowWithoutACallback() throws Exception {
		List<String> calls = new ArrayList<String>();
		ClientHandler handler = new ClientHandler(new Recorder(calls));
		// A bare command, an unknown command and an empty line must each throw.
		for (String line : new String[] { "DATA", "HELLO OK hi", "" }) {
			try {
				handler.messageReceived(null, line);
				fail("accepted: " + line);
			} catch (RuntimeException expected) {
				// MINA hands it to exceptionCaught
			}
		}
		// None of the rejected lines reached the callback before throwing.
		assertTrue(calls.isEmpty());
	}

	/**
	 * Turns each callback into one string, with the message or error text after a colon, in the
	 * shared list the test compares.
	 */
	private static class Recorder implements ClientHandler.Callback {
		private final List<String> mCalls;

		Recorder(List<String> calls) {
			mCalls = calls;
		}

		public void connected() {
			mCalls.add("connected");
		}

		public void disconnected() {
			mCalls.add("disconnected");
		}

		public void error(String error) {
			mCalls.add("error:" + error);
		}

		public void loggedIn() {
			mCalls.add("loggedIn");
		}

		public void loggedOut() {
			mCalls.add("loggedOut");
		}

		public void messageReceived(String message) {
			mCalls.add("message:" + message);
		}
	}
}
