package net.bribetra.smartmallmobile.net.request;

/**
 * Clean-up of reply text before it is parsed as JSON.
 */
public class RequestUtility {

	/**
	 * Drops a byte order mark and the control characters that JsonParser cannot read (raw
	 * control characters are not valid inside JSON strings, and outside them they are only
	 * whitespace).
	 */
	public static String replaceUselessChar(String json) {
		if (json == null) {
			return null;
		}
		return json.replaceAll("[\\x00-\\x1F\\x7F\\uFEFF]", "");
	}
}
