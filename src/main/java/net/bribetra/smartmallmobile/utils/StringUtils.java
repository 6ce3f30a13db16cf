/*
 * Blank tests for strings: isBlank treats only null and empty as blank, while isNotBlank also
 * rejects the literal "null".
 */
package net.bribetra.smartmallmobile.utils;

public class StringUtils {
	public static final String TAG = "StringUtils";
	
	public static boolean isBlank(String strSource) {
		return null == strSource || "".equals(strSource) ? true : false;
	}
	
	public static boolean isNotBlank(String strSource) {
		return null != strSource && !"".equals(strSource) && !"null".equals(strSource) ? true : false;
	}
	
}
