/*
 * Checks the server for a newer app version and, if one is needed, shows an upgrade dialog. It
 * sends a prefixed version string and a unique key as JSON. It then parses the asynchronous
 * response into a VersionEntity and completes the download file path with a randomly chosen mirror
 * URL. It compares the installed and server version numbers part by part. Only when the upgrade
 * type exceeds UPDATE_NONE and the server version is newer does it start a Looper thread that
 * shows the dialog.
 */
package net.bribetra.smartmallmobile.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.Random;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonGenerator;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class UpdateVersionHelper {
	public static final String TAG = "UpdateVersionHelper";
	/**
	 * Upgrade types at or below this value never trigger the dialog.
	 */
	public static final int UPDATE_NONE = 0x01;
	
	/**
	 * Static, so every new helper overwrites the context that all instances use.
	 */
	private static Context mContext;
	private VersionEntity mVersionEntity;
	

	public UpdateVersionHelper(Context context) {
		mContext = context;
	}

	/**
	 * check if need to update current version of device
	 */
	public void checkUpgrade() {
		
		final String existingVersion = getExistingVersion(mContext);
		final String versionName = getVersionName(mContext);
		// An empty string means the package lookup failed, so no request is sent.
		if (existingVersion.equals("")) {
			return;
		}
		
		try {
			RequestParameter params = new RequestParameter();
			params.addHeader("Content-Type", "application/json");

			RequestParam req = new RequestParam();
			req.uid = Config.getInstance().getUniqueConfig().getKey();
			req.existingVersion = existingVersion;
			String json = JsonGenerator.getInstance().generateEntityJson(req);
			params.addParam("json", json);
			RequestMessage message = new RequestMessage(Config.getInstance().getQueryUpgradeUrl(), "POST", "data", params);
			message.setBelong(TAG);
			message.setPriority(Constants.PRIORITY_NORMAL);
			RequestDataListener callback = new RequestDataListener() {

				@Override
				public void onSuccess(RequestSuccessResult result) 
				{
					JsonData jsonData = result.data;
					try{
						mVersionEntity = new VersionEntity();
						// Any missing field or non-numeric UpgradeType throws, and the catch below
						// logs it and abandons the check.
						mVersionEntity.number = jsonData.get("Version").getValue();
						mVersionEntity.status = Integer.valueOf(jsonData.get("UpgradeType").getValue());
						mVersionEntity.description = jsonData.get("Description").getValue();
						mVersionEntity.file = jsonData.get("FileName").getValue();
	                    // The Urls value is a comma-separated list of mirror bases.
	                    String[] arrUrls = jsonData.get("Urls").getValue().split(",");
	                    for(int i = 0; i < arrUrls.length; i++)
	                    {
	                        mVersionEntity.urls.add(arrUrls[i]);
	                    }
	
	                    if(mVersionEntity.urls.size() > 0)
	                    {
	                        // pick one of the download mirrors at random
	                        Random rand = new Random();
	                        int i = 0;
	                        i = rand.nextInt(mVersionEntity.urls.size());
	                        i = i % mVersionEntity.urls.size();
	                        String url = mVersionEntity.urls.get(i);
	                        // A trailing slash is added when missing, so "a/b" plus "x.apk" gives
	                        // "a/b/x.apk".
	                        if(!url.endsWith("/"))
	                        {
	                            url += "/";
	                        }
	
	                        mVersionEntity.file = url + mVersionEntity.file;

						if (mVersionEntity.status > UPDATE_NONE) {
							// parseVersion throws on non-numeric parts, and that also ends in the
							// catch below.
							if (isNewerVersion(parseVersion(versionName), parseVersion(mVersionEntity.number))) {
								isNeedToUpgrade();
							}
						}
					}
					}catch (Exception e) {
						Log.e(TAG, "parse jsonData failed");
						return;
					}
					
				}

				// Failed requests are ignored, so no dialog appears and no retry is made.
				@Override
				public void onFail(RequestFailResult result) {
				}

			};
			Net.getInstance().get(message, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * get the version string reported to the upgrade server
	 * 
	 * @param context
	 * @return
	 */
	private String getExistingVersion(Context context) {

		String existingVersion = "";
		PackageInfo pinfo;

		try {
			pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			existingVersion = String.valueOf(pinfo.versionName);
			// The server receives the version name with a fixed prefix; the plain name from
			// getVersionName is used for the numeric comparison.
			existingVersion = String.format("smarthospitalyidayiyuan_android_p_%s", existingVersion);

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getExistingVersion failed!");
			e.printStackTrace();
		}

		return existingVersion;

	}
	
	/**
	 * get version name of the installed package
	 * 
	 * @param context
	 * @return
	 */
	private String getVersionName(Context context) {

		String versionName = "";
		PackageInfo pinfo;

		try {
			pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionName = String.valueOf(pinfo.versionName);

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getVersionName failed!");
			e.printStackTrace();
		}
		
		return versionName;

	}

	/**
	 * The dialog is shown from a new thread that gets its own Looper. Looper.loop then keeps that
	 * thread processing messages until the looper is quit.
	 */
	private void isNeedToUpgrade() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				showUpgradeDialog();
				Looper.loop();
			}

		}.start();

	}

	private void showUpgradeDialog() {
		UpgradeHandler handler = new UpgradeHandler(mContext);
		handler.showUpgradeDialog(mVersionEntity);
	}


	/**
	 * compares the local version with the server version
	 * 
	 * @param ver1 local version
	 * @param ver2 server version
	 * @return true if the server version is newer
	 */
	private boolean isNewerVersion(int[] ver1, int[] ver2) {
		// An empty array comes from a blank version string and never counts as newer.
		if (ver1.length == 0 || ver2.length == 0) {
			return false;
		}

		int i, len;
		boolean isneedupgrade = false;
		if (ver1.length >= ver2.length) {
			len = ver2.length;
		} else {
			len = ver1.length;
			// For a shorter local version, the result defaults to newer unless the server only
			// adds zero parts. Local 1.2 against server 1.2.1 gives true, while against 1.2.0 it
			// gives false.
			isneedupgrade = !Arrays.equals(Arrays.copyOf(ver1, ver2.length), ver2); // only 0 parts more: same version
		}
		// The first differing shared part decides. Local 1.3 against server 1.2.5 starts as true,
		// but 3 > 2 at index 1 makes it false. When local has as many parts or more, an equal
		// shared prefix leaves the result false, so 1.2.1 against 1.2 is false.
		for (i = 0; i < len; i++) {
			if (ver1[i] > ver2[i]) {
				isneedupgrade = false;
				break;
			} else if (ver1[i] < ver2[i]) {
				isneedupgrade = true;
				break;
			}
		}
		return isneedupgrade;

	}

	private int[] parseVersion(String version) {

		// A blank string yields an empty array. Otherwise each dot-separated part is parsed, so
		// "2.10.3" becomes [2, 10, 3].
		int[] ver = new int[StringUtils.isBlank(version) ? 0 : version.split("\\.").length];
		if (StringUtils.isBlank(version)) {
			return ver;
		}

		int i;
		String[] vers = version.split("\\.");
		for (i = 0; i < vers.length; i++) {
			ver[i] = Integer.parseInt(vers[i]);
		}
		return ver;
	}
	
	private class RequestParam{
		public String uid;
		public String existingVersion;
	}

}
