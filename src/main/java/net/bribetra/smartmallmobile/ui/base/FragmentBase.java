/*
 * Base fragment that keeps one reusable Toast and one progress dialog, cancels pool work by this
 * fragment's name on destroy, and holds a root view and a detach flag set by the caller. The toast
 * is made on resume. On pause both the toast and any shown progress dialog are cleared, so neither
 * lingers after the fragment leaves the screen.
 */
package net.bribetra.smartmallmobile.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.dialog.MyProgressDialog;

public class FragmentBase extends Fragment {

	public final static String TAG = "FragmentBase";
	
	private View mView = null;
	private Toast mToast = null;
	private MyProgressDialog mProgressDlg = null;
	private String mSelfName = "";
	/**
	 * Only stored and returned: the owner sets it with setDetach and reads it through isDetach.
	 */
	private boolean mDetached = false;
	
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
		cancelProgressDialog();
	}
	
	protected void setCustomView(View v) {
		mView = v;
	}
	
	protected View getCustomView() {
		return mView;
	}

	public void setDetach(boolean detach) {
		mDetached = detach;
	}
	
	public boolean isDetach() {
		return mDetached;
	}	

	protected void setSelfName(String name) {
		mSelfName = name;
	}
	
	protected void initToast() {
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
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
	
	protected void showToast(String msg, int duration) {
		initToast();
		mToast.setText(msg);
		mToast.setDuration(duration);
		mToast.show();
	}

	protected void showProgressDialog() {
		// Builds the dialog once and shows it only when it is not already added, so repeated calls
		// while it is visible do nothing.
		if (mProgressDlg == null || !mProgressDlg.isAdded()) {
			if (mProgressDlg == null) {
				mProgressDlg = MyProgressDialog.newInstance();
			}
			mProgressDlg.show(getFragmentManager(), "MyProgressDialog");
		}
	}
	
	protected void cancelProgressDialog() {
		// Skips dialogs that are not added; the state-loss variant lets this run from onPause
		// after the host's state may already be saved.
		if (mProgressDlg != null && mProgressDlg.isAdded()) {
			mProgressDlg.dismissAllowingStateLoss();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
