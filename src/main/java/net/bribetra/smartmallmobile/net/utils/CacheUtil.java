/*
 * Helpers for the local cache turn a URL into a file path under one of the DiskStorage
 * directories. They also read cache metadata from JSON, either as a file or as a string, and work
 * with expiry times written as yyyy/MM/dd HH:mm:ss. saveExpireTime rewrites a numeric TTL in a
 * JSON text into such a time, and isExpired compares one against the clock.
 */
package net.bribetra.smartmallmobile.net.utils;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.data.json.JsonParser;
import net.bribetra.smartmallmobile.entity.CacheInfo;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class CacheUtil {
	public static final String TAG = "CacheUtil";
	public static final String TYPE_VERSION = "1";
	public static final String TYPE_TTL = "2";

	public static String parseUrlToFile(String url) {
		String result = "";
		if (!StringUtils.isBlank(url)) {
			int position = 0;
			position = url.lastIndexOf("/");
			if (position >= 0) {
				int parentPosition = url.substring(0, position).lastIndexOf("/");
				if (parentPosition >= 0) {
					result = url.substring(parentPosition + 1);
				} else {
					result = url.substring(position + 1);
				}
			}
			result = result.replace("/", "_");
		}

		return result;
	}

	/**
	 * type must not be null. Any unrecognised type maps to the temp directory.
	 */
	public static String parseUrlToLocal(String type, String url) {
		String dir = "";
		if (type.equals("data")) {
			dir = DiskStorage.getInstance().getDataDir();
		} else if (type.equals("image")) {
			dir = DiskStorage.getInstance().getImageDir();
		} else if (type.equals("file")) {
			dir = DiskStorage.getInstance().getFileDir();
		} else if (type.equals("ofile")) {
			dir = DiskStorage.getInstance().getOFileDir();
		} else {
			dir = DiskStorage.getInstance().getTempDir();
		}

		String result = String.format("%s/%s", dir, parseUrlToFile(url));
		// For "ofile" any existing file at the path is deleted first, so the caller always writes
		// it fresh.
		if (type.equals("ofile")) {
			File destFile = new File(result);
			deleteFile(destFile);
		}

		return result;
	}

	public static void deleteFile(File file) {
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	/*
	 * {"CacheInfo":{"Type":"2","TTL":"2012/07/02 15:03:16"
	 * ,"VersionBuildId":"123"}}
	 */
	public static CacheInfo getCacheInfoFromLocal(String localFile) {
		CacheInfo cacheInfo = null;
		JsonData jsonData = JsonParser.getInstance().readJson(localFile);

		if (jsonData != null) {
			JsonElement jsonElement = jsonData.get("CacheInfo");

			if (jsonElement != null) {
				if (jsonElement.get("Type") != null) {
					cacheInfo = new CacheInfo();
					cacheInfo.type = jsonElement.get("Type").getValue();
					// Once Type is present, TTL and VersionBuildId are read without null checks.
					// Here TTL is kept as the expiry text, while getCacheInfoFromJson parses it
					// into the integer ttl.
					cacheInfo.expire = jsonElement.get("TTL").getValue();
					cacheInfo.versionBuildId = jsonElement.get("VersionBuildId")
							.getValue();
				}
			}
		}

		return cacheInfo;
	}

	public static CacheInfo getCacheInfoFromJson(String jsonString) {
		CacheInfo cacheInfo = null;
		JsonData jsonData = JsonParser.getInstance().readJsonByString(jsonString);

		if (jsonData != null) {
			JsonElement jsonElement = jsonData.get("CacheInfo");

			if (jsonElement != null) {
				if (jsonElement.get("Type") != null) {
					cacheInfo = new CacheInfo();
					cacheInfo.type = jsonElement.get("Type").getValue();
					// A TTL that is not an integer throws NumberFormatException to the caller.
					cacheInfo.ttl = Integer.parseInt(jsonElement.get("TTL").getValue());
					cacheInfo.versionBuildId = jsonElement.get("VersionBuildId")
							.getValue();
				}
			}
		}

		return cacheInfo;
	}

	/**
	 * Expired only when now is strictly after the parsed time. Text that cannot be parsed yields
	 * false, which counts as not expired.
	 */
	public static boolean isExpired(String expired) {
		boolean isExpired = false;
		try {

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			Date cDate = Calendar.getInstance().getTime();
			Date ttlDate = formatter.parse(expired);

			if (cDate.getTime() > ttlDate.getTime()) {
				isExpired = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "get current time failed!");
		}

		return isExpired;
	}

	/**
	 * Replaces the text {"TTL": followed by the number TTL with {"TTL":" followed by the formatted
	 * expireTime and a closing quote. So {"TTL":60,...} becomes {"TTL":"<time>",...}. The match is
	 * textual, so TTL must follow the brace directly with no space.
	 */
	public static String saveExpireTime(String data, int TTL, Date expireTime) {
		StringBuilder newTTLSB = new StringBuilder("{\"TTL\":");
		newTTLSB.append("\"");

		String ttlText = "{\"TTL\":" + TTL;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String expireText = newTTLSB.append(sdf.format(expireTime)).append("\"")
				.toString();

		return data.replace(ttlText, expireText);
	}
}
