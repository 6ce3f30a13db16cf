/*
 * Fragment-activity form of the plain base activity, with one reusable Toast made on resume and
 * dropped on pause or destroy, and pool work cancelled by this screen's name on destroy. It adds
 * one kept progress dialog shown through the support fragment manager. Unlike the fragment base,
 * pausing does not dismiss that dialog, so callers pair showProgressDialog with
 * dismissProgressDialog themselves.
 */
package net.bribetra.smartmallmobile.ui.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.dialog.MyProgressDialog;

public class FragmentActivityBase extends FragmentActivity {

	public final static String TAG = "FragmentActivityBase";
	/**
	 * Name whose pool work onDestroy cancels; set it with setSelfName before the screen is
	 * destroyed.
	 */
	private String mSelfName = "";
	private Toast mToast = null;
	private MyProgressDialog mProgressDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		cancelToast();

		DefaultThreadPool.getInstance().cancelThreadByBelong(mSelfName);
	}

	@Override
	protected void onResume() {
		super.onResume();

		initToast();
	}

	@Override
	protected void onPause() {
		super.onPause();

		cancelToast();
	}

	protected void setSelfName(String name) {
		mSelfName = name;
	}

	protected void initToast() {
		if (mToast == null) {
			mToast = Toast.makeText(FragmentActivityBase.this, "", Toast.LENGTH_SHORT);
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
	 * Reuses the single toast, recreating it if onPause dropped it, so a new message replaces the
	 * visible one instead of queueing behind it.
	 */
	protected void showToast(String msg, int duration) {
		initToast();
		mToast.setText(msg);
		mToast.setDuration(duration);
		mToast.show();
	}

	/**
	 * The dialog instance is kept and shown again under the fixed tag "MyProgressDialog". As in
	 * FragmentBase, it is not shown a second time while it is already added.
	 */
	protected void showProgressDialog() {
		if (mProgressDlg == null) {
			mProgressDlg = MyProgressDialog.newInstance();
		}
		if (!mProgressDlg.isAdded()) {
			mProgressDlg.show(getSupportFragmentManager(), "MyProgressDialog");
		}
	}

	/**
	 * Does nothing if the dialog was never created; the instance is kept, so a later
	 * showProgressDialog reuses it.
	 */
	protected void dismissProgressDialog() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
	}

}
