/*
 * Downloads, on an AsyncTask worker thread, the 3D logo image of each listed shop whose local path
 * is set but whose file is not yet on disk. Each download writes to a temporary file, renames it
 * to the local path once saved, then posts the shop to an optional Handler. Call setShopList, and
 * optionally setCallback, before executing; setInterrupt stops the work before the next shop or
 * the next request.
 */
package net.bribetra.smartmallmobile.net.async;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.entity.MapFloorShop;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class ImageAsyncTask extends AsyncTask<String, Integer, Integer> {
	public static final String TAG = "ImageAsyncTask";

	/**
	 * Must be set through setShopList before execute, since doInBackground reads it without a null
	 * check.
	 */
	private List<MapFloorShop> mShopList;

	/**
	 * Checked at the top of each loop pass and twice inside each download before the request is
	 * sent.
	 */
	private boolean mInterrupt = false;

	/**
	 * The what value of the message posted to mCallback after each download; -1 until setCallback
	 * is called.
	 */
	private int mCallbackMsg = -1;

	private Handler mCallback = null;

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(String... params) {
		for (int i = 0; i < mShopList.size(); i++) {

			if (mInterrupt) {
				break;
			}

			MapFloorShop shop = mShopList.get(i);
			String file = shop.u3dLogo.pictureLocal;

			// Shops with a blank local path are skipped, as are those whose file already exists,
			// so running the task again only fetches missing logos.
			if (!StringUtils.isBlank(file) && !FileUtil.isFileExists(file)) {
				doGetShopU3dLogo(shop);
			}

		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Integer result) {
	}

	public void setInterrupt() {
		mInterrupt = true;
		cancel(true); // 设置取消标志
	}

	public void setCallback(Handler callback, int msg) {
		mCallback = callback;
		mCallbackMsg = msg;
	}

	public void setShopList(List<MapFloorShop> shopLists) {
		mShopList = shopLists;
	}

	private void doGetShopU3dLogo(MapFloorShop shop) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// Connect and read timeouts are both 5000 ms, half of BaseRequest's 10-second defaults.
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);

		if (mInterrupt) {
			return;
		}

		RequestMessage msg = new RequestMessage(shop.u3dLogo.pictureUrl, Constants.GET, Constants.IMAGE,
				new RequestParameter());
		msg.setLocalFileWithTmp(shop.u3dLogo.pictureLocal);
		HttpUriRequest request = new HttpGet(msg.getUrlWithParameter());
		RequestParameter param = msg.getParam();
		if (param != null) {
			ArrayList<String> headerNames = param.getHeaderNames();
			if (headerNames.size() > 0) {
				for (String name : headerNames) {
					request.setHeader(name, param.getHeaderValue(name));
				}
			}
		}

		// 如果用户已经主动中断了任务，则需要终止后续的请求
		if (mInterrupt) {
			return;
		}
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();

				// 将服务器返回的输入流存放到指定文件
				if (!StringUtils.isBlank(msg.getLocalTmpFile())) {
					boolean ret = DiskStorage.getInstance().saveDataToFile(msg.getLocalTmpFile(), inputStream);
					if (ret && FileUtil.isFileExists(msg.getLocalTmpFile())) {
						// 如果下载文件成功，重命名之
						FileUtil.renameFile(msg.getLocalTmpFile(), msg.getLocalFile());
					}
				}

				if (inputStream != null) {
					inputStream.close();
				}
				// 下载完毕通知回调更新店铺Logo
				if (mCallback != null) {
					// Posted for every 200 reply that throws nothing, whether or not the save and
					// rename worked; the message's obj is the shop.
					mCallback.obtainMessage(mCallbackMsg, shop).sendToTarget();
				}
			}
		} catch (Exception e) {
		} finally {
			// Runs once the request has been attempted, so each per-shop client is released even
			// when execute or the save throws.
			client.getConnectionManager().shutdown();
		}
	}

}
