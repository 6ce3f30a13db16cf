/*
 * Confirm/cancel dialog fragment whose box is sized from the screen width rather than taken from
 * the layout file. The tips text and both click listeners are held in fields and applied once in
 * onCreateDialog, so they must be set before the dialog is shown. Touches outside the box do not
 * cancel it.
 */
package net.bribetra.smartmallmobile.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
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

public class MyAlertDialog extends DialogFragment {

	public static final String TAG = "MyAlertDialog";

	private View.OnClickListener mConfirmListener = null;
	private View.OnClickListener mCancelListener = null;
	private String mTips;
	
	public static MyAlertDialog newInstance() {
		MyAlertDialog f = new MyAlertDialog();

       Bundle args = new Bundle();
       f.setArguments(args);

       return f;
	}	
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {		
    	View v = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_layout, null, false);
    	
    	RelativeLayout dialog = (RelativeLayout)v.findViewById(R.id.alert_dialog);
    	LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)dialog.getLayoutParams();
    	// Box width is 70% of the screen and its height is width/1.2; on a 1080-pixel-wide screen
    	// that is 756 by 630.
    	ll.width = (int)(ScreenUtil.getWidth() * 0.7);
    	ll.height = (int)(ll.width / 1.2);
    	dialog.setLayoutParams(ll);
    	
    	int alertWidth = ll.width;
    	int alertHeight = ll.height;
    	
    	LinearLayout tipsLayout = (LinearLayout)v.findViewById(R.id.tips_layout);
    	RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)tipsLayout.getLayoutParams();
    	rl.width = alertWidth;
    	// The tips area takes 73% of the box height; 630 × 0.73 = 459.9, truncated to 459.
    	rl.height = (int)(alertHeight * 0.73);
    	tipsLayout.setLayoutParams(rl);
    	
    	TextView tv = (TextView)v.findViewById(R.id.tips);
    	LinearLayout.LayoutParams tll = (LinearLayout.LayoutParams)tv.getLayoutParams();
    	// Padding is 7% of the box width on every side of the text, e.g. 52 for 756, so the text
    	// width is 756 - 104 = 652.
    	int padding = (int)(alertWidth * 0.07);
    	tll.width = alertWidth - (padding * 2);
    	tll.leftMargin = padding;
    	tll.rightMargin = padding;
    	tll.topMargin = padding;
    	tll.bottomMargin = padding;
    	tv.setLayoutParams(tll);

    	TextView confirmTv = (TextView)v.findViewById(R.id.confirm);
    	LinearLayout.LayoutParams cll = (LinearLayout.LayoutParams)confirmTv.getLayoutParams();
    	// Each button is 40% of the box width, with a height of 0.386 of that width, e.g. 302 by
    	// 116 for a 756-wide box. Only confirm gets a right margin, the same 7% as the text
    	// padding.
    	cll.width = (int)(alertWidth * 0.4);
    	cll.height = (int)(cll.width * 0.386);
    	cll.rightMargin = (int)(alertWidth * 0.07);
    	confirmTv.setLayoutParams(cll);
    	
    	TextView cancelTv = (TextView)v.findViewById(R.id.cancel);
    	LinearLayout.LayoutParams call = (LinearLayout.LayoutParams)cancelTv.getLayoutParams();
    	call.width = (int)(alertWidth * 0.4);
    	call.height = (int)(call.width * 0.386);
    	cancelTv.setLayoutParams(call);
    	
    	tv.setText(mTips);
    	confirmTv.setOnClickListener(mConfirmListener);
    	cancelTv.setOnClickListener(mCancelListener);
    	
    	// The builder's dialog is shown first, then its window content is replaced by the inflated
    	// view, centred, with the screen behind it left undimmed.
    	AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
    	ad.show();
    	Window window = ad.getWindow();
    	window.setGravity(Gravity.CENTER);
    	window.setContentView(v);
    	window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	ad.setCanceledOnTouchOutside(false);
    	
		return ad;
	}    

	public void setConfirmButtonListener(View.OnClickListener l) {
		mConfirmListener = l;
	}
	
	public void setCancelButtonListener(View.OnClickListener l) {
		mCancelListener = l;
	}
	
    public void setTips(String tips) {
    	mTips = tips;
    }
}
