/*
 * A started service keeps a plain TCP connection on a Timer thread. A connect intent tears down
 * any old state and runs ConnectTask. That task connects, then blocks reading lines. After "quit"
 * it sends "test data" every 10 s; if the socket closed or never connected it retries in 3 s.
 * disconnect shares the instance lock with the scheduling checks, so after it runs, a stale
 * attempt schedules nothing.
 */
package net.bribetra.smartmallmobile.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import net.bribetra.smartmallmobile.utils.StringUtils;

public class ClientSocketService extends Service {
	public static final String TAG = "ClientSocketService";
	public static final String ACTION_CONNECT = "connect";
	public static final String ACTION_DISCONNECT = "disconnect";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_HOST = "host";
	public static final String PARAM_PORT = "port";
	private static final int TIMEOUT = 30000;
	
	private Socket mSocket;
	private DataInputStream mIns;
	private DataOutputStream mOuts;
	private Timer mTimer;
	private String mHost;
	private int mPort;
	private ConnectTask mConnectTask;
	private NotifTask mNotifTask;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Makes Java name lookups prefer IPv4 addresses for the sockets opened here.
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
		// A sticky restart delivers a null intent, and then nothing is done.
		if (intent != null) {
			String action = intent.getAction();
			if (!StringUtils.isBlank(action)) {
				if (action.equals(ACTION_CONNECT)) {
					disconnect();
					
					mHost = intent.getStringExtra(PARAM_HOST);
					// A missing port defaults to 0, which connect treats as nothing to do.
					mPort = intent.getIntExtra(PARAM_PORT, 0);
					
					mTimer = new Timer();
					mConnectTask = new ConnectTask();
					mTimer.schedule(mConnectTask, 0);
				} else if (action.equals(ACTION_DISCONNECT)) {
					disconnect();
				}
			}
		}
		return result;
	}
	
	private void connect() {
		// With an empty host or a port that is not positive, nothing is attempted and no retry is
		// scheduled.
		if (!mHost.equals("") && (mPort > 0)) {
			// This attempt's socket. A disconnect from the main thread meanwhile closes it and
			// clears mSocket; this thread then schedules nothing more.
			Socket socket = new Socket();
			mSocket = socket;
			try {
				InetSocketAddress isa = new InetSocketAddress(mHost, mPort);
				socket.connect(isa, TIMEOUT);
				socket.setTcpNoDelay(true);
				
				mIns = new DataInputStream(socket.getInputStream());
				mOuts = new DataOutputStream(socket.getOutputStream());
				
				// receive blocks this timer thread until "quit" arrives, the socket closes or a
				// read fails; in the last two cases it closes the socket. Nothing else on the
				// timer runs meanwhile.
				receive();
				synchronized (this) {
					// Reached with the socket still open only after "quit", because receive closes
					// it on end of stream, so only then does the 10 s notification loop start.
					if (socket == mSocket && !socket.isClosed()) {
						mNotifTask = new NotifTask();
						mTimer.schedule(mNotifTask, 0);
					}
				}
			} catch (UnknownHostException e) {
				Log.e(TAG, "UnknownHostException");
			} catch (IOException e) {
				Log.e(TAG, "IOException");
			}
			
			synchronized (this) {
				// socket == mSocket means no disconnect has run since this attempt began, so
				// mTimer is still live. A failed connect leaves the socket unconnected, and a
				// closed stream leaves it closed, and both lead to a retry.
				if (socket == mSocket && (socket.isClosed() || (!socket.isConnected()))) {
					mConnectTask = new ConnectTask();
					mTimer.schedule(mConnectTask, 3000);
				}
			}
		}
	}
	
	private synchronized void disconnect() {
		if (mTimer != null) {
			// Timer.cancel discards scheduled tasks but does not stop one already running. The
			// socket close below is what ends a blocking connect or read.
			mTimer.cancel();
			mTimer = null;
		}
		
		if (mConnectTask != null) {
			mConnectTask.cancel();
			mConnectTask = null;
		}
		
		if (mNotifTask != null) {
			mNotifTask.cancel();
			mNotifTask = null;
		}
		
		// A socket still connecting is closed too, which ends the attempt.
		if (mSocket != null) {
			if (!mSocket.isClosed()) {
				try {
					mSocket.close();
				} catch (IOException e) {
					Log.e(TAG, "Socket close failed");
				}
			}
			mSocket = null;
		}
	}
	
	private void notification() {
		StringBuffer sb = new StringBuffer();
		sb.append("test data");
		write(sb);
		// Reschedules only while a timer exists, so the loop stops after disconnect.
		synchronized (this) {
			if (mTimer != null) {
				mNotifTask = new NotifTask();
				mTimer.schedule(mNotifTask, 10000);
			}
		}
	}
	
	private void write(StringBuffer sb) {
		if (mOuts != null) {
			try {
				// Each message ends with a blank line. getBytes uses the platform default charset.
				sb.append("\r\n\r\n");
				mOuts.write(sb.toString().getBytes());
				mOuts.flush();
			} catch (IOException e) {
				Log.e(TAG, "write data failed");
			}
		}
	}
	
	/**
	 * Closes the socket, through its stream, when the server closes the connection (the read gives
	 * null) or a read fails, so that connect retries.
	 */
	private void receive() throws IOException {
		if (mIns != null) {
			try {
				String line = mIns.readLine();
				// Lines other than "quit" are read and ignored.
				while ((line != null) && (!mSocket.isClosed()) && (!line.equals("quit"))) {
					line = mIns.readLine();
				}
				if (line == null) {
					mIns.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "read data failed");
				mIns.close();
			}
		}
	}
	
	private class ConnectTask extends TimerTask {
		@Override
		public void run() {
			connect();
		}
	}
	
	private class NotifTask extends TimerTask {
		@Override
		public void run() {
			notification();
		}
	}
}
