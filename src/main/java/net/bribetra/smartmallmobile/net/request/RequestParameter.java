/*
 * Keeps parameters and headers as ordered name lists beside name-to-value maps. A name enters its
 * list only the first time it is added, so adding it again replaces the value but keeps its place.
 * Example: a=1, b=2, a=3 gives the names [a, b] with a=3.
 */
package net.bribetra.smartmallmobile.net.request;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parameters and headers of one request, kept in the order they were added. A GET sends the
 * parameters in the query string; a POST sends the "json" parameter as its body.
 */
public class RequestParameter {
	public static final String TAG = "RequestParameter";

	private ArrayList<String> mParamNames = new ArrayList<String>();
	private HashMap<String, String> mParams = new HashMap<String, String>();
	private ArrayList<String> mHeaderNames = new ArrayList<String>();
	private HashMap<String, String> mHeaders = new HashMap<String, String>();

	public void addParam(String name, String value) {
		if (!mParams.containsKey(name)) {
			mParamNames.add(name);
		}
		mParams.put(name, value);
	}

	public ArrayList<String> getParamNames() {
		// This returns the stored list itself, so a caller's change to the list changes what is
		// sent.
		return mParamNames;
	}

	public String getParamValue(String name) {
		// Returns null for an unknown name, or for a name that was added with a null value.
		return mParams.get(name);
	}

	public void addHeader(String name, String value) {
		if (!mHeaders.containsKey(name)) {
			mHeaderNames.add(name);
		}
		mHeaders.put(name, value);
	}

	/**
	 * Never null: an empty list when no header was added.
	 */
	public ArrayList<String> getHeaderNames() {
		return mHeaderNames;
	}

	public String getHeaderValue(String name) {
		return mHeaders.get(name);
	}
}
