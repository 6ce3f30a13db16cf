/*
 * Stand-in for ShareSDK's core class ShareSDK (a social sharing SDK that no registry serves).
 * Written from this app's callers only (the event and offer info pages start it when their view is
 * made and stop it in onDestroy): it only keeps whether it is started.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private static volatile boolean sInitialised = false;

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
		sInitialised = true;
	}

	public static void stopSDK(Context context) {
		sInitialised = false;
	}

	/** Whether initSDK was called and stopSDK not since. */
	public static boolean isInitialised() {
		return sInitialised;
	}
}
