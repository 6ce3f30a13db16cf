/*
 * Stand-in for the mall's push server, which can't be had. It listens on 127.0.0.1 (PORT is the
 * notifPort of res/xml/config.xml) and speaks the text-line protocol of the app's push clients:
 * - PushService (MINA, UTF-8 lines): "LOGIN <name>" is answered "LOGIN OK", "QUIT" is answered
 *   "QUIT OK" and the connection is closed; push(text) sends "DATA OK <text>" to every client that
 *   is logged in.
 * - ClientSocketService (plain socket): it sends nothing until it has read lines up to "quit",
 *   then "test data" and a blank line every 10 s. A client that says nothing for a second is told
 *   "quit".
 * Every line received (blank lines aside) is kept, in order, for getReceived().
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PushServer {
	public static final int PORT = 18090;

	/** A client silent this long after connecting is the plain-socket client. */
	private static final int SILENCE_MS = 1000;

	private final ServerSocket mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final List<Client> mClients = new CopyOnWriteArrayList<Client>();
	private final List<String> mReceived = new CopyOnWriteArrayList<String>();

	private PushServer(ServerSocket server) {
		mServer = server;
	}

	/**
	 * Binds 127.0.0.1:port (0 = any free port, see getPort) and starts accepting clients.
	 */
	public static PushServer start(int port) throws IOException {
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.1", port));
		final PushServer server = new PushServer(socket);
		server.mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				server.accept();
			}
		});
		return server;
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Client client : mClients) {
			client.close();
		}
		mExecutor.shutdownNow();
		// the port is free once the accepting thread has left the closed socket
		try {
			mExecutor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** Every non-blank line received from any client, in order. */
	public List<String> getReceived() {
		return Collections.unmodifiableList(mReceived);
	}

	/** The names of the clients logged in now. */
	public List<String> getLoggedIn() {
		List<String> names = new ArrayList<String>();
		for (Client client : mClients) {
			if (client.mName != null) {
				names.add(client.mName);
			}
		}
		return names;
	}

	/**
	 * Sends "DATA OK <text>" to every logged-in client; returns how many it was sent to.
	 */
	public int push(String text) {
		int sent = 0;
		for (Client client : mClients) {
			if (client.mName != null && client.send("DATA OK " + text)) {
				sent++;
			}
		}
		return sent;
	}

	private void accept() {
		while (!mServer.isClosed()) {
			try {
				final Client client = new Client(mServer.accept());
				mClients.add(client);
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						client.serve();
					}
				});
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private class Client {
		private final Socket mSocket;
		private volatile String mName;

		Client(Socket socket) {
			mSocket = socket;
		}

		void serve() {
			try {
				InputStream in = new BufferedInputStream(mSocket.getInputStream());
				mSocket.setSoTimeout(SILENCE_MS);
				try {
					in.mark(1);
					in.read();
					in.reset();
				} catch (SocketTimeoutException e) {
					send("quit");
				}
				mSocket.setSoTimeout(0);
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) >= 0) {
					if (b != '\n') {
						line.write(b);
						continue;
					}
					String text = new String(line.toByteArray(), "UTF-8").replace("\r", "");
					line.reset();
					if (!text.isEmpty() && !answer(text)) {
						break;
					}
				}
			} catch (IOException e) {
				// the client went away
			}
			close();
		}

		/** Answers one line; false when the connection is to end. */
		private boolean answer(String text) {
			mReceived.add(text);
			if (text.startsWith("LOGIN ")) {
				mName = text.substring("LOGIN ".length());
				send("LOGIN OK");
			} else if (text.equals("QUIT")) {
				mName = null;
				send("QUIT OK");
				return false;
			}
			return true;
		}

		synchronized boolean send(String text) {
			try {
				OutputStream out = mSocket.getOutputStream();
				out.write((text + "\n").getBytes("UTF-8"));
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		void close() {
			mClients.remove(this);
			try {
				mSocket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}
}
