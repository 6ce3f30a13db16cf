/*
 * Shared base for the request runners the thread pool executes, holding the message, listener,
 * HTTP client, streams and the failure to report. Subclasses do the network work in run and use
 * the helpers here to read cache info and the server's status, notify the listener, release
 * streams and client, and drop themselves from the pool. Cancelling sets a flag and aborts the
 * in-flight HTTP request; the success helpers check that flag.
 */
package net.bribetra.smartmallmobile.net.request;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.data.json.JsonParser;
import net.bribetra.smartmallmobile.entity.CacheInfo;
import net.bribetra.smartmallmobile.entity.ResponseInfo;
import net.bribetra.smartmallmobile.net.exception.RequestException;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.net.utils.CacheUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class BaseRequest implements Runnable, Serializable {

	public static final String TAG = "BaseRequest";

	private static final long serialVersionUID = 1L;

	/**
	 * Both in milliseconds; subclasses apply them to the client before executing.
	 */
	protected int mConnectTimeout = 10 * 1000;
	protected int mSocketTimeout = 10 * 1000;

	protected boolean mCancel = false;
	protected boolean mError = false;

	protected String mVersion = "";

	protected DefaultHttpClient mHttpClient = null;
	protected HttpUriRequest mRequest = null;
	protected InputStream mInputStream = null;
	protected OutputStream mOutputStream = null;
	protected RequestMessage mMessage = null;
	protected BaseRequestListener mListener = null;
	/**
	 * Set by a subclass when its run fails; setFailResult passes it to the listener.
	 */
	protected RequestException mException = null;

	@Override
	public void run() {
		// The base run sends nothing and only unregisters itself from the pool.
		remove();
	}

	public BaseRequest() {
	}

	protected void setConnectTimeout(int _connectTimeout) {
		this.mConnectTimeout = _connectTimeout;
	}

	protected void setSocketTimeout(int _socketTimeout) {
		this.mSocketTimeout = _socketTimeout;
	}

	public DefaultHttpClient getHttpClient() {
		return mHttpClient;
	}

	public HttpUriRequest getRequest() {
		return mRequest;
	}

	public RequestMessage getMessage() {
		return mMessage;
	}

	/**
	 * Aborting makes a blocked execute call throw in the worker thread; setting mCancel first lets
	 * the runner see the flag and skip its failure callback.
	 */
	public void onCancel() {
		mCancel = true;
		if (mRequest != null) {
			mRequest.abort(); // 取消请求
		}
	}

	public boolean isCancel() {
		return mCancel;
	}

	public void onError() {
		mError = true;
	}

	public boolean isError() {
		return mError;
	}

	protected void remove() {
		DefaultThreadPool.getInstance().removeRequest(this);
	}

	protected CacheInfo getCacheInfo() {
		CacheInfo cacheInfo = null;
		// Null when the local file is missing, which callers treat as no cache.
		if (FileUtil.isFileExists(mMessage.getLocalFile())) {
			cacheInfo = CacheUtil.getCacheInfoFromLocal(mMessage.getLocalFile());
		}
		return cacheInfo;
	}

	protected CacheInfo getCacheInfo(String json) {
		return CacheUtil.getCacheInfoFromJson(json);
	}

	protected ResponseInfo getResponseInfo(String json) {
		ResponseInfo responseInfo = null;

		// Returns null when the text does not parse; otherwise the status is read from a
		// ResponseInfo object if present, else from top-level Code and Message.
		JsonData jsonData = JsonParser.getInstance().readJsonByString(json);
		if (jsonData != null) {
			JsonElement element = jsonData.get("ResponseInfo");
			if (element != null) {
				responseInfo = new ResponseInfo();
				try {
					responseInfo.code = Integer.parseInt(element.get("Code").getValue());
					responseInfo.message = element.get("Message").getValue();
				} catch (Exception e) {
					// A missing or non-numeric Code falls back to 100, which sits at the success
					// threshold, so such a reply counts as success.
					responseInfo.code = 100;
					responseInfo.message = "";
				}
			} else {

				responseInfo = new ResponseInfo();
				try {
					responseInfo.code = Integer.parseInt(jsonData.get("Code").getValue());
					responseInfo.message = jsonData.get("Message").getValue();
				} catch (Exception e) {
					responseInfo.code = 100;
					responseInfo.message = "";
				}

			}
		}

		return responseInfo;
	}

	protected boolean setSuccessResult(String json) {
		return setSuccessResult(JsonParser.getInstance().readJsonByString(json));
	}

	protected boolean setSuccessResult(JsonData jsonData) {
		boolean ret = false;
		// Returns false on null data or after cancellation, and true otherwise, even when there is
		// no listener to notify.
		if (jsonData != null && !isCancel()) {
			RequestSuccessResult result = new RequestSuccessResult();
			result.data = jsonData;
			if (mListener != null) {
				result.req = mMessage;
				mListener.onSuccess(result);
			}
			ret = true;
		}
		return ret;
	}

	protected boolean setSuccessResult() {
		boolean ret = false;
		if (!isCancel()) {
			RequestSuccessResult result = new RequestSuccessResult();
			if (mListener != null) {
				result.req = mMessage;
				mListener.onSuccess(result);
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Does not check cancellation; callers decide whether to report.
	 */
	protected void setFailResult() {
		RequestFailResult result = new RequestFailResult();
		result.req = this.mMessage;
		result.ex = this.mException;

		if (mListener != null) {
			mListener.onFail(result);
		}
	}

	protected void closeStream() {
		if (mOutputStream != null) {
			try {
				mOutputStream.flush();
				mOutputStream.close();
			} catch (Exception ex) {
				Log.e(TAG, "output stream close failed!");
			}

			mOutputStream = null;
		}

		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (Exception ex) {
				Log.e(TAG, "input stream close failed!");
			}
			mInputStream = null;
		}

		// Each resource is nulled after release, so a repeated call skips what was already closed.
		if (mHttpClient != null) {
			mHttpClient.getConnectionManager().shutdown();
			mHttpClient = null;
		}
	}

}
