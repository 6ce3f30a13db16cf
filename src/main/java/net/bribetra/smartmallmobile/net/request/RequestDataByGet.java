/*
 * Runs a GET for JSON data with a local file cache in front of it. Offline it answers from the
 * cached file or fails; an unexpired TTL cache answers without a request, and a version cache
 * sends its stored build id. On a successful reply, a matching version reuses the cached file;
 * otherwise the JSON, stamped with a new expiry for TTL, is saved through a temporary file and
 * passed to the listener. Failures land in mException and are reported in finally unless
 * cancelled.
 */
package net.bribetra.smartmallmobile.net.request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonParser;
import net.bribetra.smartmallmobile.entity.CacheInfo;
import net.bribetra.smartmallmobile.entity.ResponseInfo;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.exception.RequestException;
import net.bribetra.smartmallmobile.net.utils.CacheUtil;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class RequestDataByGet extends BaseRequest {
	public static final String TAG = "RequestDataByGet";

	private static final long serialVersionUID = 2L;

	private int statusCode;

	private ResponseInfo responseInfo;

	public RequestDataByGet(RequestMessage _message, BaseRequestListener _listener) {
		this.mMessage = _message;
		this.mListener = _listener;

		// A new runner always has a null client here, so each request gets its own client, shut
		// down in closeStream.
		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient();
		}
	}

	@Override
	public void run() {
		try {
			CacheInfo cacheInfo = getCacheInfo();// 获取本地文件缓存信息
			if (cacheInfo != null) {
				// Offline with a cache, the cached JSON is the answer; an unreadable file fails
				// with NO_NETWORK_EXCEPTION and code 501.
				if (!ConnectionUtil.getInstance().isConnected()) {// 断网时用本地缓存
					JsonData jsonData = JsonParser.getInstance().readJson(mMessage.getLocalFile());
					if (!setSuccessResult(jsonData)) {
						mException = RequestException.obtain(RequestException.NO_NETWORK_EXCEPTION,
								Constants.NO_CACHE);
					}
					// This return still passes through finally, which reports mException if it was
					// set.
					return;
				}

				if (cacheInfo.type.equals(CacheUtil.TYPE_VERSION)) {
					// 如果是versionBuildId，设置versionBuildId，用来对比
					mVersion = cacheInfo.versionBuildId;
					String version = mVersion;
					// Example: build id a,b is sent as %7ba,b%7d.
					if (version.contains(",")) {// 中间包含逗号，编码为%7b开头，%7d结尾
						version = "%7b" + version + "%7d";
					}
					if (!mMessage.getUrl().contains(Config.getInstance().getMapFloorUrl())) {// 不包含mapFloor的请求地址
						mMessage.addParameter("versionId", version);
					} else {
						mMessage.addParameter("version", version);
					}
				} else if (cacheInfo.type.equals(CacheUtil.TYPE_TTL)) {
					if (!StringUtils.isBlank(cacheInfo.expire)) {
						if (!CacheUtil.isExpired(cacheInfo.expire)) {// 当前时间早于expire时间时，认为有效

							JsonData jsonData = JsonParser.getInstance().readJson(mMessage.getLocalFile());
							if (!setSuccessResult(jsonData)) {
								mException = RequestException.obtain(RequestException.IO_EXCEPTION);
							}
							return;
						} else {
							// After deleting, no version parameter is added and the run goes on to
							// fetch from the server.
							FileUtil.deleteFile(mMessage.getLocalFile());// 缓存过期，删除之
						}
					}

				}
			} else {// 无缓存文件
				if (!ConnectionUtil.getInstance().isConnected()) {
					mException = RequestException.obtain(RequestException.NO_NETWORK_EXCEPTION, Constants.NO_CACHE);
					return;
				} else {
					if (!mMessage.getUrl().contains(Config.getInstance().getMapFloorUrl())) {// 不包含mapFloor的请求地址
						// With no cache, an empty value is sent under the same parameter name the
						// cache branch would use.
						mMessage.addParameter("versionId", "");
					} else {
						mMessage.addParameter("version", "");
					}
				}
			}

			HttpParams params = mHttpClient.getParams();
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, mConnectTimeout);
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT, mSocketTimeout);

			// Returning on cancel leaves mException null, and finally also skips reporting when
			// cancelled, so a cancelled run calls no listener.
			if (isCancel()) {
				return;
			}

			mRequest = new HttpGet(mMessage.getUrlWithParameter());

			RequestParameter param = mMessage.getParam();

			if (param != null) {
				ArrayList<String> headerNames = param.getHeaderNames();
				if (headerNames.size() > 0) {
					for (String name : headerNames) {
						mRequest.setHeader(name, param.getHeaderValue(name));
					}
				}
			}

			if (isCancel()) {
				return;
			}

			// If onCancel aborts this call, the resulting IOException is caught below, but finally
			// sees the cancel flag and reports nothing.
			HttpResponse response = mHttpClient.execute(mRequest);
			statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();

				mInputStream = entity.getContent();

				String json = JsonParser.getInstance().loadJsonByInputStream(mInputStream);

				if (StringUtils.isNotBlank(json)) {

					json = RequestUtility.replaceUselessChar(json);

					responseInfo = getResponseInfo(json);

					// Codes at or under 100 mean success; a higher code fails with that code in
					// the message.
					if (responseInfo.code <= Constants.RESPONSE_SUCCESS_THRESHOLD) {// 返回数据正常

						CacheInfo existedCacheInfo = getCacheInfo(json);
						if (existedCacheInfo != null) {
							if (existedCacheInfo.type.equals(CacheUtil.TYPE_VERSION)) {// versionBuildType类型
								// When the server reports the same non-blank build id this run
								// sent, the cache is current, so the local file is returned and
								// the new body is dropped.
								if (!StringUtils.isBlank(mVersion) && mVersion.equals(existedCacheInfo.versionBuildId)) {
									// 缓存有效版本一致，不必下载，直接使用缓存文件
									JsonData jsonData = JsonParser.getInstance().readJson(mMessage.getLocalFile());
									if (!setSuccessResult(jsonData)) {
										mException = RequestException.obtain(RequestException.IO_EXCEPTION);
									}
									return;
								}
							} else if (existedCacheInfo.type.equals(CacheUtil.TYPE_TTL)) {// ttl类型
								Date date = Calendar.getInstance().getTime();
								// Expiry is now plus ttl seconds; Date rolls overflowing seconds
								// over, so 12:00:50 with ttl 30 gives 12:01:20.
								date.setSeconds(date.getSeconds() + existedCacheInfo.ttl);
								json = CacheUtil.saveExpireTime(json, existedCacheInfo.ttl, date);
							}
						}

						// 将服务器返回的字符串保存到指定文件
						if (!StringUtils.isBlank(mMessage.getLocalTmpFile())) {
							boolean ret = DiskStorage.getInstance().saveDataToFile(mMessage.getLocalTmpFile(), json);
							if (ret && FileUtil.isFileExists(mMessage.getLocalTmpFile())) {
								FileUtil.renameFile(mMessage.getLocalTmpFile(), mMessage.getLocalFile());
							}
						}

						// The listener gets the saved text, including any expiry stamp added
						// above.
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
				// For example, a 404 reply gives code 404 and a message ending in response code
				// exception:404.
				mException = RequestException.obtain(RequestException.RESPONSE_CODE_EXCEPTION, statusCode);
			}
		} catch (IllegalArgumentException | IOException e) {
			mException = RequestException.obtain(e);
		} finally {
			if (mException != null && !isCancel()) {
				setFailResult();
			}
			// Cleanup runs on every exit, including the early returns above.
			closeStream();
			super.remove();
		}

	}
}
