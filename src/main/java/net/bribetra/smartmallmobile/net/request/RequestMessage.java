/*
 * Holds everything needed to send one request and derives the address and the local file names
 * from it. getUrl builds the pool identity and the cache file name from the url and, for a GET,
 * the caller's parameters. getUrlWithParameter adds the request classes' own parameters on top, so
 * these change the address that is sent but not the identity or the file. The local and temp names
 * are always set together through setLocalFileWithTmp.
 */
package net.bribetra.smartmallmobile.net.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.utils.CacheUtil;

/**
 * Describes one request: url, method (Constants.GET/POST), type (Constants.DATA/IMAGE/FILE/OFILE)
 * and its RequestParameter. The thread pool drops or replaces requests with the same getUrl().
 */
public class RequestMessage {
	public static final String TAG = "RequestMessage";

	private String mUrl;
	private String mMethod;
	private String mType;
	private RequestParameter mParam;
	/**
	 * Owner tag for DefaultThreadPool.cancelThreadByBelong, which needs it non-null.
	 */
	private String mBelong = "";
	private int mPriority = Constants.PRIORITY_NORMAL;
	private boolean mForceRequest = false;
	private String mLocalFile = "";
	private String mLocalTmpFile = "";
	/**
	 * Parameters added by the request classes (the cache version stamp); their values are sent
	 * as given, already encoded.
	 */
	private StringBuilder mExtraParams = new StringBuilder();

	/**
	 * The local cache file is derived from getUrl(), so every distinct request has its own file;
	 * setLocalFileWithTmp replaces it.
	 */
	public RequestMessage(String url, String method, String type, RequestParameter param) {
		mUrl = url;
		mMethod = method;
		mType = type;
		mParam = param;
		setLocalFileWithTmp(CacheUtil.parseUrlToLocal(type, getUrl()));
	}

	/**
	 * The address the request goes to, which also identifies it in the pool: a GET's url with
	 * the caller's parameters (URL-encoded, UTF-8); a POST's url as given, since its parameters
	 * go in the body.
	 */
	public String getUrl() {
		StringBuilder query = new StringBuilder();
		// A POST, or a null parameter set, yields the bare url. A null value is sent as an empty
		// one. Example: GET "/list?x=1" with a="b c" gives "/list?x=1&a=b+c".
		if (mParam != null && Constants.GET.equals(mMethod)) {
			for (String name : mParam.getParamNames()) {
				String value = mParam.getParamValue(name);
				query.append(query.length() > 0 ? "&" : "").append(encode(name)).append("=")
						.append(encode(value == null ? "" : value));
			}
		}
		return join(mUrl, query);
	}

	/**
	 * getUrl() followed by the parameters the request classes added.
	 */
	public String getUrlWithParameter() {
		return join(getUrl(), mExtraParams);
	}

	private static String join(String url, CharSequence query) {
		if (query.length() == 0) {
			return url;
		}
		// The query is joined with "&" when the url already has a "?", and with "?" otherwise:
		// "/list" plus "a=1" gives "/list?a=1".
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java runtime must support, so this fallback to the raw text
			// is not reached.
			return text;
		}
	}

	public void addParameter(String name, String value) {
		// Neither the name nor the value is encoded, and repeated names are appended again: two
		// calls with ("v","3") give "v=3&v=3".
		mExtraParams.append(mExtraParams.length() > 0 ? "&" : "").append(name).append("=").append(value);
	}

	public String getMethod() {
		return mMethod;
	}

	public String getType() {
		return mType;
	}

	public RequestParameter getParam() {
		return mParam;
	}

	public String getBelong() {
		return mBelong;
	}

	public void setBelong(String belong) {
		mBelong = belong;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public boolean getForceRequest() {
		return mForceRequest;
	}

	public void setForceRequest(boolean force) {
		mForceRequest = force;
	}

	/**
	 * The download goes to localFile + ".tmp" and is renamed to localFile once complete.
	 */
	public void setLocalFileWithTmp(String localFile) {
		mLocalFile = localFile;
		// A null local file clears both names.
		mLocalTmpFile = localFile == null ? null : localFile + ".tmp";
	}

	public String getLocalFile() {
		return mLocalFile;
	}

	public String getLocalTmpFile() {
		return mLocalTmpFile;
	}
}
