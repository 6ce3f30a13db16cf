/*
 * Wraps Android's ConnectivityManager and WifiManager to report whether the device is online and
 * whether its Wi-Fi network is the one named in Config, and to build, add and switch Wi-Fi
 * configurations. One shared instance is built by newInstance and read back by getInstance. After
 * registerConnectionReciver, each connectivity broadcast refreshes the connected and inner flags
 * and, when online with no mall info in Config, asks MallInfoUtility for it. A background scan
 * thread checks every ten seconds whether the device is off the Config network. If a saved
 * configuration for that network exists, it posts the connection dialog to the registered handler,
 * and the dialog's accept button adds a configuration built from Config's SSID, password and
 * authentication type.
 */
package net.bribetra.smartmallmobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;

import java.util.List;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.entity.utility.MallInfoUtility;
import net.bribetra.smartmallmobile.notification.ClientSocketHandler;
import net.bribetra.smartmallmobile.ui.dialog.MyConnectionDialog;

public class ConnectionUtil{
	public static final String TAG = "ConnectionUtil";
	
	/**
	 * Network kinds returned by getConnectedType; UNKNOW means there is no available active
	 * network, or its type is neither mobile nor Wi-Fi.
	 */
	public static final int UNKNOW = 0;
	public static final int WIFI = 1;
	public static final int CMWAP = 2;
	public static final int CMNET = 3;
	
	/**
	 * Security kinds accepted as the Type argument of CreateWifiInfo; any other value leaves the
	 * configuration with only its quoted SSID set.
	 */
	public static final int WIFICIPHER_NOPASS = 1;
	public static final int WIFICIPHER_WEP = 2;
	public static final int WIFICIPHER_WPA = 3;
	
	/**
	 * Shared instance; stays null until newInstance runs, and each later newInstance call replaces
	 * it.
	 */
	private static ConnectionUtil mConnectionUtil = null;
	private Context mContext;
	/**
	 * True from startScanThread until the scan thread's loop ends.
	 */
	private boolean mScanning = false;
	/**
	 * Set to true when the dialog's second button is pressed.
	 */
	private boolean mDenyConnect = false;
	/**
	 * Last result of isConnectivity, refreshed by the constructor and by each connectivity
	 * broadcast.
	 */
	private boolean mIsConnected = false;
	/**
	 * True only while the Wi-Fi SSID matches Config's SSID; written only by isConnectivity.
	 */
	private boolean mIsInnerConn = false;
	/**
	 * Handler given to registerConnectionReciver; the scan thread posts the dialog through it so
	 * the dialog runs on that handler's thread.
	 */
	private Handler mHandler;
	private ScanNetworkThread mScanThread = null;
	/**
	 * Created by the first showConnectionDialog call and reused afterwards.
	 */
	private MyConnectionDialog mConnectionDialog= null;
	
	private ConnectivityManager mConnectivityManager;
	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;
	
	/**
	 * Filled by getWifiConfiguration or scanWifi, and must be filled before
	 * connectWifiConfiguration indexes into it.
	 */
	private List<WifiConfiguration> mConfigLists;
	/**
	 * Filled only by scanWifi, which must run before lookUpWifiScan reads it.
	 */
	private List<ScanResult> mScanLists;
	private MyBroadcastReciver mReciver; 
	
	/**
	 * Returns null until newInstance has been called.
	 */
	public static ConnectionUtil getInstance(){
		return mConnectionUtil;
	}
	
	public static void newInstance(Context context){
		mConnectionUtil = new ConnectionUtil(context);
	}
	
	/**
	 * Sets up ClientSocketHandler with the same context, fetches the two system services, then
	 * records whether the device is online.
	 */
	public ConnectionUtil(Context context){
		mContext = context;
		//init for Wifi connection
		ClientSocketHandler.newInstance(context);
		mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mIsConnected = isConnectivity();
	}
	
	/**
	 * The scan thread posts through the handler stored here; pair this call with
	 * unregisterConnectionReciver on the same context.
	 */
	public void registerConnectionReciver(Handler handler){
		mHandler = handler;
		mReciver = new MyBroadcastReciver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mReciver, filter);
	}
	
	/**
	 * Skips unregistering when no receiver is registered, and in every case also stops the scan
	 * thread and hides the dialog.
	 */
	public void unregisterConnectionReciver(){
		if(mReciver!=null){
			mContext.unregisterReceiver(mReciver);
			mReciver = null;
		}
		stopScanThread();
		hideConnectionDialog();
	}
	
	public boolean isConnected(){
		return mIsConnected;
	}
	
	public boolean isInnerConnected(){
		return mIsInnerConn;
	}
	
	/**
	 * 是否有网络连接
	 */
	public boolean isConnectivity(){
		// Returns true for any available active network, Wi-Fi or not; the inner-network flag is
		// refreshed as a side effect.
		boolean ret = false;
		// Reset first so a lost or changed connection clears the flag. It is set again only when
		// the Wi-Fi SSID equals Config's SSID, bare or in the double quotes that Android 4.2 and
		// later put around it.
		mIsInnerConn = false;
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		if((info != null) && info.isAvailable()){
			ret = true;
			if(isWifiConnected()){
				WifiInfo wifiInfo = getWifiConnectionInfo();
				if(wifiInfo != null){
					String ssid = wifiInfo.getSSID();
					if(ssid != null){
						if(ssid.equals(Config.getInstance().getSSID())
								|| ssid.equals("\"" + Config.getInstance().getSSID() + "\"")){
							mIsInnerConn = true;
						}
					}
				}	
			}
		}
		return ret;
	}
	
	public int getConnectedType(){
		int ret = UNKNOW;
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if((info != null) && info.isAvailable()) 
        {
        	int nType = info.getType();
            if(nType == ConnectivityManager.TYPE_MOBILE){
            	// Any mobile extra info other than "cmnet", compared case-insensitively, counts as
            	// CMWAP, and so does none.
            	String extraInfo = info.getExtraInfo();
            	if(extraInfo != null && extraInfo.toLowerCase().equals("cmnet"))
            		ret = CMNET;
            	else
            		ret = CMWAP;
            }
            else if(nType == ConnectivityManager.TYPE_WIFI){
            	ret = WIFI;
            }
        }
        return ret;
	}
	
	/**
	 * Reports whether the mobile network is available, which does not mean a connection exists or
	 * that it is the active network.
	 */
	public boolean isMobileConnected(){
		boolean ret = false;
		NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null)
		{
			ret = info.isAvailable();
		}
		return ret;
	}
	
	/**
	 * Same check as isMobileConnected but for the Wi-Fi network.
	 */
	public boolean isWifiConnected(){
		boolean ret = false;
		NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null)
		{
			ret = info.isAvailable();
		}
		return ret;
	}
	
	/**
	 * Requests Wi-Fi only when it is off; the system changes the state asynchronously, so
	 * checkWifiState may not read ENABLED right away.
	 */
	public void openWifi(){
		if(!mWifiManager.isWifiEnabled()){
			mWifiManager.setWifiEnabled(true);
		}
	}
	
	public void closeWifi(){
		if(mWifiManager.isWifiEnabled()){
			mWifiManager.setWifiEnabled(false);
		}
	}
	
	public int checkWifiState(){
		return mWifiManager.getWifiState();
	}
	
    /**
     * Must run before acquireWifiLock and releaseWifiLock, which do nothing while no lock exists;
     * each call replaces the previous lock object.
     */
    public void createWifiLock(){
    	mWifiLock = mWifiManager.createWifiLock("ConnectionUtil");
    }
    
    public void acquireWifiLock(){
        if(mWifiLock!=null)
        	mWifiLock.acquire();
    }
    
    /**
     * Checks isHeld first, so a lock that is not held is left alone.
     */
    public void releaseWifiLock(){
        if(mWifiLock!=null)
        	if(mWifiLock.isHeld())
        		mWifiLock.release();
    }
    
    public WifiInfo getWifiConnectionInfo(){
        return mWifiManager.getConnectionInfo();
    }
    
    public List<WifiConfiguration> getWifiConfiguration(){
    	mConfigLists = mWifiManager.getConfiguredNetworks();
        return mConfigLists;
    }
    
    /**
     * Index refers to mConfigLists as last filled; an index at or past its size is ignored,
     * otherwise that network is enabled with all others disabled.
     */
    public void connectWifiConfiguration(int index){
         if(index>=mConfigLists.size())
        	 return;
         else{
        	 mWifiManager.enableNetwork(mConfigLists.get(index).networkId, true);
         }
    }
    
    /**
     * Reads the results right after requesting a scan, so the list holds whatever results the
     * system already has, not necessarily those of this scan.
     */
    public void scanWifi(){
         mWifiManager.startScan();
         mScanLists = mWifiManager.getScanResults();
     	 mConfigLists = mWifiManager.getConfiguredNetworks();
    }
    
    public List<ScanResult> getWifiList(){
         return mScanLists;
    }
    
    /**
     * Each entry becomes "Index_<n>:" with n counted from 1, followed by the ScanResult's text and
     * the separator string.
     */
    public StringBuilder lookUpWifiScan(){
    	StringBuilder ret = new StringBuilder();
         for(int i=0;i<mScanLists.size();i++){
        	 ret.append("Index_"+new Integer(i+1).toString()+":");
        	 ret.append((mScanLists.get(i)).toString());
        	 ret.append("/n");
         }
         return ret;
    }
    
    /**
     * Returns the literal "NULL" when no connection info is available.
     */
    public String getMacAddress(){
    	String ret = "NULL";
        WifiInfo wifiInfo = getWifiConnectionInfo();
        if(wifiInfo!=null)
        	ret = wifiInfo.getMacAddress();
        return ret;
    }
    
    public String getBSSID(){
    	String ret = "NULL";
        WifiInfo wifiInfo = getWifiConnectionInfo();
        if(wifiInfo!=null)
        	ret = wifiInfo.getBSSID();
        return ret;
    }
    
    /**
     * Returns the address as the int WifiInfo reports, or 0 when there is no info.
     */
    public int getIPAddress(){
    	int ret = 0;
        WifiInfo wifiInfo = getWifiConnectionInfo();
        if(wifiInfo != null)
        	ret = wifiInfo.getIpAddress();
        return ret;
    }
    
    public int getNetworkId(){
    	int ret = 0;
        WifiInfo wifiInfo = getWifiConnectionInfo();
        if(wifiInfo != null)
        	ret = wifiInfo.getNetworkId();
        return ret;
    }
    
    /**
     * Adds the configuration, saves the configured networks, then enables the new network with all
     * others disabled so the device switches to it.
     */
    public void addWifiNetwork(WifiConfiguration wcg){
        int wcgID = mWifiManager.addNetwork(wcg);
        mWifiManager.saveConfiguration();
        mWifiManager.enableNetwork(wcgID, true);
    }

    /**
     * Disables the given saved network, then drops the current connection.
     */
    public void disconnectWifi(int netId){
        mWifiManager.disableNetwork(netId);
        mWifiManager.disconnect();
    }
    
    /**
     * Wraps the SSID in double quotes, as WifiConfiguration expects for a plain name, and removes
     * the first saved network with that quoted SSID so adding the result does not duplicate it.
     * For example, SSID Mall with WIFICIPHER_WPA gives "Mall" in quotes and the password quoted as
     * a WPA passphrase.
     */
    public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type)
    {
        WifiConfiguration config = new WifiConfiguration();  
        config.allowedAuthAlgorithms.clear();  
        config.allowedGroupCiphers.clear();  
        config.allowedKeyManagement.clear();  
        config.allowedPairwiseCiphers.clear();  
        config.allowedProtocols.clear();  
        config.SSID = "\"" + SSID + "\"";  
        
        WifiConfiguration existingConfig = this.getExistingConfig(SSID);
        if(existingConfig != null) 
        {  
            mWifiManager.removeNetwork(existingConfig.networkId);  
        }
        
        if(Type == WIFICIPHER_NOPASS)   
        {  
        	// Open network: an empty WEP key slot and no key management.
        	config.wepKeys[0] = "";  
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);  
            config.wepTxKeyIndex = 0;  
        }
        else if(Type == WIFICIPHER_WEP)
        { 
        	// WEP: the quoted key goes in slot 0, both open and shared authentication are allowed,
        	// and only this kind sets priority 48.
        	config.hiddenSSID = false; 
        	config.status = WifiConfiguration.Status.CURRENT; 
        	config.priority = 48; 
            config.wepKeys[0] = "\"" + Password + "\"";  
            config.wepTxKeyIndex = 0;  
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);  
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);  
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); 
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP); 
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); 
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104); 
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); 
        }
        
        // A separate if rather than part of the chain above, but Type can match only one of the
        // three kinds; hiddenSSID true makes the system probe for the network by name.
        if(Type == WIFICIPHER_WPA)  
        {  
            config.preSharedKey = "\"" + Password + "\"";  
            config.hiddenSSID = true;   
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN); 
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);   
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);  
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);   
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); 
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);  
            config.status = WifiConfiguration.Status.ENABLED;   
        }  
        return config;
    }
    
    /**
     * Refreshes mConfigLists through getWifiConfiguration and returns the first saved
     * configuration whose SSID equals the quoted name, or null if none does.
     */
    public WifiConfiguration getExistingConfig(String SSID) 
    {
        List<WifiConfiguration> existingConfigs = this.getWifiConfiguration();
        String str = "\"" + SSID + "\"";
        for (WifiConfiguration existingConfig : existingConfigs) 
        {
            if (existingConfig.SSID.equals(str)) 
            {
            	return existingConfig;  
            }
        }  
        return null;
    }
    
    /**
     * Stops the previous scan thread, if any, before starting a new one and marking scanning as
     * active.
     */
    private void startScanThread(){
    	stopScanThread();
    	mScanThread = new ScanNetworkThread();
    	mScanThread.start();
    	mScanning = true;
    }
    
    /**
     * Only sets the thread's stop flag; the thread leaves its loop at its next check, which can be
     * up to ten seconds later while it sleeps.
     */
    private void stopScanThread(){
    	if(mScanThread != null){
    		mScanThread.interrupt();
    		mScanThread = null;
    	}
    }
    
	/**
	 * The first listener builds and adds a configuration from Config's SSID, password and
	 * authentication type; the second records the refusal and stops the scan thread. Both hide the
	 * dialog.
	 */
	public void showConnectionDialog(){
		if(mConnectionDialog == null){
			mConnectionDialog = new MyConnectionDialog(mContext);
			mConnectionDialog.initDialog(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					WifiConfiguration wcg = CreateWifiInfo(Config.getInstance().getSSID(), Config.getInstance().getSSIDPassword(), Config.getInstance().getAuthentication());
					addWifiNetwork(wcg);
					hideConnectionDialog();
				}
			}, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDenyConnect = true;
					stopScanThread();
					hideConnectionDialog();
				}
			});
		}
		mConnectionDialog.showDialog();
	}
	
	/**
	 * Hides the dialog without discarding it, so a later showConnectionDialog reuses it.
	 */
	private void hideConnectionDialog(){
		if(mConnectionDialog != null){
			mConnectionDialog.hideDialog();
		}
	}
    
	/**
	 * Loops while it has not been stopped and Wi-Fi is enabled, so turning Wi-Fi off also ends it.
	 */
	private class ScanNetworkThread extends Thread{
		private boolean mInterrupt = false;
		
		public void run(){
			while(!mInterrupt && checkWifiState()==WifiManager.WIFI_STATE_ENABLED){
				// Starts as true and is cleared when there is no connection info, or the SSID is
				// blank or differs from Config's SSID, bare or quoted.
				boolean connectedToInner = true;
				WifiInfo wifiInfo = getWifiConnectionInfo();
				if(wifiInfo == null){
					connectedToInner = false;
				}
				else{
					String ssid = wifiInfo.getSSID();
					if(StringUtils.isBlank(ssid) || (!ssid.equals(Config.getInstance().getSSID())
							&& !ssid.equals("\"" + Config.getInstance().getSSID() + "\""))){
						connectedToInner = false;
					}
				}
				// Already on the Config network: the thread ends without scanning.
				if(connectedToInner) break;

				scanWifi();
				// The dialog is offered only when a saved configuration for Config's SSID exists,
				// and is posted again on each pass while the device stays off that network.
				WifiConfiguration wifiConfig = getExistingConfig(Config.getInstance().getSSID());
				if(wifiConfig != null){
					// Posted so the dialog is built and shown on the handler's thread rather than
					// on this background thread.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							showConnectionDialog();
						}
					});
				}
				
				try{
					// Ten-second pause between checks; any exception from sleep is ignored and the
					// loop goes on.
					Thread.sleep(10000);
				} 
				catch(Exception e){}
			}
			mScanning = false;
		}
		
		/**
		 * Overrides Thread.interrupt to set only this flag, so a sleeping thread is not woken.
		 */
		public void interrupt(){
			mInterrupt = true;
		}
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On each connectivity change, refreshes both flags and, once online, fetches mall
			// information if Config has none yet.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				mIsConnected = isConnectivity();
				if(mIsConnected && Config.getInstance().getMallInfo()==null){
					MallInfoUtility mallInfoUtility = new MallInfoUtility();
					mallInfoUtility.getMallInformation(null);
				}
			}
		}
    }
	
}
