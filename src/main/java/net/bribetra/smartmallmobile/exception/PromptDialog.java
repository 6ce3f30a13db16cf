/*
 * Shows a blocking error prompt as its own window, added straight to the WindowManager as a
 * full-screen system-alert overlay with a centered dialog box. Every size is computed in code from
 * ScreenUtil's screen width and height rather than taken from the layout. initDialog must run
 * before show, since show does nothing while the WindowManager field is still null. The inner view
 * swallows the Back key, so the prompt can only be acted on through the cancel control's listener.
 */
package net.bribetra.smartmallmobile.exception;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobilehospital.R;

public class PromptDialog {
    public final static String TAG = "PromptDialog";

    private Context mContext;
    private WindowManager mWindowManager = null;
    private WindowManager.LayoutParams mLayoutParams = null;
    private DialogView mDialogView = null;

    public PromptDialog(Context context) {
        this.mContext = context;
    }


    /**
     * Builds the view first, because the window's size is read from it. The cancel listener is
     * attached before anything is shown.
     */
    public void initDialog(View.OnClickListener cancelLsn) {

        mDialogView = new DialogView(mContext);
        mDialogView.setCancelBtnListener(cancelLsn);

        // The window is exactly the full screen size recorded by DialogView. TYPE_SYSTEM_ALERT is
        // an overlay window type that Android allows only with the system-alert-window permission.
        // TRANSLUCENT lets the parts the layout leaves transparent show through.
        mLayoutParams = new WindowManager.LayoutParams(mDialogView.getViewWidth(),
                mDialogView.getViewHeight(),
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.CENTER;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Adds the same view instance on every call; before initDialog has run it silently does
     * nothing.
     */
    public void show() {
        if (mWindowManager != null) {
            mWindowManager.addView(mDialogView, mLayoutParams);
        }
    }

    private class DialogView extends LinearLayout {

        private int mWidth;
        private int mHeight;

        private TextView mCancelTv;
        private CheckBox mCheckBox;

        public DialogView(Context context) {
            super(context);
            initView(context);
        }

        /**
         * Inflating into this view makes every size below final before the constructor returns,
         * which is why getViewWidth and getViewHeight are valid right after construction.
         */
        private void initView(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.error_dialog, this);

            RelativeLayout dialogLayout = (RelativeLayout) findViewById(R.id.alert_bg);
            // alert_bg is a direct child of this LinearLayout, so its params are
            // LinearLayout.LayoutParams; it is stretched to cover the whole screen.
            LayoutParams ll = (LayoutParams) dialogLayout.getLayoutParams();
            ll.width = ScreenUtil.getWidth();
            ll.height = ScreenUtil.getHeight();
            dialogLayout.setLayoutParams(ll);

            RelativeLayout dialog = (RelativeLayout) findViewById(R.id.alert_dialog);
            RelativeLayout.LayoutParams dialogrl = (android.widget.RelativeLayout.LayoutParams) dialog
                    .getLayoutParams();
            // The box is 75% of the screen width, with a width-to-height ratio of 1.45, and is
            // centered by equal margins. For a 1080x1920 screen that gives width 810, height 558
            // (558.6 truncated), side margins 135 and top and bottom margins 681.
            dialogrl.width = (int) (ScreenUtil.getWidth() * 0.75);
            dialogrl.height = (int) (dialogrl.width / 1.45);
            int horizontalMargin = (ScreenUtil.getWidth() - dialogrl.width) / 2;
            int verticalMargin = (ScreenUtil.getHeight() - dialogrl.height) / 2;
            dialogrl.leftMargin = horizontalMargin;
            dialogrl.rightMargin = horizontalMargin;
            dialogrl.topMargin = verticalMargin;
            dialogrl.bottomMargin = verticalMargin;
            dialog.setLayoutParams(dialogrl);

            // These full-screen values, not the box size, become the window size used by
            // initDialog.
            mWidth = ll.width;
            mHeight = ll.height;
            int w = dialogrl.width;
            int h = dialogrl.height;

            LinearLayout tipsLayout = (LinearLayout) findViewById(R.id.tips_layout);
            RelativeLayout.LayoutParams rl = (android.widget.RelativeLayout.LayoutParams) tipsLayout
                    .getLayoutParams();
            rl.width = w;
            // The tips area takes 70% of the box height; with the 558 example that is 390.
            rl.height = (int) (h * 0.7);
            tipsLayout.setLayoutParams(rl);


            TextView tipsView = (TextView) findViewById(R.id.tips);
            LayoutParams tipsParams = (LayoutParams) tipsView.getLayoutParams();
            tipsParams.width = w;
            tipsParams.leftMargin = 0;
            tipsParams.rightMargin = 0;
            tipsParams.topMargin = 0;
            tipsParams.bottomMargin = 0;
            tipsView.setLayoutParams(tipsParams);

            TextView textView = (TextView) findViewById(R.id.error_msg);
            LayoutParams errorMsgParams = (LayoutParams) textView.getLayoutParams();
            // Margins set through LayoutParams are raw pixels, so these fixed gaps do not scale
            // with screen density.
            errorMsgParams.topMargin = 10;
            errorMsgParams.bottomMargin = 5;
            textView.setLayoutParams(errorMsgParams);

            mCheckBox = (CheckBox) findViewById(R.id.checkBox);
            LayoutParams checkBoxParams = (LayoutParams) mCheckBox.getLayoutParams();
            checkBoxParams.topMargin = 5;
            checkBoxParams.bottomMargin = 10;
            mCheckBox.setLayoutParams(checkBoxParams);

            mCancelTv = (TextView) findViewById(R.id.cancel);
            LayoutParams cancelParams = (LayoutParams) mCancelTv.getLayoutParams();
            // The cancel control is 80% of the box width, and its height is that width times 0.386
            // times 0.5. With an 810 box that is 648 wide and 125 high (125.06 truncated).
            cancelParams.width = (int) (w * 0.8);
            cancelParams.height = (int) (((int) (w * 0.8)) * 0.386 * 0.5);
            mCancelTv.setLayoutParams(cancelParams);

        }

        /**
         * mCancelTv exists by now because the constructor always runs initView first.
         */
        public void setCancelBtnListener(OnClickListener l) {
            mCancelTv.setOnClickListener(l);
        }


        public int getViewWidth() {
            return mWidth;
        }

        public int getViewHeight() {
            return mHeight;
        }

        /**
         * Back events are consumed, both key down and key up, so the prompt cannot be dismissed
         * with the Back key. All other keys go through normal dispatch.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

    }

}
