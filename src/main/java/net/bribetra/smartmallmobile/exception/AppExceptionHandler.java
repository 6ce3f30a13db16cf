/*
 * Puts up a crash prompt and, when its button is pressed, closes the prompt, stops the prompt
 * thread's message loop and kills the process. handleException builds the dialog with closeApp as
 * its click handler and shows it. closeApp then works only from the clicked view and the context
 * given at construction.
 */
package net.bribetra.smartmallmobile.exception;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows the crash prompt (PromptDialog) after StatisticsCore has recorded an uncaught exception.
 * MainFragmentActivity.MyExceptionCallbackHandler creates it on a fresh thread that runs a Looper,
 * so the prompt's window belongs to that thread.
 */
public class AppExceptionHandler {
	public final static String TAG = "AppExceptionHandler";

	private Context mContext;
	private PromptDialog mPromptDlg = null;

	public AppExceptionHandler(Context context) {
		mContext = context;
	}

	/**
	 * 显示异常提示框. Its close button ends the program: after an uncaught exception the app is
	 * not in a usable state, and StatisticsCore has already saved the record for upload.
	 */
	public void handleException() {
		// Each call builds a fresh dialog, and the field keeps only the latest one.
		mPromptDlg = new PromptDialog(mContext);
		mPromptDlg.initDialog(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeApp(v);
			}
		});
		mPromptDlg.show();
	}

	/**
	 * PromptDialog has no hide method. The clicked view's root is the view that show() added to
	 * the WindowManager, so removing it closes the prompt. It is removed at once, because quitting
	 * the looper below drops any removal still queued on it.
	 */
	private void closeApp(View clicked) {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.removeViewImmediate(clicked.getRootView());

		// 结束提示框线程的消息循环 (never the main thread's)
		Looper looper = Looper.myLooper();
		// myLooper() is null on a thread without a loop, and the main looper is left alone because
		// quitting it throws.
		if (looper != null && looper != Looper.getMainLooper()) {
			looper.quit();
		}

		// 退出程序
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
