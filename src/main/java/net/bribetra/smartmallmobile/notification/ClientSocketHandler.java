/*
 * A process-wide holder starts and stops ClientSocketService by sending it intents that carry the
 * notification host and port. newInstance must run before getInstance, which otherwise returns
 * null.
 */
package net.bribetra.smartmallmobile.notification;

import android.content.Context;
import android.content.Intent;

import net.bribetra.smartmallmobile.config.Config;

public class ClientSocketHandler {
	public static final String TAG = "ClientSocketHandler";
	private static ClientSocketHandler mSocketHandler = null;
	
	private Context mContext;
	private String mHost;
	private int mPort;
	
	public static void newInstance(Context context) {
		mSocketHandler = new ClientSocketHandler(context);
	}
	
	public static ClientSocketHandler getInstance() {
		return mSocketHandler;
	}
	
	/**
	 * Host and port are read from Config once, here. Later Config changes take effect only through
	 * a new instance.
	 */
	public ClientSocketHandler(Context context) {
		mContext = context;
		mHost = Config.getInstance().getNotifHost();
		mPort = Config.getInstance().getNotifPort();
	}
	
	public void connect() {
		Intent i = new Intent(mContext, ClientSocketService.class);
		i.setAction(ClientSocketService.ACTION_CONNECT);
		i.putExtra(ClientSocketService.PARAM_HOST, mHost);
		i.putExtra(ClientSocketService.PARAM_PORT, mPort);
		mContext.startService(i);
	}
	
	public void disconnect() {
		Intent i = new Intent(mContext, ClientSocketService.class);
		i.setAction(ClientSocketService.ACTION_DISCONNECT);
		mContext.startService(i);
	}
}
