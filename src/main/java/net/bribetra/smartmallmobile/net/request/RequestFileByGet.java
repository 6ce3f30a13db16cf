/*
 * Runs a file download on a pool thread. It checks the network, applies the timeouts and sends a
 * GET to the address, with the added parameters and the message's headers. On status 200 it writes
 * the body to the temp file and then renames it to the local file. Every failure is stored in
 * mException and reported from the finally block, which also closes the stream and removes the
 * request; a cancelled request reports nothing. createRequest is the one step that subclasses
 * replace.
 */
package net.bribetra.smartmallmobile.net.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.exception.RequestException;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * Downloads an image or file into the message's temp file and renames it to its local file once
 * complete, then reports success without data. A status other than 200 fails with that status
 * as the code (callers stay quiet on 404).
 */
public class RequestFileByGet extends BaseRequest {
	public static final String TAG = "RequestFileByGet";

	private static final long serialVersionUID = 4L;

	public RequestFileByGet(RequestMessage _message, BaseRequestListener _listener) {
		this.mMessage = _message;
		this.mListener = _listener;

		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient();
		}
	}

	protected HttpUriRequest createRequest() throws UnsupportedEncodingException {
		// This uses getUrlWithParameter, so parameters added with addParameter are sent in the
		// query.
		HttpGet get = new HttpGet(mMessage.getUrlWithParameter());
		RequestParameter param = mMessage.getParam();
		if (param != null) {
			for (String name : param.getHeaderNames()) {
				get.setHeader(name, param.getHeaderValue(name));
			}
		}
		return get;
	}

	@Override
	public void run() {
		try {
			if (!ConnectionUtil.getInstance().isConnected()) {
				// The return still runs the finally block, so this failure is reported through
				// setFailResult.
				mException = RequestException.obtain(RequestException.NO_NETWORK_EXCEPTION, Constants.NO_CACHE);
				return;
			}

			HttpParams params = mHttpClient.getParams();
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, mConnectTimeout);
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT, mSocketTimeout);

			// The check comes after setup but before any traffic. Returning leaves mException
			// null, so no callback fires.
			if (isCancel()) {
				return;
			}

			mRequest = createRequest();

			HttpResponse response = mHttpClient.execute(mRequest);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				mInputStream = response.getEntity().getContent();
				// A half-written file never appears at the final path.
				boolean saved = DiskStorage.getInstance().saveDataToFile(mMessage.getLocalTmpFile(), mInputStream)
						&& FileUtil.isFileExists(mMessage.getLocalTmpFile())
						&& FileUtil.renameFile(mMessage.getLocalTmpFile(), mMessage.getLocalFile());
				// setSuccessResult() carries no data: the renamed file on disk is the whole
				// result.
				if (!saved || !setSuccessResult()) {
					mException = RequestException.obtain(RequestException.IO_EXCEPTION);
				}
			} else {
				mException = RequestException.obtain(RequestException.RESPONSE_CODE_EXCEPTION, statusCode);
			}
		} catch (IllegalArgumentException | IOException e) {
			mException = RequestException.obtain(e);
		} finally {
			// A cancelled request is never reported, even when the download failed.
			if (mException != null && !isCancel()) {
				setFailResult();
			}
			closeStream();
			super.remove();
		}
	}
}
