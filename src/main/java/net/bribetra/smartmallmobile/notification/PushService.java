package net.bribetra.smartmallmobile.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.utils.StringUtils;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * MINA client for the line protocol parsed by ClientHandler. It logs in when a session opens and
 * shows each DATA text as a notification.
 */
public class PushService extends Service implements ClientHandler.Callback {
	public static final String TAG = "PushService";
	public static final String ACTION_CONNECT = "connect";
	public static final String ACTION_DISCONNECT = "disconnect";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_PASSWORD = "password";
	
	private String mName = "";
	private String mPassword = "";
	private SocketConnector mConnector;
	private IoSession mSession;
	private Timer mConnectTimer;
	private ConnectTask mConnectTask;
	
	@Override
	public void onCreate() {
		super.onCreate();
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		disconnect();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		// A sticky service restarted by the system gets no intent, and so no action.
		String action = (intent != null) ? intent.getAction() : null;
		if (!StringUtils.isBlank(action)) {
			if (action.equals(ACTION_CONNECT)) {
				disconnect();
				
				mName = intent.getStringExtra(PARAM_NAME);
				mPassword = intent.getStringExtra(PARAM_PASSWORD);
				
				mConnectTimer = new Timer();
				mConnectTask = new ConnectTask();
				mConnectTimer.schedule(mConnectTask, 0);
			} else if (action.equals(ACTION_DISCONNECT)) {
				disconnect();
			}
		}
		return result;
	}
	
	private void connect() {
		if ((mSession != null) && (mSession.isConnected())) {
			disconnect();
		}
		
		SocketConnector connector = new NioSocketConnector();
		mConnector = connector;
		// The connect timeout is 300000 ms, i.e. 5 minutes. awaitUninterruptibly below can block
		// the timer thread that long.
		mConnector.setConnectTimeoutMillis(300000L);
		DefaultIoFilterChainBuilder chain = mConnector.getFilterChain();
		chain.addLast("logger", new LoggingFilter());
		// UTF-8 line codec: each write goes out as one line, and each received line reaches
		// ClientHandler as a String.
		ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new TextLineCodecFactory(Charset.forName("UTF-8")));
		chain.addLast("vestigge", codecFilter);
		mConnector.setHandler(new ClientHandler(this));
		
		SocketAddress socketAddress = new InetSocketAddress(Config.getInstance().getNotifHost(), Config.getInstance().getNotifPort());
		ConnectFuture future = mConnector.connect(socketAddress);
		// This runs on the Timer thread, so waiting here does not block the main thread.
		future.awaitUninterruptibly();
		
		// A disconnect from the main thread meanwhile has disposed this connector and cancelled
		// the timer, and then nothing more is done.
		synchronized (this) {
			if (connector != mConnector) {
				return;
			}
			// Retries 5 s later on the same timer until a session opens, with a new connector: the
			// failed one is disposed with its threads.
			if (!future.isConnected()) {
				connector.dispose();
				mConnectTask = new ConnectTask();
				mConnectTimer.schedule(mConnectTask, 5000);
			} else {
				mSession = future.getSession();
				login();
			}
		}
	}
	
	private synchronized void disconnect() {
		if (mConnectTimer != null) {
			mConnectTimer.cancel();
			mConnectTimer = null;
		}
		
		if (mConnectTask != null) {
			mConnectTask.cancel();
			mConnectTask = null;
		}
		
		// Sends QUIT and waits up to 1 s for the server to close the session before closing it
		// locally: this runs on the main thread too.
		if (mSession != null) {
			if (mSession.isConnected()) {
				mSession.write("QUIT");
				mSession.getCloseFuture().awaitUninterruptibly(1000);
			}
			mSession.close(true);
			mSession = null;
		}
		
		if (mConnector != null) {
			mConnector.dispose();
			mConnector = null;
		}
	}
	
	public void login() {
		if (mSession != null) {
			mSession.write("LOGIN " + mName);
		}
	}
	
	private class ConnectTask extends TimerTask {
		@Override
		public void run() {
			connect();
		}
	}

	/**
	 * Called from sessionOpened, before connect() has stored mSession; connect() sends LOGIN
	 * once it has, on every reconnect.
	 */
	@Override
	public void connected() {
	}

	@Override
	public void disconnected() {
	}

	@Override
	public void error(String message) {
	}

	@Override
	public void loggedIn() {
	}

	@Override
	public void loggedOut() {
	}

	@Override
	public void messageReceived(String message) {
		// The current millisecond clock is appended straight after the text, with no separator.
		PushNatification.showNatification(this, message + System.currentTimeMillis());
	}
}
