/*
 * Shows the loading screen while it sets up the app-wide singletons and records the screen
 * metrics. If no unique key is stored and the network is connected, it first registers the device
 * with a POST and saves the returned UniqueKey. Otherwise it goes straight to the mall-info
 * request. Whether that request succeeds or fails, it posts mRunnable, which opens
 * MainFragmentActivity and closes this screen.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonGenerator;
import net.bribetra.smartmallmobile.entity.RemoteDevice;
import net.bribetra.smartmallmobile.entity.utility.MallInfoUtility;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.base.ActivityBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

/**
 * <p/>
 * Loading activity.
 *
 */
public class LoadingActivity extends ActivityBase {
    public static final String TAG = "LoadingActivity";

    /**
     * Created when the activity is constructed on the main thread, so any runnable posted through
     * it runs on that thread, whichever thread the request listener runs on.
     */
    private Handler mHandler = new Handler();
    /**
     * Opens MainFragmentActivity and finishes this activity, so Back does not return to the
     * loading screen; both startup paths end here.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            intent.setClass(LoadingActivity.this, MainFragmentActivity.class);
            LoadingActivity.this.startActivity(intent);
            LoadingActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setSelfName(LoadingActivity.class.getSimpleName());
        // requestWindowFeature has to be called before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.loadingactivity_layout);

        // Each singleton is created from the application context before any getInstance call;
        // Config and ConnectionUtil are read just below.
        Cache.newInstance(getApplicationContext());
        DiskStorage.newInstance(getApplicationContext());
        ImageCache.newInstance(getApplicationContext());
        Config.newInstance(getApplicationContext());
        ConnectionUtil.newInstance(getApplicationContext());
        DefaultThreadPool.newInstance();

        WindowManager w = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        w.getDefaultDisplay().getMetrics(outMetrics);
        // ScreenUtil gets the default display's metrics here, before any later screen is built.
        ScreenUtil.init(this, outMetrics);

        // Registration runs only when no unique key is stored and the device is online; once
        // saveKey has stored a key, later launches go straight to getMallInfo, and offline
        // launches skip registration and try again next time.
        if (StringUtils.isBlank(Config.getInstance().getUniqueConfig().getKey())
                && ConnectionUtil.getInstance().isConnected()) {
            postDeviceRegistration();
        } else {
            getMallInfo();
        }
    }

    private void getMallInfo() {
        MallInfoUtility util = new MallInfoUtility();
        // Success and failure both post mRunnable, so a failed mall-info request still opens the
        // main screen.
        util.getMallInformation(new RequestDataListener() {

            @Override
            public void onSuccess(RequestSuccessResult result) {
                mHandler.post(mRunnable);
            }

            @Override
            public void onFail(RequestFailResult result) {
                mHandler.post(mRunnable);
            }
        });
    }

    private void postDeviceRegistration() {
        RequestParameter param = new RequestParameter();
        param.addHeader("Content-Type", "application/json");

        RemoteDevice device = new RemoteDevice();
        device.remoteDevice = Config.getInstance().getPhone();
        // The phone value from Config is sent as a JSON body in the "json" parameter.
        String data = JsonGenerator.getInstance().generateEntityJson(device);
        param.addParam("json", data);

        RequestMessage msg = new RequestMessage(Config.getInstance()
                .getDeviceRegistrationUrl(),
                "POST", "data", param);
        msg.setBelong(LoadingActivity.class.getSimpleName());
        msg.setPriority(Constants.PRIORITY_NORMAL);

        // Both outcomes continue to getMallInfo, so a failed registration does not stop startup.
        RequestDataListener listener = new RequestDataListener() {
            @Override
            public void onSuccess(RequestSuccessResult result) {
                // If UniqueKey is missing or cannot be read, only an error is logged and no key is
                // saved, so the next connected launch tries to register again.
                JsonData jd = result.data;
                try {
                    String key = jd.get("UniqueKey").getValue();
                    Config.getInstance().getUniqueConfig().saveKey(key);
                } catch (Exception e) {
                    Log.e(TAG, "Parse UniqueKey failed");
                }
                getMallInfo();
            }

            @Override
            public void onFail(RequestFailResult result) {
                getMallInfo();
            }
        };
        Net.getInstance().get(msg, listener);
    }
}
