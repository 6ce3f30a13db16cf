/*
 * Brief tip dialog that closes itself one second after creation and, unless cancelled first, asks
 * the main activity's back controller to go back for the named fragment. A single Runnable does
 * both jobs; cancel reuses it with mPaused set, so the dialog is dismissed at once without going
 * back.
 */
package net.bribetra.smartmallmobile.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobilehospital.R;

public class MyBackDialog extends DialogFragment {

	public static final String TAG = "MyBackDialog";

	/**
	 * Set by cancel so that the pending Runnable skips replaceBack; the Runnable clears it again
	 * after dismissing.
	 */
	private boolean mPaused = false;
	private String mTips;
	private String mFragmentName = null;
    private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
    private Handler mHandler;
	private Runnable mRunnable = new Runnable() {
		public void run() {
	    	// Going back needs both a clear pause flag and a controller from
	    	// setFragmentBackController; the dialog is dismissed either way.
	    	if (!mPaused && mFragmentBackController != null) {
	    		mFragmentBackController.replaceBack(mFragmentName);
	    	}
			dismissAllowingStateLoss();
			mPaused = false;
		}
	};
	
	public static MyBackDialog newInstance() {
		MyBackDialog f = new MyBackDialog();

       Bundle args = new Bundle();
       f.setArguments(args);

       return f;
	}	

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {		
    	View v = getActivity().getLayoutInflater().inflate(R.layout.tips_dialog_layout, null, false);
    	
    	RelativeLayout dialog = (RelativeLayout)v.findViewById(R.id.tips_dialog);
    	LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)dialog.getLayoutParams();
    	ll.width = (int)(ScreenUtil.getWidth() * 0.7);
    	// Box is 70% of the screen width and width/1.96 high, e.g. 756 by 385 on a 1080-pixel-wide
    	// screen.
    	ll.height = (int)(ll.width / 1.96);
    	dialog.setLayoutParams(ll);
    	    	    	
    	TextView tv = (TextView)v.findViewById(R.id.tips);
    	tv.setText(mTips);
    	
    	AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
    	ad.show();
    	Window window = ad.getWindow();
    	window.setGravity(Gravity.CENTER);
    	window.setContentView(v);
    	window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	ad.setCanceledOnTouchOutside(false);

    	// The Handler binds to the looper of the thread running onCreateDialog, so the timed
    	// Runnable runs back on that thread.
    	if (mHandler == null) {
    		mHandler = new Handler();
    	}
    	
    	mHandler.postDelayed(mRunnable, 1000);
    	
		return ad;
	}

    /**
     * A dialog that goes away before its second is up (its activity ends, or it is cancelled)
     * leaves no run behind to go back or dismiss it, and the next showing starts fresh.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (mHandler != null) {
    		mHandler.removeCallbacks(mRunnable);
    	}
    	mPaused = false;
    }
    
    public void cancel() {
    	mPaused = true;
    	
    	// Only valid after onCreateDialog has created the Handler. Dropping the timed run before
    	// posting it again means the dismissal happens once, right away, with the back step
    	// skipped.
    	mHandler.removeCallbacks(mRunnable);
    	
    	mHandler.post(mRunnable);
    }

    public void setFragmentBackController(MainFragmentActivity.FragmentBackController c, String name) {
    	mFragmentBackController = c;
    	mFragmentName = name;
    }
    
    public void setTips(String tips) {
    	mTips = tips;
    }
}
