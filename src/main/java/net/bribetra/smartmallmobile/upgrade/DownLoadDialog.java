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
	

	public DownLoadDialog(Context context) {
		mContext = context;
	}

	public void initDialog(View.OnClickListener cancelLsn) {

		mDialogView = new DialogView(mContext);
		mDialogView.setCancelBtnListener(cancelLsn);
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
			ll.width = (int) (ScreenUtil.getWidth() * 0.7);
			ll.height = (int) (ll.width / 1.3);
			dialogLayout.setLayoutParams(ll);
			mWidth = ll.width;
			mHeight = ll.height;

			LinearLayout tipsLayout = (LinearLayout) findViewById(R.id.tips_layout);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tipsLayout
					.getLayoutParams();
			rl.width = mWidth;
			rl.height = (int) (mHeight * 0.7);
			tipsLayout.setLayoutParams(rl);

			TextView tipsView = (TextView) findViewById(R.id.tips);
			LinearLayout.LayoutParams ll1 = (LinearLayout.LayoutParams) tipsView
					.getLayoutParams();
			int margin = (int) (mWidth * 0.05);
			ll1.width = mWidth;

			ll1.leftMargin = 0;
			ll1.rightMargin = 0;
			ll1.topMargin = 0;
			ll1.bottomMargin = 0;
			tipsView.setLayoutParams(ll1);

			Bitmap loadingBmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.loading1);
			mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
			LinearLayout.LayoutParams ll2 = (LinearLayout.LayoutParams) mProgressBar
					.getLayoutParams();
			ll2.width = loadingBmp.getWidth();
			ll2.height = loadingBmp.getHeight();
			mProgressBar.setLayoutParams(ll2);

			mCancelTv = (TextView) findViewById(R.id.cancel);
			LinearLayout.LayoutParams ll3 = (LinearLayout.LayoutParams) mCancelTv
					.getLayoutParams();
			ll3.width = (int) (mWidth * 0.8);
			ll3.height = (int) (((int) (mWidth * 0.8)) * 0.386 * 0.45);
			ll3.topMargin = margin;
			ll3.bottomMargin = margin;
			mCancelTv.setLayoutParams(ll3);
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
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
			{ 
				return true; 
			}
			
				return super.dispatchKeyEvent(event); 
		}
	}
}
