/*
 * Stand-in for ShareSDK's OnekeyShare share sheet (a social sharing SDK that no registry serves).
 * Written from this app's callers only (EventsInfoFragment, EventsInfoSubFragment,
 * OffersInfoFragment, OffersInfoSubFragment). Each setter stores its value; show() sends nothing
 * over the network but keeps the fields that would be shared, which a run or test reads with
 * getLastShared().
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class OnekeyShare {

	private static final String TAG = "OnekeyShare";

	private static volatile Map<String, String> sLastShared = null;

	/** The fields set so far, by setter name ("title", "text", "platform", ...). */
	private final Map<String, String> mFields = new LinkedHashMap<String, String>();

	public OnekeyShare() {
	}

	/** Icon (a drawable resource id) and title of the notification shown while sharing. */
	public void setNotification(int icon, String title) {
		mFields.put("notificationIcon", String.valueOf(icon));
		mFields.put("notificationTitle", title);
	}

	public void setTitle(String title) {
		mFields.put("title", title);
	}

	public void setTitleUrl(String url) {
		mFields.put("titleUrl", url);
	}

	public void setText(String text) {
		mFields.put("text", text);
	}

	public void setImageUrl(String url) {
		mFields.put("imageUrl", url);
	}

	public void setUrl(String url) {
		mFields.put("url", url);
	}

	public void setComment(String comment) {
		mFields.put("comment", comment);
	}

	public void setSite(String site) {
		mFields.put("site", site);
	}

	public void setSiteUrl(String url) {
		mFields.put("siteUrl", url);
	}

	public void setVenueName(String name) {
		mFields.put("venueName", name);
	}

	public void setVenueDescription(String desc) {
		mFields.put("venueDescription", desc);
	}

	/** Share at once, without the editing page. */
	public void setSilent(boolean silent) {
		mFields.put("silent", String.valueOf(silent));
	}

	/** The platform to share to; a later call replaces an earlier one. */
	public void setPlatform(String platform) {
		mFields.put("platform", platform);
	}

	/** Shares the fields set so far: here they are kept as the last share. */
	public void show(Context context) {
		Map<String, String> shared = Collections.unmodifiableMap(new LinkedHashMap<String, String>(mFields));
		sLastShared = shared;
		Log.i(TAG, "share " + shared);
	}

	/** The fields of the last show(), by setter name, or null if nothing was shown yet. */
	public static Map<String, String> getLastShared() {
		return sLastShared;
	}

	public static void clearLastShared() {
		sLastShared = null;
	}
}
