/*
 * Base activity that shares one reusable Toast across messages and, when destroyed, asks the
 * shared thread pool to cancel the work registered under this screen's name. The toast is made on
 * resume and is cancelled and dropped on pause or destroy, so no message outlives the visible
 * screen.
 */
package net.bribetra.smartmallmobile.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;

public class ActivityBase extends Activity {
	
	public final static String TAG = "ActivityBase";
	
	private Toast mToast = null;
	/**
	 * Key passed to cancelThreadByBelong in onDestroy; subclasses set it with setSelfName so that
	 * their own pool work is the work that gets cancelled.
	 */
	private String mSelfName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		
		cancelToast();
		
		DefaultThreadPool.getInstance().cancelThreadByBelong(mSelfName);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		initToast();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		cancelToast();
	}
	
	protected void setSelfName(String name) {
		mSelfName = name;
	}
	
	protected void initToast() {
		if (mToast == null) {
			mToast = Toast.makeText(ActivityBase.this, "", Toast.LENGTH_SHORT);
		}
	}
	
	protected void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
	}
	
	protected void showToast(String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Calls initToast first, so this still works after onPause has dropped the toast; each call
	 * overwrites the text and duration of the one instance.
	 */
	protected void showToast(String msg, int duration) {
		initToast();
		mToast.setText(msg);
		mToast.setDuration(duration);
		mToast.show();
	}
}
