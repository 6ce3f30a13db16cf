/*
 * Floats a fixed-size progress panel with a cancel button as a system-alert window directly
 * through the WindowManager, rather than as a Dialog. The caller must call initDialog first, then
 * show, and later hideDialog. The inner view sizes itself from the screen width and reports that
 * size for the window layout. It also swallows the Back key, so the dialog closes only through the
 * cancel listener.
 */
package net.bribetra.smartmallmobile.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobilehospital.R;

public class DownLoadDialog {
	public static final String TAG = "DownLoadDialog";
	private Context mContext;
	private DialogView mDialogView = null;
	private WindowManager mWindowManager = null;
	private WindowManager.LayoutParams mLayoutParams = null;
	

	/**
	 * The view and window are not built here, so show and hideDialog do nothing until initDialog
	 * has run.
	 */
	public DownLoadDialog(Context context) {
		mContext = context;
	}

	public void initDialog(View.OnClickListener cancelLsn) {

		mDialogView = new DialogView(mContext);
		mDialogView.setCancelBtnListener(cancelLsn);
		// The window takes the pixel size computed in DialogView. TYPE_SYSTEM_ALERT lets it appear
		// above other windows.
		mLayoutParams = new WindowManager.LayoutParams(
				mDialogView.getViewWidth(), mDialogView.getViewHeight(), 0, 0,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.CENTER;
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		
	}

	public void show() {
			if(mWindowManager != null){
				mWindowManager.addView(mDialogView, mLayoutParams);
			}
	}

	/**
	 * removeView expects the view to be attached, so call this only after show.
	 */
	public void hideDialog() {
		if (mWindowManager != null) {
			mWindowManager.removeView(mDialogView);
		}
	}

	private class DialogView extends LinearLayout {
		private ProgressBar mProgressBar;
		private TextView mCancelTv;
		private int mWidth;
		private int mHeight;

		public DialogView(Context context) {
			super(context);
			initView(context);
		}

		private void initView(Context context) {
			LayoutInflater.from(context).inflate(R.layout.download_dialog, this);
			RelativeLayout dialogLayout = (RelativeLayout) findViewById(R.id.alert_dialog);
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) dialogLayout
					.getLayoutParams();
			// The panel is 70% of the screen width, with a 1.3 width-to-height ratio. A 1080-pixel
			// screen gives 756 × 581.
			ll.width = (int) (ScreenUtil.getWidth() * 0.7);
			ll.height = (int) (ll.width / 1.3);
			dialogLayout.setLayoutParams(ll);
			mWidth = ll.width;
			mHeight = ll.height;

			LinearLayout tipsLayout = (LinearLayout) findViewById(R.id.tips_layout);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tipsLayout
					.getLayoutParams();
			rl.width = mWidth;
			// The tips area takes 70% of the panel height, so 581 gives 406.
			rl.height = (int) (mHeight * 0.7);
			tipsLayout.setLayoutParams(rl);

			TextView tipsView = (TextView) findViewById(R.id.tips);
			LinearLayout.LayoutParams tipsParams = (LinearLayout.LayoutParams) tipsView
					.getLayoutParams();
			// Five percent of the panel width (37 for 756); it is used only as the cancel button's
			// top and bottom margins.
			int margin = (int) (mWidth * 0.05);
			tipsParams.width = mWidth;

			tipsParams.leftMargin = 0;
			tipsParams.rightMargin = 0;
			tipsParams.topMargin = 0;
			tipsParams.bottomMargin = 0;
			tipsView.setLayoutParams(tipsParams);

			// The bitmap is decoded only to read its dimensions, which the progress bar then
			// takes.
			Bitmap loadingBmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.loading1);
			mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
			LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) mProgressBar
					.getLayoutParams();
			progressParams.width = loadingBmp.getWidth();
			progressParams.height = loadingBmp.getHeight();
			mProgressBar.setLayoutParams(progressParams);

			mCancelTv = (TextView) findViewById(R.id.cancel);
			LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) mCancelTv
					.getLayoutParams();
			cancelParams.width = (int) (mWidth * 0.8);
			// For a panel 756 wide, the button is 604 wide and 604 × 0.386 × 0.45 ≈ 104 high.
			cancelParams.height = (int) (((int) (mWidth * 0.8)) * 0.386 * 0.45);
			cancelParams.topMargin = margin;
			cancelParams.bottomMargin = margin;
			mCancelTv.setLayoutParams(cancelParams);
		}

		public void setCancelBtnListener(OnClickListener lsn) {
			mCancelTv.setOnClickListener(lsn);
		}


		public int getViewWidth() {
			return mWidth;
		}

		public int getViewHeight() {
			return mHeight;
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) 
		{
			// Consuming Back means the key never closes or passes through the window.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
			{ 
				return true; 
			}
			
				return super.dispatchKeyEvent(event); 
		}
	}
}
