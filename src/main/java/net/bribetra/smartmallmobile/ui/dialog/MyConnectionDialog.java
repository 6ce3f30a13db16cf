/*
 * Confirm/cancel prompt added straight to the WindowManager as a system-alert window rather than
 * through an activity or fragment, so it is shown and removed by hand. initDialog builds the view
 * and the window parameters and must run before showDialog or hideDialog do anything. mIsShowing
 * keeps show and hide paired, so the view is added or removed at most once per showing. The back
 * key, caught by the view itself, hides the dialog.
 */
package net.bribetra.smartmallmobile.ui.dialog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobilehospital.R;

public class MyConnectionDialog {
	
	public static final String TAG = "MyConnectionDialog";

	private Context mContext;
	private DialogView mDialogView = null;
	private WindowManager mWindowManager = null;
	private WindowManager.LayoutParams mLayoutParams = null;
	/**
	 * Guards addView and removeView, so repeated show or hide calls do nothing.
	 */
	private boolean mIsShowing = false;

	/**
	 * An inner, non-static class, so it can read the outer dialog's context for the tips string.
	 * The alert layout is inflated into this LinearLayout, which is why the box's params cast to
	 * LinearLayout's LayoutParams.
	 */
	public class DialogView extends LinearLayout {

		/**
		 * Set on a back-key press, so only a release that follows a press seen here closes the
		 * dialog.
		 */
		private boolean isKeyBackDown = false;
		private MyConnectionDialog mDialog = null;
		private TextView mConfirmTv;
		private TextView mCancelTv;
		private int mWidth;
		private int mHeight;

		public DialogView(Context context) {
			super(context);

			initView(context);
		}

		private void initView(Context context) {
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.alert_dialog_layout, DialogView.this);

			RelativeLayout dialog = (RelativeLayout) DialogView.this
					.findViewById(R.id.alert_dialog);
			LayoutParams ll = (LayoutParams) dialog.getLayoutParams();
			// Box is 70% of the screen width and width/1.2 high; initDialog also uses these sizes
			// as the window's size.
			ll.width = (int) (ScreenUtil.getWidth() * 0.7);
			ll.height = (int) (ll.width / 1.2);
			dialog.setLayoutParams(ll);

			mWidth = ll.width;
			mHeight = ll.height;

			LinearLayout tipsLayout = (LinearLayout) DialogView.this
					.findViewById(R.id.tips_layout);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tipsLayout
					.getLayoutParams();
			rl.width = mWidth;
			rl.height = (int) (mHeight * 0.73);
			tipsLayout.setLayoutParams(rl);

			TextView tv = (TextView) DialogView.this.findViewById(R.id.tips);
			LinearLayout.LayoutParams tll = (LinearLayout.LayoutParams) tv
					.getLayoutParams();
			// Same proportions as the fragment alert dialog: 7% padding around the tips, and
			// buttons 40% of the box width and 0.386 as tall as they are wide.
			int padding = (int) (mWidth * 0.07);
			tll.width = mWidth - (padding * 2);
			tll.leftMargin = padding;
			tll.rightMargin = padding;
			tll.topMargin = padding;
			tll.bottomMargin = padding;
			tv.setLayoutParams(tll);

			mConfirmTv = (TextView) DialogView.this.findViewById(R.id.confirm);
			LinearLayout.LayoutParams cll = (LinearLayout.LayoutParams) mConfirmTv
					.getLayoutParams();
			cll.width = (int) (mWidth * 0.4);
			cll.height = (int) (cll.width * 0.386);
			cll.rightMargin = (int) (mWidth * 0.07);
			mConfirmTv.setLayoutParams(cll);

			mCancelTv = (TextView) DialogView.this.findViewById(R.id.cancel);
			LinearLayout.LayoutParams call = (LinearLayout.LayoutParams) mCancelTv
					.getLayoutParams();
			call.width = (int) (mWidth * 0.4);
			call.height = (int) (call.width * 0.386);
			mCancelTv.setLayoutParams(call);

			tv.setText(MyConnectionDialog.this.mContext.getString(R.string.change_connection_tips));
		}

		public void setDialog(MyConnectionDialog dialog) {
			mDialog = dialog;
		}

		public void setConfirmBtnListener(OnClickListener l) {
			mConfirmTv.setOnClickListener(l);
		}

		public void setCancelBtnListener(OnClickListener l) {
			mCancelTv.setOnClickListener(l);
		}

		public int getViewWidth() {
			return mWidth;
		}

		public int getViewHeight() {
			return mHeight;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Back-key events are consumed here on both press and release; every other key goes
			// through the normal dispatch.
			boolean result = true;

			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					isKeyBackDown = true;
				} else if (event.getAction() == KeyEvent.ACTION_UP
						&& isKeyBackDown) {
					if (mDialog != null) {
						mDialog.hideDialog();
					}
					isKeyBackDown = false;
				}
			} else {
				result = super.dispatchKeyEvent(event);
			}

			return result;
		}
	}

	public MyConnectionDialog(Context context) {
		mContext = context;
	}

	public void initDialog(View.OnClickListener confirmLsn,
			View.OnClickListener cancelLsn) {
		// setDialog links the view back to this object so its back-key handling can call
		// hideDialog.
		mDialogView = new DialogView(mContext);
		mDialogView.setDialog(this);
		mDialogView.setConfirmBtnListener(confirmLsn);
		mDialogView.setCancelBtnListener(cancelLsn);

		// The window is exactly the box's size, placed at offset 0,0 and centred by gravity; the
		// TRANSLUCENT pixel format lets any transparent parts of the layout show through.
		mLayoutParams = new WindowManager.LayoutParams(mDialogView.getViewWidth(),
				mDialogView.getViewHeight(), 0, 0,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.CENTER;

		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
	}

	public void showDialog() {
		if (mWindowManager != null && !mIsShowing) {
			mIsShowing = true;
			mWindowManager.addView(mDialogView, mLayoutParams);
		}
	}

	public void hideDialog() {
		if (mWindowManager != null && mIsShowing) {
			mIsShowing = false;
			mWindowManager.removeView(mDialogView);
		}
	}
}
