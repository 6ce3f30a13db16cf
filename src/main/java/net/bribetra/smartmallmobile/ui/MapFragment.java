/*
 * Hosts a Unity 3D map view inside the app and acts as the bridge between it and the rest of the
 * app. Requests from the Unity side arrive as permission-restricted broadcasts. MyBroadcastReciver
 * hands them to the unity* methods, which either answer at once or start a network request whose
 * result returns through mHandler as a SHOW_* message. The write*ToUnity methods then pass that
 * result to the "UnityAPI" object through UnitySendMessage. At the same time, Bluetooth beacon
 * ranging turns the minors of the four leading beacons into a grid id through GridData and pushes
 * it to Unity. Commands passed in the fragment arguments wait on small polling threads until
 * Unity's notifications set the mInitCompleted or mStartNavigate flags.
 */
package net.bribetra.smartmallmobile.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.utils.L;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.data.json.JsonGenerator;
import net.bribetra.smartmallmobile.entity.Location;
import net.bribetra.smartmallmobile.entity.MapFloorInfo;
import net.bribetra.smartmallmobile.entity.MapFloorShop;
import net.bribetra.smartmallmobile.entity.MapLocation;
import net.bribetra.smartmallmobile.entity.MapNavigation;
import net.bribetra.smartmallmobile.entity.MapShopDirection;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopInfo;
import net.bribetra.smartmallmobile.grid.GridData;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.async.ImageAsyncTask;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.adapter.LeDeviceListAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

/**
 * The Unity player follows this fragment's resume, pause and configuration events, and beacon
 * ranging follows onStart and onStop.
 */
public class MapFragment extends FragmentBase{
    public static final String TAG = "MapFragment";
    /**
     * The `what` codes understood by mHandler; each selects the write*ToUnity call for the
     * message's obj. A Message whose `what` is left at 0 falls into the default branch and is
     * ignored.
     */
    private static final int SHOW_MY_PLACE = 1;
    private static final int SHOW_NAVIGATION = 2;
    private static final int SHOW_MAP_FLOOR = 3;
    private static final int SHOW_SHOP_INFO = 4;
    private static final int SHOW_SHOP_DIRECTION = 5;
    private static final int REFRESH_SHOP_LOGO = 6;
    /**
     * Request types passed as the "type" extra of GET_MY_PLACE. Only MY_PLACE_TYPE_NAVIGATE
     * together with a non-null navigation changes which message is built.
     */
    public static final int MY_PLACE_TYPE_LOCATE = 1;
    public static final int MY_PLACE_TYPE_NAVIGATE = 2;
    /**
     * Values of the "command" argument compared in setCommand: "1" shows a place and "2" starts
     * navigation; any other value does nothing.
     */
    public static final String CMD_SHOW_PLACE = "1";
    public static final String CMD_DO_NAVIGATE = "2";
    /**
     * Only the app holds this signature permission, so only its own broadcasts (UnityInterface)
     * reach the map's receiver.
     */
    public static final String MAP_PERMISSION = "net.bribetra.smartmallmobilehospital.permission.MAP_COMMAND";

    private BeaconManager beaconManager;
    private LeDeviceListAdapter adapter;
    private GridData grids;
    public static final String DATA_FILE="datafile.txt";
	/**
	 * Set only by unityInitCompleted once Unity reports it is ready. It is volatile because
	 * ShowPlaceThread and ShowFloorThread read it from their own threads while polling.
	 */
	private volatile boolean mInitCompleted = false;
    /**
     * Becomes true the first time a shop logo refresh is sent to Unity, and is never reset here.
     * DoNavigationThread waits for it from its own thread.
     */
    private volatile boolean mStartNavigate = false;
    /**
     * Guards unregisterReceiver in onDestroy. Unregistering a receiver that was never registered
     * (for example when initView threw first) raises an exception.
     */
    private boolean mIsRegister = false;
    private ImageAsyncTask mImageAsyncTask = null;
    private ShowPlaceThread mShowPlaceThread = null;
    private DoNavigationThread mDoNavigationThread = null;
    private ShowFloorThread mShowFloorThread = null;
    private GetMyPlaceThread mGetMyPlaceThread = null;
    private GetMyPlaceRunnable mGetMyPlaceRun = null;
    private MyTipsDialog mTipsDlg = null;
    private TitleFragment.TitleController mTitleController = null;
    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private UnityPlayer mUnityPlayer;
    private MyBroadcastReciver mReceiver;
    /**
     * The floor last sent by GetMyPlaceMove. Starting at 0 means the first parsed floor of 1 or
     * more is always written.
     */
    private int mLastFloor = 0;
    private int mEstimoteId = 0;
    private TextView title;
    private File file ;
    /**
     * It is static, so every MapFragment instance shares the same recent-grid history.
     */
    private static Queue<Integer> gridQueue = new LinkedList<Integer>();//维护最近的grid id队列
    /**
     * -99 is a non-positive sentinel: until ranging has stored a real grid id, getBestGridId falls
     * back to the newest queued id instead of this value.
     */
    private static int lastGrid = -99;
    // Unscoped Beacons Region (no filters for this app)
    private static final Region ALL_ESTIMOTE_BEACONS_REGION = new Region("rid", null, null, null);
    private static final String MYTAG = "MYLOG";
    private static final String ESTIMOTE_BEACON_PROXIMITY_UUID = "74278BDA-B644-4520-8F0C-720EAF059935";
    private static final String ESTIMOTE_IOS_PROXIMITY_UUID = "8492E75F-4FD6-469D-B132-043FE94921D8";
    public static final String EXTRAS_TARGET_ACTIVITY = "extrasTargetActivity";
    public static final String EXTRAS_BEACON = "extrasBeacon";
    /**
     * Request code for the system Bluetooth-enable prompt; onActivityResult matches on it.
     */
    private static final int REQUEST_ENABLE_BT = 1234;
    /**
     * MAXSIZE caps gridQueue at five entries, and THRESHOLD is how many times one id must appear
     * in it to win in getBestGridId.
     */
    public static final int MAXSIZE = 5;
    public static final int THRESHOLD = 3;
    /**
     * Created with the no-arg constructor, so it is bound to the Looper of the thread that builds
     * the fragment. Posting to it moves network and worker-thread results onto that thread before
     * the Unity writes.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MY_PLACE:
                    MapLocation my = (MapLocation) msg.obj;
                    if (my != null) {
						writeMyPlaceToUnity(my, 1000);
                    }
                    break;
                case SHOW_NAVIGATION:
                    MapNavigation nav = (MapNavigation) msg.obj;
                    writeNavigateInfoToUnity(nav);
                    break;
                // A non-null list is wrapped in MapFloorInfo and sent as JSON, then shop logos are
                // refreshed. A null obj, from a parse error or a failed request, makes Unity
                // receive an empty string.
                case SHOW_MAP_FLOOR:
                    List<MapFloorShop> list = (List<MapFloorShop>) msg.obj;
                    if (list != null) {
                        MapFloorInfo info = new MapFloorInfo();
                        info.shops = list;
                        writeMapFloorToUnity(info);
                        
                        getShopU3dLogo(list);
                    }
                    else {
                        writeMapFloorToUnity(null);
                    }
                    break;
                case SHOW_SHOP_INFO:
                    ShopInfo shopInfo = (ShopInfo) msg.obj;
                    if (shopInfo != null) {
                        writeShopInfoToUnity(shopInfo);
                    }
                    else {
                        writeShopInfoToUnity(null);
                    }
                    break;
                // Runs for both the connected and the offline replies of unityGetShopDirection, so
                // the progress dialog from NOTIFY_IN_PROGRESS is always dismissed here.
                case SHOW_SHOP_DIRECTION:
                    MapShopDirection direction = (MapShopDirection) msg.obj;
                    writeShopDirectionToUnity(direction);
                    cancelProgressDialog();
                    break;
                // The logo download may not have produced a file, so Unity is told only when the
                // local picture exists.
                case REFRESH_SHOP_LOGO:
                    MapFloorShop mapShop = (MapFloorShop) msg.obj;
                    if (FileUtil.isFileExists(mapShop.u3dLogo.pictureLocal)) {
                        writeRefreshLogoToUnity(mapShop);
                    }
                    break;
                default:
                    break;
            }
        }
        
    };

    /**
     * Bounded FIFO: once five ids are held, the oldest is removed before the new one is added. For
     * example, [1,2,3,4,5] plus 6 gives [2,3,4,5,6].
     */
    public static void addQueue(Integer id) {
		if (gridQueue.size() >= MAXSIZE) {
			gridQueue.remove();
		}
		gridQueue.add(id);
	}

	/**
	 * Scans from the newest entry backwards and returns the first id that appears THRESHOLD times.
	 * For example, with [4,7,7,9,7], i=4 holds 7 and matches at j=4, 2 and 1, so 7 is returned.
	 * Needs at least one queued id unless lastGrid is positive.
	 */
	public static int getBestGridId() {
		Integer[] arr = gridQueue.toArray(new Integer[gridQueue.size()]);
		if (arr.length >= THRESHOLD) {
			// return the latest id that occurs THRESHOLD times
			for (int i = arr.length - 1; i >= 0; i--) {
				int times = 0;
				for (int j = arr.length - 1; j >= 0; j--) {
					if (arr[i].equals(arr[j])) {
						times++;
					}
					if (times == THRESHOLD) {
						return arr[i];
					}
				}
			}
		}
		// Reached when fewer than three ids are queued or none repeats three times. For example,
		// with [4,7,9] and lastGrid -99, 9 is returned.
		return lastGrid > 0 ? lastGrid : arr[arr.length - 1];
	}
    /**
     * Copies every entry of params into the argument Bundle as strings. With null params the
     * Bundle is empty, so setCommand(Bundle) later finds no command and does nothing.
     */
    public static MapFragment newInstance(Map<String, String> params) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        if (params != null) {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                args.putString(key, params.get(key));
            }
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before the view exists. It loads the grid table from the asset file and creates the
     * beacon adapter, the BeaconManager and the UnityPlayer that later lifecycle methods use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfName("map");
        grids=new GridData();
        try {
            // If the asset cannot be opened or read, the error is only logged, and grids is left
            // as constructed without the file's data.
            InputStream inputFile = getActivity().getAssets().open(DATA_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputFile));
            grids.init(reader);          
        } catch (IOException e) {
            Log.e(MYTAG, "Fail to initialize grids", e);
            e.printStackTrace();
        }
		adapter = new LeDeviceListAdapter(getActivity());
        beaconManager = new BeaconManager(getActivity());
        mUnityPlayer = new UnityPlayer(getActivity());
    }
    

    /**
     * mTitleController must already be set through setTitleController, because it is used before
     * anything else here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mTitleController.setTitleVisible(View.GONE);
        View view = null;
        if (!isDetach()) {
            view = inflater.inflate(R.layout.map_layout, container, false); 
            
            // initView is posted rather than called directly, so it runs after setCustomView below
            // and after this method returns; getCustomView then yields the inflated view.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    initView(getCustomView());
                }
                
            });
            setCustomView(view);
            
        }
        else {
            // On reattachment the cached view is reused. A View can have only one parent, so it is
            // removed from its old container before being returned.
            setDetach(false);
            view = getCustomView();
            if (view.getParent() != null) ((ViewGroup)(view.getParent())).removeView(view);
        }
        return view;
    }
    /**
     * Attaches the Unity player view to the map container, registers the broadcast receiver and
     * applies any command from the arguments. A failure in any of these steps is logged, and the
     * rest of the try block is skipped.
     */
    private void initView(View view) {
        try {
            LinearLayout map = (LinearLayout) view.findViewById(R.id.map_view);
			title = (TextView) view.findViewById(R.id.title);

            getActivity().getWindow().takeSurface(null);
        getActivity().getWindow().setFormat(android.graphics.PixelFormat.RGB_565);

        // Use RGB_565 color buffer
        boolean trueColor8888 = false;
        // The window format is set to RGB_565 first, so the player is initialised with
        // trueColor8888 false to match; "gles_mode" defaults to 1 when the player settings lack
        // it.
        mUnityPlayer.init(mUnityPlayer.getSettings().getInt("gles_mode", 1), trueColor8888);

            View playerView = mUnityPlayer.getView();
            playerView.requestFocus();
            map.addView(playerView);
    		mUnityPlayer.windowFocusChanged(true);
    		// Registered with MAP_PERMISSION so only senders holding it are delivered. With a null
    		// scheduler, onReceive runs on the main thread.
    		mReceiver = new MyBroadcastReciver();
    		IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("GET_SCREEN_INFO");
            intentFilter.addAction("GET_MY_PLACE");
            intentFilter.addAction("GET_MAP_FLOOR");
            intentFilter.addAction("GET_SHOP_INFO");
            intentFilter.addAction("GET_SHOP_DIRECTION");
            intentFilter.addAction("NOTIFY_IN_PROGRESS");
            intentFilter.addAction("NOTIFY_INIT_COMPLETED");
            intentFilter.addAction("QUERY_BACK_CONSUME");
            intentFilter.addAction("CANCEL_MY_PLACE");
            intentFilter.addAction("GET_PERSON_STATE");
            intentFilter.addAction("GET_SHOP_URL");
            getActivity().registerReceiver(mReceiver, intentFilter, MAP_PERMISSION, null);
            mIsRegister = true;
            
            // Commands are applied only after the Unity view and receiver are in place, because
            // showPlace may write to Unity at once if it is already initialised.
            Bundle args = getArguments();
            if (args != null) {
                setCommand(args);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Fail to initialize the map", e);
        }
        // This code sits outside the try block, so the beacon list is bound to the adapter even
        // when the Unity setup failed.
        ListView listView = (ListView) view.findViewById(R.id.device_list);
        listView.setAdapter(adapter);
        L.enableDebugLogging(true);
    }
    
    /**
     * Releases everything tied to the fragment's life: the receiver, the pending worker threads,
     * the delayed place request and the beacon service connection.
     */
    @Override
	public void onDestroy() {
    	super.onDestroy();
		Log.e(MYTAG, "Distoryed!!");
    	// Both checks are needed: the receiver is created and registered together inside
    	// initView's try block, which may not have run or may have failed.
    	if (mIsRegister && mReceiver != null) {
    	    getActivity().unregisterReceiver(mReceiver);
    	    mIsRegister = false;
    	}
    	cancelShowFloorThread();
        cancelShowPlaceThread();
        cancelDoNavigationThread();
        cancelGetMyPlaceRunnable();
        // Ranging itself was already stopped in onStop; this ends the service binding made in
        // connectToService.
        beaconManager.disconnect(); //断开与Beacons服务的连接
        
	}

    /**
     * Resumes the Unity player and installs the ranging listener, which feeds each scan result
     * into the beacon list and the grid lookup.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatisticsAgent.onResume(StatisticsEnum.Page.Map.getValue());
        mUnityPlayer.resume();
		// 扫描蓝牙 Beacon
        beaconManager.setRangingListener(new BeaconManager.RangingListener() {
			// Each scan result is handled through a new Handler created on the callback's thread
			// with a 10 ms delay, not inline.
			@Override
			public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
	            //处理器，用于推延显示
			    new Handler().postDelayed(new Runnable() {
					// The adapter is refilled first, because the grid lookup below reads the four
					// leading beacons in the adapter's order rather than in the order of the
					// received list.
					public void run() {
					    adapter.replaceWith(beacons);
					    Iterator it = beacons.iterator();
						int count = 0;
					    StringBuilder sb = new StringBuilder();
						// Logs at most the first six minors. For example, with eight beacons the
						// loop stops when count reaches 6.
						while(it.hasNext() && count++ < 6) {
						    Beacon s = (Beacon)it.next();
							sb.append(s.getMinor() + " ");
						}
						Log.i(MYTAG, "Found beancons:[" + beacons.size() + "] with top 6: " + sb.toString());
						int gridId = -1;
						// Needs at least four beacons. With three or fewer, gridId stays -1,
						// lastGrid keeps its previous value and Unity is not updated.
						if(beacons.size()>3) {
							int firstMinor = adapter.getItem(0).getMinor();//根据排列顺序返回数据
							int secondMinor = adapter.getItem(1).getMinor();
							int thirdMinor = adapter.getItem(2).getMinor();
							int fourthMinor = adapter.getItem(3).getMinor();
							gridId = grids.getGridByBeaconIds(firstMinor,secondMinor,thirdMinor,fourthMinor);
							Log.i(MYTAG, "Selected Grid#:" + gridId + " With beacons:" 
							    + firstMinor + " " +secondMinor + " "+ thirdMinor + " "+fourthMinor);
							// Overwrites lastGrid even when the lookup result is not positive.
							// getBestGridId then falls back to the newest queued id.
							lastGrid = gridId;
						}
						// The title shows -1 when no grid was looked up.
						title.setText("Found beacons: " + beacons.size() + " in zone " + gridId);
						// Only positive grid ids are pushed to Unity, so -1 and other non-positive
						// lookup results leave the marker where it was.
						if (gridId > 0) {
						    writeUpdateMyPlaceToUnity(gridId);
						}
					}
			    }, 10 );
			}
	    });
    }
    
    /**
     * Pausing always pauses Unity and closes the tips dialog. Quitting the player happens only
     * when the activity itself is finishing, so a fragment that is merely paused can resume the
     * same player.
     */
    @Override
    public void onPause() {
        super.onPause();
        StatisticsAgent.onPause(StatisticsEnum.Page.Map.getValue());
        cancelTipsDialog();
        mUnityPlayer.pause();
        // The statement under this unbraced if is the single quit call.
        if (getActivity().isFinishing())
        	mUnityPlayer.quit();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    /**
     * Expects the "command", "u3dName" and locationX/Y/Z entries. A missing coordinate makes
     * Double.parseDouble throw, and a missing command throws at cmd.equals. The Bundle overload
     * checks for a blank command first.
     */
    public void setCommand(Map<String, String> params) {
        if (params != null) {
            String cmd = params.get("command");
            String id = params.get("id");
            Location location = new Location();
            location.u3dNames.add(params.get("u3dName"));
            location.locationX = Double.parseDouble(params.get("locationX"));
            location.locationY = Double.parseDouble(params.get("locationY"));
            location.locationZ = Double.parseDouble(params.get("locationZ"));
            // A Z of 0 is replaced with 1. For example, locationZ "0" becomes 1.0, while "3" stays
            // 3.0.
            if (location.locationZ == 0) {
                location.locationZ = 1;
            }
            if (cmd.equals(CMD_SHOW_PLACE)) {
                showPlace(id, location);
            }
            else if (cmd.equals(CMD_DO_NAVIGATE)) {
                doNavigate(id, location);
            }
        }
    }
    
    /**
     * Does nothing when "command" is missing or blank, which is the case for a fragment built by
     * newInstance with no params.
     */
    public void setCommand(Bundle args) {
        String cmd = args.getString("command");
        if (!StringUtils.isBlank(cmd)) {
            String id = args.getString("id");
            Location location = new Location();
            location.u3dNames.add(args.getString("u3dName"));
            location.locationX = Double.parseDouble(args.getString("locationX"));
            location.locationY = Double.parseDouble(args.getString("locationY"));
            location.locationZ = Double.parseDouble(args.getString("locationZ"));
            if (location.locationZ == 0) {
                location.locationZ = 1;
            }
            if (cmd.equals(CMD_SHOW_PLACE)) {
                showPlace(id, location);
            }
            else if (cmd.equals(CMD_DO_NAVIGATE)) {
                doNavigate(id, location);
            }
        }
    }
    
    /**
     * Only the first u3d name of the location is used.
     */
    private void showPlace(String id, Location location) {
        MapLocation target = new MapLocation();
        target.u3dName = location.u3dNames.get(0);
        target.x = location.locationX;
        target.y = location.locationY;
        target.z = location.locationZ;
        // Before Unity reports it is initialised, ShowPlaceThread holds the target and sends it
        // once mInitCompleted turns true.
        if (mInitCompleted) {
            writeTargetPlaceToUnity(target);
        }
        else {
            startShowPlaceThread(target);
        }
    }
    
    /**
     * Navigation is always deferred to DoNavigationThread, which waits for mStartNavigate rather
     * than for mInitCompleted.
     */
    private void doNavigate(String id, Location location) {
        MapNavigation navigation = new MapNavigation();
        navigation.target.u3dName = location.u3dNames.get(0);
        navigation.target.x = location.locationX;
        navigation.target.y = location.locationY;
        navigation.target.z = location.locationZ;
        startDoNavigationThread(navigation);
    }
    
    /**
     * Produces JSON with both values quoted as strings. For example, a 1080×1920 screen gives
     * {"width":"1080","height":"1920"}.
     */
    private void unityGetScreenInfo() {
        String screenInfo = String.format("{\"width\":\"%s\",\"height\":\"%s\"}", ScreenUtil.getWidth(), ScreenUtil.getHeight());
        writeScreenInfoToUnity(screenInfo);
    }
    
    /**
     * Answering GET_MY_PLACE also marks Unity as initialised and sends it the cache path, so
     * pending place and floor threads are released after this call.
     */
    private void unityGetMyPlace(int type) {
        startGetMyPlaceThread(type, null);
        unityInitCompleted();
    }
    
    /**
     * Removes a delayed GetMyPlaceRunnable that has not yet run and flags any GetMyPlaceThread, so
     * no further place result from them reaches Unity.
     */
    private void unityCancelMyPlace() {
        cancelGetMyPlaceRunnable();
        cancelGetMyPlaceThread();
    }
    
    /**
     * Asks the hosting activity to replace this fragment with shop_info, passing the shop id and a
     * fixed page title. setFragmentReplaceController must have been called first.
     */
    private void unityShopUrl(String shopid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", shopid);
        params.put("name", "商铺详情");
        mFragmentController.replace("map", "shop_info", params);
    }
    
    private void unityGetPersonState() {
        if (ConnectionUtil.getInstance().isConnected()) {
            
        }
        writePersonStateToUnity(true);
    }
    
    /**
     * Requests the shops of one floor and parses them into MapFloorShop objects. Whether the
     * request succeeds or fails, exactly one SHOW_MAP_FLOOR message is posted.
     */
    private void unityGetMapFloor(String number) {
        RequestParameter parameter = new RequestParameter();
        parameter.addParam("floorId", number);
        parameter.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        RequestMessage message = new RequestMessage(Config.getInstance().getMapFloorUrl(), "GET", "data", parameter);
        message.setBelong("map");
        message.setPriority(Constants.PRIORITY_NORMAL);
        
        RequestDataListener dataListener = new RequestDataListener() {

            @Override
            public void onSuccess(RequestSuccessResult result) {
                boolean succ = false;
                JsonData jsonData = result.data;
                List<MapFloorShop> shops = new ArrayList<MapFloorShop>();
                try {
                    // Any missing field or unparsable number throws into the catch below. Shops
                    // parsed before the error are discarded, because obj is set only when succ is
                    // true.
                    List<JsonElement> jsonShops = jsonData.getArray("Shops");
                    Iterator<JsonElement> it = jsonShops.iterator();
                    while (it.hasNext()) {
                        JsonElement jsonShop = it.next();
                        MapFloorShop newShop = new MapFloorShop();
                        newShop.id = jsonShop.get("ID").getValue();
                        newShop.type = jsonShop.get("ShopType").getValue();
                        newShop.name = jsonShop.get("Name").getValue();
                        newShop.shortName = jsonShop.get("ShortName").getValue();
                        newShop.hasOffers = Boolean.parseBoolean(jsonShop.get("HasOffers").getValue());
                        newShop.inEvents = Boolean.parseBoolean(jsonShop.get("InEvents").getValue());
                        String logoBase = jsonShop.get("PicUrlBase").getValue();
                        newShop.u3dLogo.setPicture(logoBase, jsonShop.get("U3dLogo").getValue());
                        
                        List<JsonElement> jsonLocations = jsonShop.getArray("Locations");
                        Iterator<JsonElement> locationIt = jsonLocations.iterator();
                        while (locationIt.hasNext()) {
                            JsonElement jsonLocation = locationIt.next();
                            Location loc = new Location();
                            loc.mobileNavigation = Boolean.parseBoolean(jsonLocation.get("MobileNavigation").getValue());
                            loc.locationX = Double.parseDouble(jsonLocation.get("LocationX").getValue());
                            loc.locationY = Double.parseDouble(jsonLocation.get("LocationY").getValue());
                            loc.locationZ = Double.parseDouble(jsonLocation.get("LocationZ").getValue());
                            loc.address = jsonLocation.get("Address").getValue();
                            
                            List<JsonElement> jsonNames = jsonLocation.getArray("U3dNames");
                            Iterator<JsonElement> nameIt = jsonNames.iterator();
                            while (nameIt.hasNext()) {
                                JsonElement jsonName = nameIt.next();
                                loc.u3dNames.add(jsonName.getValue());
                            }
    
                            newShop.locations.add(loc);
                        }
    
                        shops.add(newShop);
                    }
                    succ = true;
                }
                catch (Exception e) {
                    Log.e(TAG, "parse jsonData failed");
                }
                // When parsing failed, obj stays null, and the handler then sends Unity an empty
                // floor string.
                Message msg = mHandler.obtainMessage(SHOW_MAP_FLOOR);
                if (succ) {
                    msg.obj = shops;
                }
                mHandler.sendMessage(msg);
            }

            // A failed request posts the same empty SHOW_MAP_FLOOR message as a parse error, so
            // Unity always gets a reply.
            @Override
            public void onFail(RequestFailResult result) {
                mHandler.obtainMessage(SHOW_MAP_FLOOR).sendToTarget();
            }
            
        };
        
        Net.getInstance().get(message, dataListener);
    }
    
    /**
     * Builds a ShopInfo from the shop's fields, locations and pictures. As with the floor request,
     * a parse error or failure posts SHOW_SHOP_INFO with a null obj.
     */
    private void unityGetShopInfo(final String shopId) {
        RequestParameter parameter = new RequestParameter();
        parameter.addParam("id", shopId);
        parameter.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        RequestMessage message = new RequestMessage(Config.getInstance().getShopInfoUrl(), "GET", "data", parameter);
        message.setBelong("map");
        message.setPriority(Constants.PRIORITY_NORMAL);
        
        RequestDataListener dataListener = new RequestDataListener() {

            @Override
            public void onSuccess(RequestSuccessResult result) {
                boolean succ = false;
                JsonData jsonData = result.data;
                ShopInfo shopInfo = new ShopInfo();
                try {
                    shopInfo.id = shopId;
                    shopInfo.name = jsonData.get("Name").getValue();
                    shopInfo.shortName = jsonData.get("ShortName").getValue();
                    shopInfo.introduction = jsonData.get("Introduction").getValue();
                    shopInfo.hasOffers = Boolean.parseBoolean(jsonData.get("HasOffers").getValue());
                    shopInfo.inEvents = Boolean.parseBoolean(jsonData.get("InEvents").getValue());
                    shopInfo.parkingLot = jsonData.get("ParkingLot").getValue();
                    shopInfo.phone1 = jsonData.get("Phone1").getValue();
                    shopInfo.phone2 = jsonData.get("Phone2").getValue();
                    shopInfo.fax = jsonData.get("Fax").getValue();
                    shopInfo.url = jsonData.get("Url").getValue();
                    shopInfo.wechat = jsonData.get("Wechat").getValue();
                    shopInfo.blog = jsonData.get("Blog").getValue();
                    shopInfo.email = jsonData.get("Email").getValue();
                    shopInfo.picUrlBase = jsonData.get("PicUrlBase").getValue();
                    shopInfo.logo.setPicture(shopInfo.picUrlBase, jsonData.get("LogoUrl").getValue());
                    
                    List<JsonElement> jsonLocations = jsonData.getArray("Locations");
                    Iterator<JsonElement> it = jsonLocations.iterator();
                    while (it.hasNext()) {
                        JsonElement jsonLoc = it.next();
                        Location loc = new Location();
                        loc.locationX = Double.parseDouble(jsonLoc.get("LocationX").getValue());
                        loc.locationY = Double.parseDouble(jsonLoc.get("LocationY").getValue());
                        loc.locationZ = Double.parseDouble(jsonLoc.get("LocationZ").getValue());
                        loc.address = jsonLoc.get("Address").getValue();
                        loc.mobileNavigation = Boolean.parseBoolean(jsonLoc.get("MobileNavigation").getValue());
                        
                        List<JsonElement> names = jsonLoc.getArray("U3dNames");
                        Iterator<JsonElement> nit = names.iterator();
                        while (nit.hasNext()) {
                            JsonElement jsonName = nit.next();
                            loc.u3dNames.add(jsonName.getValue());
                        }
                        
                        shopInfo.locations.add(loc);
                    }
    
                    // The iterator variable is reused for the pictures array; each element's
                    // "Pictures" field becomes one NORMAL Picture.
                    List<JsonElement> jsonPics = jsonData.getArray("Pictures");
                    it = jsonPics.iterator();
                    while (it.hasNext()) {
                        JsonElement jsonPic = it.next();
                        Picture pic = new Picture(Picture.PictureType.NORMAL);
                        pic.setPicture(jsonPic.get("Pictures").getValue());
                        shopInfo.pictures.add(pic);
                    }
                    succ = true;
                }
                catch (Exception e) {
                    Log.e(TAG, "Parse ShopInfo failed");
                }
                // Only the introduction of a parsed shop reaches Unity, through
                // writeShopInfoToUnity.
                Message msg = mHandler.obtainMessage(SHOW_SHOP_INFO);
                if (succ) {
                    msg.obj = shopInfo;
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFail(RequestFailResult result) {
                mHandler.obtainMessage(SHOW_SHOP_INFO).sendToTarget();
            }
            
        };
        
        Net.getInstance().get(message, dataListener);
    }
    
    /**
     * Both branches post SHOW_SHOP_DIRECTION, so the progress dialog is dismissed whether or not a
     * network connection is present.
     */
    private void unityGetShopDirection(String[] shops) {
        if (ConnectionUtil.getInstance().isConnected()) {
            MapShopDirection direction = new MapShopDirection();
            direction.shop1.x = 1;
            direction.shop1.y = 2;
            direction.shop1.z = 2;
            direction.shop2.x = 2;
            direction.shop2.y = 2;
            direction.shop2.z = 2;
            mHandler.obtainMessage(SHOW_SHOP_DIRECTION, direction).sendToTarget();
        }
        else {
            getResources().getString(R.string.no_network_tips);
            mHandler.obtainMessage(SHOW_SHOP_DIRECTION).sendToTarget();
        }
    }
    
    /**
     * The dialog shown here stays open until a SHOW_SHOP_DIRECTION message is handled.
     */
    private void unityInProgress() {
        showProgressDialog();
    }
    
    /**
     * Sets the readiness flag first, so polling threads can proceed, and then tells Unity where to
     * cache images.
     */
    private void unityInitCompleted() {
        mInitCompleted = true;
        String cacheLocalPath = DiskStorage.getInstance().getImageDir();
        // Ensures exactly one separator before "unity/". For example, both "/cache/img" and
        // "/cache/img/" become "/cache/img/unity/".
        if (!cacheLocalPath.endsWith("/")) {
            cacheLocalPath = cacheLocalPath + "/";
        }
        cacheLocalPath += "unity/";
        writeCacheLocalPathToUnity(cacheLocalPath);
    }
    
    /**
     * Only a case-insensitive "true" counts as consumed. Anything else, including the empty string
     * sent before initialisation, lets the activity handle the back key.
     */
    private void unityBackConsume(String isConsume) {
        boolean consumed = false;
        if (isConsume.equalsIgnoreCase("true")) {
            consumed = true;
        }
        ((MainFragmentActivity)getActivity()).receiveIsBackKeyConsumed(consumed);
    }
    
    private void writeScreenInfoToUnity(String screenInfo) {
        UnityPlayer.UnitySendMessage("UnityAPI", "terminalSetScreenInfo", screenInfo);
    }
    
    private void writeMyPlaceToUnity(MapLocation my ,int minor) {
        String myplace = "";
              myplace += 932;
                if(myplace != "")
                UnityPlayer.UnitySendMessage("UnityAPI", "terminalSetMyPlace", myplace);
    }

	/**
	 * Sends the grid id as a decimal string. For example, grid 12 is sent as "12".
	 */
	private void writeUpdateMyPlaceToUnity(int gridId) {
        String myplace = "";

                myplace += gridId;

                if(myplace != "")
                UnityPlayer.UnitySendMessage("UnityAPI", "terminalUpdateMyPlace", myplace);
				Log.e("terminalUpdateMyPlace",myplace+"...number..."+gridId);
    }
    
    /**
     * Unity receives the literal text "true" or "false".
     */
    private void writePersonStateToUnity(boolean isActive) {
        String active = "true";
        if (!isActive) {
            active = "false";
        }
        UnityPlayer.UnitySendMessage("UnityAPI", "terminalSetPersonActive", active);
    }

    /**
     * Unity receives only the target's u3d name, or an empty string when target is null.
     */
    private void writeTargetPlaceToUnity(MapLocation target) {
        String targetPlace = "";
        if (target != null) {
			JsonGenerator.getInstance().generateEntityJson(target);
			targetPlace=target.u3dName;
        }
        UnityPlayer.UnitySendMessage("UnityAPI", "terminalShowPlace", targetPlace);
    }
    
    /**
     * Unity receives only the navigation target's u3d name, or an empty string when the navigation
     * or lookup failed and nav is null.
     */
    private void writeNavigateInfoToUnity(MapNavigation nav) {
        String navInfo = "";
        if (nav != null) {
		 JsonGenerator.getInstance().generateEntityJson(nav);
		 navInfo=nav.target.u3dName;
        }
        UnityPlayer.UnitySendMessage("UnityAPI", "terminalDoNavigation", navInfo);
    }
    
    private void writeShowFloorToUnity(String floor) {
        UnityPlayer.UnitySendMessage("UnityAPI", "terminalShowFloor", floor);
    }
    
    /**
     * A null floor is sent as an empty string, and Unity receives that empty string as its failure
     * reply.
     */
    private void writeMapFloorToUnity(MapFloorInfo floor) {
        String mapFloor = "";
        if (floor != null) {
            mapFloor = JsonGenerator.getInstance().generateEntityJson(floor);
        }
        UnityPlayer.UnitySendMessage("UnityAPI", "terminalSetMapFloor", mapFloor);
    }
    
    /**
     * Unity receives only the introduction text, or an empty string when fetching or parsing the
     * shop failed.
     */
    private void writeShopInfoToUnity(ShopInfo shop) {
        String shopInfo = "";
        if (shop != null) {
		  shopInfo=shop.introduction;
        }
        UnityPlayer.UnitySendMessage("UnityAPI", "terminalSetShopInfo", shopInfo);
    }
    
    private void writeShopDirectionToUnity(MapShopDirection direction) {
        String shopDirection = "";
        if (direction != null) {
            shopDirection = JsonGenerator.getInstance().generateEntityJson(direction);
        }
        UnityPlayer.UnitySendMessage("UnityAPI", "terminalSetShopDirection", shopDirection);
    }
    
    /**
     * Sends the shop id to Unity; the logo file is expected under the cache path given at
     * initialisation.
     */
    private void writeRefreshLogoToUnity(MapFloorShop shop) {
        UnityPlayer.UnitySendMessage("UnityAPI", "terminalRefreshLogo", shop.id);
        // This is the only place mStartNavigate becomes true, so a pending DoNavigationThread
        // starts only after at least one shop logo has been refreshed.
        mStartNavigate = true;
    }
    
    /**
     * Before initialisation Unity cannot answer the query, so the back key is reported as not
     * consumed straight away.
     */
    public void writeQueryBackConsumeToUnity() {
        if (mInitCompleted) {
            UnityPlayer.UnitySendMessage("UnityAPI", "terminalQueryBackConsume", "");
        }
        else {
            unityBackConsume("");
        }
    }
    
    public void writeCacheLocalPathToUnity(String path) {
        UnityPlayer.UnitySendMessage("UnityAPI", "terminalSetCacheLocalPath", path);
        Log.e("terminalSetCacheLocalPath", path);
    }
    
    /**
     * Cancelling first keeps at most one ShowPlaceThread, so the newest target replaces any
     * earlier one that is still waiting.
     */
    private void startShowPlaceThread(MapLocation target) {
        cancelShowPlaceThread();
        mShowPlaceThread = new ShowPlaceThread(target);
        mShowPlaceThread.start();
    }
    
    /**
     * interrupt() here only sets the thread's flag. The thread may still sleep up to one more
     * second before it notices and exits.
     */
    private void cancelShowPlaceThread() {
        if (mShowPlaceThread != null) {
            mShowPlaceThread.interrupt();
            mShowPlaceThread = null;
        }
    }
    
    private void startDoNavigationThread(MapNavigation nav) {
        cancelDoNavigationThread();
        mDoNavigationThread = new DoNavigationThread(nav);
        mDoNavigationThread.start();
    }
    
    private void cancelDoNavigationThread() {
        if (mDoNavigationThread != null) {
            mDoNavigationThread.interrupt();
            mDoNavigationThread = null;
        }
    }
    
    private void startShowFloorThread(String floor) {
        cancelShowFloorThread();
        mShowFloorThread = new ShowFloorThread(floor);
        mShowFloorThread.start();
    }
    
    private void cancelShowFloorThread() {
        if (mShowFloorThread != null) {
            mShowFloorThread.interrupt();
            mShowFloorThread = null;
        }
    }
    
    /**
     * No thread is started here. A fixed location is packed into a message and posted to mHandler.
     * For a navigate request with a non-null nav, the message keeps `what` 0 and the handler
     * ignores it.
     */
    private void startGetMyPlaceThread(int type, MapNavigation nav) {
		MapLocation my = new MapLocation();
        my.x = 60;
        my.y = 2;
        my.z = 40;
        my.floor = 1;
        Message msg = new Message();
        if (type != MY_PLACE_TYPE_NAVIGATE || nav == null) {
			msg.what = SHOW_MY_PLACE;
            msg.obj = my;
            msg.arg1 = type;
        }
		mHandler.sendMessage(msg);
    }
    
    private void cancelGetMyPlaceThread() {
        if (mGetMyPlaceThread != null) {
            mGetMyPlaceThread.interrupt();
            mGetMyPlaceThread = null;
        }
    }
    
    /**
     * Replaces any pending request, then runs the new one on mHandler after three seconds.
     */
    private void startGetMyPlaceRunnable(int type) {
        cancelGetMyPlaceRunnable();
        mGetMyPlaceRun = new GetMyPlaceRunnable(type);
        mHandler.postDelayed(mGetMyPlaceRun, 3000);
    }
    
    private void cancelGetMyPlaceRunnable() {
        if (mGetMyPlaceRun != null) {
            mHandler.removeCallbacks(mGetMyPlaceRun);
            mGetMyPlaceRun = null;
        }
    }
    
    /**
     * Logos already on disk are announced to Unity at once. When online, a fresh download task is
     * then started, and each shop it finishes comes back as a REFRESH_SHOP_LOGO message.
     */
    private void getShopU3dLogo(List<MapFloorShop> shops) {
        for (int i = 0; i < shops.size(); i++) {
            MapFloorShop shop = shops.get(i);
            String local = shop.u3dLogo.pictureLocal;
            if (!StringUtils.isBlank(local)) {
                if (FileUtil.isFileExists(local)) {
                    if (FileUtil.isFileExists(shop.u3dLogo.pictureLocal)) {
                        writeRefreshLogoToUnity(shop);
                    }
                    
                }
            }
        }
        
        if (ConnectionUtil.getInstance().isConnected()) {
            // The previous download task is flagged before a new one is created, so only one task
            // feeds logo messages at a time.
            if (mImageAsyncTask != null) {
                mImageAsyncTask.setInterrupt();
                mImageAsyncTask = null;
            }
            mImageAsyncTask = new ImageAsyncTask();
            mImageAsyncTask.setShopList(shops);
            mImageAsyncTask.setCallback(mHandler, REFRESH_SHOP_LOGO);
            mImageAsyncTask.execute(new String[] {null, null, null});
        }
    }
    
    /**
     * One dialog instance is reused; the isAdded check keeps it from being shown twice.
     */
    private void showTipsDialog(String msg) {
        if (mTipsDlg == null) {
            mTipsDlg = MyTipsDialog.newInstance();
        }
        if (!mTipsDlg.isAdded()) {
            mTipsDlg.setTips(msg);
            mTipsDlg.show(getChildFragmentManager(), "MyTipsDialog");
        }
    }
    
    /**
     * dismissAllowingStateLoss is used because this runs from onPause, where the fragment state
     * may already be saved and a plain dismiss would throw.
     */
    private void cancelTipsDialog() {
        if (mTipsDlg != null && mTipsDlg.isAdded()) {
            mTipsDlg.dismissAllowingStateLoss();
        }
    }
    
    /**
     * Must be set before Unity sends GET_SHOP_URL, because unityShopUrl uses it without a null
     * check.
     */
    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
        mFragmentController = c;
    }

    /**
     * Must be set before onCreateView runs, because that method uses it first.
     */
    public void setTitleController(TitleFragment.TitleController c) {
        mTitleController = c;
    }
    
    /**
     * Connects to the beacon service only when Bluetooth exists and is on. If it is off, the user
     * is asked to enable it, and onActivityResult continues the connection.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!beaconManager.hasBluetooth()) {
            showToast("获取定位信息失败！");
            return;
        }
        if (!beaconManager.isBluetoothEnabled()) {
            showToast("请开启蓝牙！");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            connectToService();
        }
    }

    /**
     * Stops ranging while the fragment is not visible. onStart connects and starts ranging again.
     */
    @Override
    public void onStop() {
        try {
        	beaconManager.stopRanging(ALL_ESTIMOTE_BEACONS_REGION);
        } catch (RemoteException e) {
            Log.d(TAG, "Error while stopping ranging", e);
        }
        super.onStop();
    }
    /**
     * Returns a new list holding every beacon in the received order; no beacon is excluded.
     */
    private List<Beacon> filterBeacons(List<Beacon> beacons) {
        List<Beacon> filteredBeacons = new ArrayList<>(beacons.size());
        for (Beacon beacon : beacons) {

        		filteredBeacons.add(beacon);

        }
        return filteredBeacons;
    }
    /**
     * Only the Bluetooth-enable prompt is handled here. Accepting it connects to the beacon
     * service, and refusing it shows the same failure toast as having no Bluetooth.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                connectToService();
            } else {
                showToast("获取定位信息失败！");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the displayed list, then starts ranging inside the ready callback, which runs only
     * once the service connection exists.
     */
    private void connectToService() {
        adapter.replaceWith(Collections.<Beacon>emptyList());
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                try {
                    beaconManager.startRanging(ALL_ESTIMOTE_BEACONS_REGION);
                } catch (RemoteException e) {
                    Log.e(TAG, "Cannot start ranging", e);
                }
            }
        });
    }
    /**
     * Opens the activity named by the host intent's EXTRAS_TARGET_ACTIVITY extra and passes it the
     * tapped beacon. Without that extra a tap does nothing, and an unknown class name is only
     * logged.
     */
    private AdapterView.OnItemClickListener createOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity().getIntent().getStringExtra(EXTRAS_TARGET_ACTIVITY) != null) {
                    try {
                        Class<?> aClass = Class.forName(getActivity().getIntent().getStringExtra(EXTRAS_TARGET_ACTIVITY));
                        Intent intent  = new Intent(getActivity(), aClass);
                        intent.putExtra(EXTRAS_BEACON, adapter.getItem(position));
                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        Log.e(TAG, "Finding class by name failed", e);
                    }
                }
            }
        };
    }
     /**
      * Looks up a position by the beacon minor and writes it to Unity only when the floor changes.
      * A failure or parse error is only logged.
      */
     public void GetMyPlaceMove(final int minor) {
	    RequestParameter parameter = new RequestParameter();
        RequestMessage message = new RequestMessage("http://api.example:6666/DeviceService/GetPositionBySensor/?sensorId=" + minor + "&uid=" + Config.getInstance().getUniqueConfig().getKey(), "GET", "data", parameter);
        message.setBelong("map");
        message.setPriority(Constants.PRIORITY_NORMAL);
        RequestDataListener dataListener = new RequestDataListener() {
               
	                    @Override
                            public void onSuccess(RequestSuccessResult result) {
                            JsonData jsonData = result.data;
		                    MapLocation my = new MapLocation();
                                try {
                                    my.x = Double.parseDouble(jsonData.get("XCoordinate").getValue());
                                    my.z = Double.parseDouble(jsonData.get("ZCoordinate").getValue());
                                    my.y = Double.parseDouble(jsonData.get("YCoordinate").getValue());
									my.floor = Integer.parseInt(jsonData.get("FloorId").getValue());
								    // The parsed Y coordinate is always replaced with 0.
								    my.y = 0;
									// Floors above 7 are shifted down by 7. For example, FloorId 9
									// becomes 2, while 7 stays 7.
									if(my.floor > 7 )
									my.floor -= 7;
									// Repeated responses for the same floor are not written. With
									// mLastFloor 2, a second reply on floor 2 sends nothing.
									if(mLastFloor !=  my.floor) {
                                            mLastFloor = my.floor;
											writeMyPlaceToUnity(my, minor);
									} else {
										mLastFloor = my.floor;
									}
                                } catch (Exception e) {
                                    Log.e(TAG, "parse jsonData failed");
		                            }
		               
                    }
        
                    @Override
                    public void onFail(RequestFailResult result) {
                            Log.e(TAG, "parse jsonData onFail");
                    }
                
            };
        
            Net.getInstance().get(message, dataListener);
    }

    /**
     * Polls once a second until Unity is initialised, then writes the target once from this
     * background thread and ends.
     */
    private class ShowPlaceThread extends Thread {
        private volatile boolean mInterrupt = false;
        private MapLocation mLocation;
        
        public ShowPlaceThread(MapLocation target) {
            mLocation = target;
        }
        
        @Override
        public void run() {
            while (!mInterrupt) {
                if (!mInitCompleted) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                    }
                }
                else {
                    writeTargetPlaceToUnity(mLocation);
                    return;
                }
            }
        }
        
        /**
         * Overrides Thread.interrupt to set only the flag, so a sleeping thread is not woken and
         * exits after its current sleep.
         */
        public void interrupt() {
            mInterrupt = true;
        }
        
    }
    
    /**
     * Polls every three seconds until mStartNavigate is set, then sends the navigation target once
     * and stops.
     */
    private class DoNavigationThread extends Thread {
        private volatile boolean mInterrupt = false;
        private MapNavigation mNavigation;
        
        public DoNavigationThread(MapNavigation info) {
            mNavigation = info;
        }
        
        @Override
        public void run() {
            while (!mInterrupt) {
                if (!mStartNavigate) {
                    try {
                        Thread.sleep(3000);
                    }
                    catch (Exception e) {
                    }
                }
                else {
                    // With a non-null navigation this posts a message with `what` 0 that the
                    // handler ignores; the navigation info is written directly just below.
                    startGetMyPlaceThread(MY_PLACE_TYPE_NAVIGATE, mNavigation);
					MapLocation my = new MapLocation();
					my.x = 60;
					my.y = 2;
					my.z = 40;
					my.floor = 1;
					if(mNavigation != null) {
						writeNavigateInfoToUnity(mNavigation);
					} else {
                        writeMyPlaceToUnity(my,1000);
					}
					break;
                }
            }
        }
        
        public void interrupt() {
            mInterrupt = true;
        }
        
    }
    
    /**
     * Same polling pattern as ShowPlaceThread, but for a floor string sent to terminalShowFloor.
     */
    private class ShowFloorThread extends Thread {
        private volatile boolean mInterrupt = false;
        private String mFloor;
        
        public ShowFloorThread(String floor) {
            mFloor = floor;
        }
        
        @Override
        public void run() {
            while (!mInterrupt) {
                if (!mInitCompleted) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                    }
                }
                else {
                    writeShowFloorToUnity(mFloor);
                    return;
                }
            }
        }
        
        public void interrupt() {
            mInterrupt = true;
        }
        
    }
    
    /**
     * Requests the user's position and answers with SHOW_NAVIGATION or SHOW_MY_PLACE. The flag set
     * by interrupt() suppresses the reply at each stage.
     */
    private class GetMyPlaceThread extends Thread {
        private int mType;
        private MapNavigation mNav = null;
        private boolean mInterrupt = false;
        
        public GetMyPlaceThread(int type, MapNavigation nav) {
            mType = type;
            mNav = nav;
        }
        
        @Override
        public void run() {
            final int type = mType;
            final MapNavigation nav = mNav;
            RequestParameter parameter = new RequestParameter();
            RequestMessage message = new RequestMessage(Config.getInstance().getMyPositionUrl(), "POST", "data", parameter);
            message.setBelong("map");
            message.setPriority(Constants.PRIORITY_NORMAL);
            RequestDataListener dataListener = new RequestDataListener() {

                @Override
                public void onSuccess(RequestSuccessResult result) {
                    boolean succ = false;
                    JsonData jsonData = result.data;
                    MapLocation my = new MapLocation();
                    // The flag is checked before parsing, before building the message and before
                    // sending it, so cancelling while the request is in flight drops its result.
                    if (!mInterrupt) {
                        try {
                            my.x = Double.parseDouble(jsonData.get("LocationX").getValue());
                            my.y = Double.parseDouble(jsonData.get("LocationY").getValue());
                            my.z = Double.parseDouble(jsonData.get("LocationZ").getValue());
                            // The floor is read from the "Radius" field of the response.
                            my.floor = Integer.parseInt(jsonData.get("Radius").getValue());
                            succ = true;
                        } catch (Exception e) {
                            Log.e(TAG, "parse jsonData failed");
                        }
                        
                        if (!mInterrupt) {
                            Message msg = new Message();
                            // For navigation, the parsed location is attached as nav.my. On a
                            // parse error obj stays null, and Unity receives an empty navigation
                            // string.
                            if (type == MY_PLACE_TYPE_NAVIGATE && nav != null) {
                                msg.what = SHOW_NAVIGATION;
                                if (succ) {
                                    nav.my = my;
                                    msg.obj = nav;
                                }
                            }
                            else {
                                msg.what = SHOW_MY_PLACE;
                                if (succ) {
                                    msg.obj = my;
                                }
                                msg.arg1 = type;
                            }
                            if (!mInterrupt) {
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                    
                }

                @Override
                public void onFail(RequestFailResult result) {
                    // On failure obj is left null, so the handler sends an empty navigation string
                    // or skips the null place.
                    Message msg = new Message();
                    if (type == MY_PLACE_TYPE_NAVIGATE && nav != null) {
                        msg.what = SHOW_NAVIGATION;
                    }
                    else {
                        msg.what = SHOW_MY_PLACE;
                        msg.arg1 = type;
                    }
                    if (!mInterrupt) {
                        mHandler.sendMessage(msg);
                    }
                }
                
            };
            
            Net.getInstance().get(message, dataListener);
        }
        
        public void interrupt() {
            mInterrupt = true;
        }
        
    }

    /**
     * Copies the given beacons into the adapter and writes the first one's minor through
     * writeMyPlaceToUnity.
     */
    private class GetMyPlaceThreaddingwei extends Thread {
        private int mType;
        private MapNavigation mNav = null;
        private boolean mInterrupt = false;
       List<Beacon> estimoteB = null;
        public GetMyPlaceThreaddingwei(Region region,List<Beacon> beacons) {
			estimoteB = beacons;
        }

        @Override
        public void run() {
			List<Beacon> estimoteBeacons = filterBeacons(estimoteB);
			adapter.replaceWith(estimoteBeacons);
		   if(adapter != null) {
		       Beacon beacon = adapter.getItem(0);
			   if(beacon != null) {
			       writeMyPlaceToUnity(null, beacon.getMinor());

			   }
		   }
		}
		
        public void interrupt() {
            mInterrupt = true;
        }
        
    }
    /**
     * Posted on mHandler by startGetMyPlaceRunnable, so its run happens on the handler's thread
     * after the delay.
     */
    private class GetMyPlaceRunnable implements Runnable {
        private int mType;
        
        public GetMyPlaceRunnable(int type) {
            mType = type;
        }
        
        @Override
        public void run() {
            startGetMyPlaceThread(mType, null);
        }
        
    }
    
    /**
     * Maps each action registered in initView to its unity* method. Extras are read as strings;
     * the numeric and list extras are parsed here.
     */
    private class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("GET_SCREEN_INFO")) {
                unityGetScreenInfo();
            }
            else if (action.equals("GET_MY_PLACE")) {
                String type = intent.getStringExtra("type");
                // The "type" extra must be a decimal string such as "2". A missing or non-numeric
                // value makes parseInt throw.
                int t = Integer.parseInt(type);
                unityGetMyPlace(t);
            }
            else if (action.equals("GET_MAP_FLOOR")) {
                String floor = intent.getStringExtra("floor");
                unityGetMapFloor(floor);
            }
            else if (action.equals("GET_SHOP_INFO")) {
                String shop = intent.getStringExtra("shop");
                unityGetShopInfo(shop);
            }
            else if (action.equals("GET_SHOP_DIRECTION")) {
                String shops = intent.getStringExtra("shops");
                // The "shops" extra is comma-separated. For example, "12,34" gives ["12","34"].
                String[] arr = shops.split(",");
                unityGetShopDirection(arr);
            }
            else if (action.equals("NOTIFY_IN_PROGRESS")) {
                unityInProgress();
            }
            else if (action.equals("NOTIFY_INIT_COMPLETED")) {
                unityInitCompleted();
            }
            else if (action.equals("QUERY_BACK_CONSUME")) {
                String isConsume = intent.getStringExtra("consumed");
                unityBackConsume(isConsume);
            }
            else if (action.equals("CANCEL_MY_PLACE")) {
                unityCancelMyPlace();
            }
            else if (action.equals("GET_PERSON_STATE")) {
                unityGetPersonState();
            }
            else if (action.equals("GET_SHOP_URL")) {
                String shopid = intent.getStringExtra("shopid");
                unityShopUrl(shopid);
            }
        }
        
    }
    

}
