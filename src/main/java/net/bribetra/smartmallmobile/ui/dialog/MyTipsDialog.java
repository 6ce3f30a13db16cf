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

import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobilehospital.R;

/**
 * Tips dialog that shows one message and closes itself after one second. It is MyBackDialog
 * without the back navigation: the page stays where it is.
 */
public class MyTipsDialog extends DialogFragment {

	public static final String TAG = "MyTipsDialog";

	private String mTips;
	private Handler mHandler;
	/**
	 * Closes the dialog. A dialog already removed (for example dismissed by its page in onPause)
	 * is left alone.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			if (isAdded()) {
				dismissAllowingStateLoss();
			}
		}
	};

	public static MyTipsDialog newInstance() {
		MyTipsDialog f = new MyTipsDialog();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.tips_dialog_layout, null, false);

		RelativeLayout dialog = (RelativeLayout)v.findViewById(R.id.tips_dialog);
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)dialog.getLayoutParams();
		// Same box as MyBackDialog: 70% of screen width with a 1.96:1 ratio.
		ll.width = (int)(ScreenUtil.getWidth() * 0.7);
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

		if (mHandler == null) {
			mHandler = new Handler();
		}

		// The one-second timer restarts every time the dialog is created; a timer left from an
		// earlier showing is dropped so it cannot close this one early.
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 1000);

		return ad;
	}

	public void setTips(String tips) {
		mTips = tips;
	}
}
