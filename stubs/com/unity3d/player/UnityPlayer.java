/*
 * Stand-in for the Unity engine's Android player, UnityPlayer (the engine and the app's 3-D mall
 * map built with it are not rebuilt here; no registry serves them). Written from this app's only
 * caller, MapFragment: the player's view is a plain placeholder saying "3D 地图", the life-cycle
 * calls keep trivial state, and UnitySendMessage records every command the app sends to the 3-D
 * scene so that a run or test can read them with getSentMessages().
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	private static final String TAG = "UnityPlayer";

	/** Every message sent, as {gameObject, method, message}; guarded by itself. */
	private static final List<String[]> sSentMessages = new ArrayList<String[]>();

	private final Bundle mSettings = new Bundle();
	private final FrameLayout mView;
	private int mGlesMode = 0;
	private boolean mTrueColor8888 = false;
	private boolean mInitialised = false;
	private boolean mResumed = false;
	private boolean mQuit = false;
	private boolean mWindowFocus = false;
	private Configuration mConfiguration = null;

	public UnityPlayer(ContextWrapper context) {
		mView = new FrameLayout(context);
		mView.setBackgroundColor(0xFFE0E0E0);
		mView.setFocusable(true);
		TextView label = new TextView(context);
		label.setText("3D 地图");
		label.setTextColor(Color.BLACK);
		label.setTextSize(20);
		label.setGravity(Gravity.CENTER);
		mView.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The player's settings; MapFragment reads "gles_mode" (absent here, so its default). */
	public Bundle getSettings() {
		return mSettings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		mGlesMode = glesMode;
		mTrueColor8888 = trueColor8888;
		mInitialised = true;
		mQuit = false;
	}

	/** The view that shows the 3-D scene (here a placeholder). */
	public View getView() {
		return mView;
	}

	public void resume() {
		mResumed = true;
	}

	public void pause() {
		mResumed = false;
	}

	public void quit() {
		mResumed = false;
		mQuit = true;
	}

	public void windowFocusChanged(boolean hasFocus) {
		mWindowFocus = hasFocus;
	}

	public void configurationChanged(Configuration newConfig) {
		mConfiguration = newConfig == null ? null : new Configuration(newConfig);
	}

	public boolean isInitialised() {
		return mInitialised;
	}

	public int getGlesMode() {
		return mGlesMode;
	}

	public boolean isTrueColor8888() {
		return mTrueColor8888;
	}

	public boolean isResumed() {
		return mResumed;
	}

	public boolean isQuit() {
		return mQuit;
	}

	public boolean hasWindowFocus() {
		return mWindowFocus;
	}

	/** The last configuration passed to configurationChanged, or null. */
	public Configuration getConfiguration() {
		return mConfiguration;
	}

	/** Sends a message to a method of a game object of the scene: here it is recorded. Any thread. */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		synchronized (sSentMessages) {
			sSentMessages.add(new String[] {gameObject, method, message});
		}
		Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}

	/** A copy of the messages sent so far, oldest first, each {gameObject, method, message}. */
	public static List<String[]> getSentMessages() {
		synchronized (sSentMessages) {
			List<String[]> copy = new ArrayList<String[]>(sSentMessages.size());
			for (String[] sent : sSentMessages) {
				copy.add(sent.clone());
			}
			return copy;
		}
	}

	public static void clearSentMessages() {
		synchronized (sSentMessages) {
			sSentMessages.clear();
		}
	}
}
