/*
 * Sends one data request as a POST on a pool thread and turns the reply into either a success
 * carrying the JSON text or a RequestException. run checks the network, sets the timeouts and
 * builds the request with createPost. On status 200 it reads, cleans and inspects the body before
 * calling setSuccessResult(json). Every other outcome is stored in mException and reported from
 * the finally block. createPost is static so that RequestFileByPost can reuse it.
 */
package net.bribetra.smartmallmobile.net.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.bribetra.smartmallmobile.data.json.JsonParser;
import net.bribetra.smartmallmobile.entity.ResponseInfo;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.exception.RequestException;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * POST counterpart of RequestDataByGet: the "json" parameter goes out as the body (other
 * parameters as a form), with the message's headers; the reply is judged by the same Code rule.
 * Replies are not cached.
 */
public class RequestDataByPost extends BaseRequest {
	public static final String TAG = "RequestDataByPost";

	private static final long serialVersionUID = 3L;

	public RequestDataByPost(RequestMessage _message, BaseRequestListener _listener) {
		this.mMessage = _message;
		this.mListener = _listener;

		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient();
		}
	}

	/**
	 * Builds the POST of a message: headers, then the "json" parameter as a UTF-8 body, or the
	 * parameters as a form.
	 */
	static HttpPost createPost(RequestMessage message) throws UnsupportedEncodingException {
		// getUrl() of a POST carries none of the caller's parameters, and parameters added with
		// addParameter are not sent at all.
		HttpPost post = new HttpPost(message.getUrl());
		RequestParameter param = message.getParam();
		if (param != null) {
			for (String name : param.getHeaderNames()) {
				post.setHeader(name, param.getHeaderValue(name));
			}
			// "json" takes precedence and every other parameter is dropped. Example: json="{}" and
			// page=2 send only "{}" as the body.
			String json = param.getParamValue("json");
			if (json != null) {
				post.setEntity(new StringEntity(json, "UTF-8"));
			} else if (param.getParamNames().size() > 0) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (String name : param.getParamNames()) {
					pairs.add(new BasicNameValuePair(name, param.getParamValue(name)));
				}
				// Example: a=1 and b="x y" give the body a=1&b=x+y.
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			}
		}
		return post;
	}

	@Override
	public void run() {
		try {
			if (!ConnectionUtil.getInstance().isConnected()) {
				// The return still passes through finally, so setFailResult reports this failure
				// with Constants.NO_CACHE as its code.
				mException = RequestException.obtain(RequestException.NO_NETWORK_EXCEPTION, Constants.NO_CACHE);
				return;
			}

			HttpParams params = mHttpClient.getParams();
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, mConnectTimeout);
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT, mSocketTimeout);

			// Returning here leaves mException null, so a request cancelled before sending gets no
			// callback.
			if (isCancel()) {
				return;
			}

			mRequest = createPost(mMessage);

			HttpResponse response = mHttpClient.execute(mRequest);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				mInputStream = response.getEntity().getContent();
				String json = JsonParser.getInstance().loadJsonByInputStream(mInputStream);

				if (StringUtils.isNotBlank(json)) {
					// The reply is cleaned before the Code check, so a byte order mark or stray
					// control character does not stop getResponseInfo from reading it.
					json = RequestUtility.replaceUselessChar(json);
					ResponseInfo responseInfo = getResponseInfo(json);

					// A reply that cannot be read as a ResponseInfo is treated as an I/O failure.
					if (responseInfo == null) {
						mException = RequestException.obtain(RequestException.IO_EXCEPTION);
					} else if (responseInfo.code <= Constants.RESPONSE_SUCCESS_THRESHOLD) {
						if (!setSuccessResult(json)) {
							mException = RequestException.obtain(RequestException.IO_EXCEPTION);
						}
					} else {
						mException = RequestException.obtain(RequestException.RESPONSE_CODE_EXCEPTION,
								responseInfo.code);
					}
				} else {
					mException = RequestException.obtain(RequestException.IO_EXCEPTION);
				}
			} else {
				// Here the code is the HTTP status, not the server's Code.
				mException = RequestException.obtain(RequestException.RESPONSE_CODE_EXCEPTION, statusCode);
			}
		} catch (IllegalArgumentException | IOException e) {
			mException = RequestException.obtain(e);
		} finally {
			// A cancelled request stays silent even when it failed. The stream is always closed
			// and the request always removed.
			if (mException != null && !isCancel()) {
				setFailResult();
			}
			closeStream();
			super.remove();
		}
	}
}
