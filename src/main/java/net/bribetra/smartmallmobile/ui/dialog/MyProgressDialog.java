/*
 * Shows a centered loading dialog that does not dim the screen behind it. The dialog box is sized
 * from the screen width, and the progress bar is sized to the pixel size of the loading1 drawable.
 * It has no button and cannot be closed by touching outside, so the caller dismisses the fragment
 * itself.
 */
package net.bribetra.smartmallmobile.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobilehospital.R;

public class MyProgressDialog extends DialogFragment {
	public static final String TAG = "MyProgressDialog";
		
	/**
	 * 创建对话框
	 * @return 对话框
	 */
	public static MyProgressDialog newInstance() {
		MyProgressDialog dlg = new MyProgressDialog();
		Bundle args = new Bundle();
		dlg.setArguments(args);
		return dlg;
	}
	
	/**
	 * 创建对话框
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View contentView = getActivity().getLayoutInflater().inflate(
				R.layout.progress_dialog_layout, null, false);
		
		RelativeLayout dialog = (RelativeLayout) contentView.findViewById(R.id.progress_dialog);
		
		// size the dialog relative to the screen width
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)dialog.getLayoutParams();
		// On a 1000 px wide screen the width is 700 and the height 357 (700 / 1.96, truncated).
		param.width = (int)(ScreenUtil.getWidth()*0.7);
		param.height = (int)(param.width  / 1.96);
		dialog.setLayoutParams(param);

		// The bitmap is used only for its width and height, so the bar matches the frame image
		// size.
		Bitmap loadingBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.loading1);
		
		int progressBarWidth = loadingBitmap.getWidth();

		ProgressBar progressbar= (ProgressBar) contentView.findViewById(R.id.ProgressBar);
		
		param = (LinearLayout.LayoutParams)progressbar.getLayoutParams();  
		param.width=progressBarWidth;
		param.height=loadingBitmap.getHeight();
		progressbar.setLayoutParams(param);

		AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		// show() comes first so that the custom content set below replaces the AlertDialog's own.
		dlg.show();
		   
		Window window = dlg.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setContentView(contentView); 
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dlg.setCanceledOnTouchOutside(false);
		
		return dlg;
	}
}
