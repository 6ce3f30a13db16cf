/*
 * Static holder of the screen size, filled once by init from DisplayMetrics and read from
 * anywhere.
 */
package net.bribetra.smartmallmobile.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen size in pixels, given once at start-up and read to size dialogs, the tab cursor
 * and the Unity view.
 */
public class ScreenUtil {
	public static final String TAG = "ScreenUtil";

	/**
	 * Both values stay 0 until init runs, so any size computed before then comes out as 0.
	 */
	private static int mWidth = 0;
	private static int mHeight = 0;

	public static void init(Context context, DisplayMetrics dm) {
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
	}

	public static int getWidth() {
		return mWidth;
	}

	public static int getHeight() {
		return mHeight;
	}
}
