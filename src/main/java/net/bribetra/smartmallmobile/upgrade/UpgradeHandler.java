/*
 * Drives an app upgrade in three steps on the looper this handler is bound to. showUpgradeDialog
 * adds a prompt window; its confirm button removes the prompt and starts download. The download's
 * callbacks post DOWNLOAD_SUCC or DOWNLOAD_FAIL back to this handler, and handleMessage closes the
 * progress dialog and then either opens the package installer on the saved file or shows a failure
 * toast. mPromptView is set only while the prompt is shown; mDownLoadDlg and mPackageFile belong
 * to the current download.
 */
package net.bribetra.smartmallmobile.upgrade;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobilehospital.R;

/**
 * Runs the upgrade on the looper thread that UpdateVersionHelper prepares: asks the user (upgrade
 * now or later), downloads the package with DownLoadDialog's progress, then hands it to the
 * installer. Both windows are system alerts, as DownLoadDialog is, so no activity is needed.
 */
public class UpgradeHandler extends Handler {
	public static final String TAG = "UpgradeHandler";

	private static final int DOWNLOAD_SUCC = 1;
	private static final int DOWNLOAD_FAIL = 2;

	private Context mContext;
	private WindowManager mWindowManager;
	private View mPromptView = null;
	/**
	 * handleMessage uses this field without a null check, so messages may arrive only after
	 * download has created the dialog.
	 */
	private DownLoadDialog mDownLoadDlg = null;
	private String mPackageFile;

	public UpgradeHandler(Context context) {
		mContext = context;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public void showUpgradeDialog(final VersionEntity version) {
		mPromptView = LayoutInflater.from(mContext).inflate(R.layout.upgrade_dialog, null);
		((TextView) mPromptView.findViewById(R.id.tips)).setText(version.description);
		((Button) mPromptView.findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePrompt();
				download(version);
			}
		});
		((Button) mPromptView.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePrompt();
			}
		});
		// The width is 80% of the width from ScreenUtil, e.g. 864 px on a 1080 px screen, and 0 if
		// ScreenUtil was never initialised; the height wraps the content.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				(int) (ScreenUtil.getWidth() * 0.8), WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 0, PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.CENTER;
		mWindowManager.addView(mPromptView, lp);
	}

	private void hidePrompt() {
		// The null check makes a repeated call do nothing, so removeView is never given a view
		// that was already removed.
		if (mPromptView != null) {
			mWindowManager.removeView(mPromptView);
			mPromptView = null;
		}
	}

	/**
	 * The package is an "ofile": it goes to the app's folder on the SD card, where the installer
	 * can read it. The request runs on the app's thread pool.
	 */
	private void download(VersionEntity version) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(mContext, R.string.cannotfindsd, Toast.LENGTH_SHORT).show();
			return;
		}
		RequestMessage msg = new RequestMessage(version.file, Constants.GET, Constants.OFILE, new RequestParameter());
		msg.setBelong(TAG);
		// The local path is read from the request before it is sent, so the installer step later
		// knows which file to open.
		mPackageFile = msg.getLocalFile();

		mDownLoadDlg = new DownLoadDialog(mContext);
		mDownLoadDlg.initDialog(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request was marked with setBelong(TAG) above, and TAG is the key this cancel
				// uses.
				DefaultThreadPool.getInstance().cancelThreadByBelong(TAG);
				mDownLoadDlg.hideDialog();
			}
		});
		mDownLoadDlg.show();

		Net.getInstance().get(msg, new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				// The callbacks only post messages, so the UI work in handleMessage runs on this
				// handler's thread whichever thread reports the result.
				sendEmptyMessage(DOWNLOAD_SUCC);
			}

			@Override
			public void onFail(RequestFailResult result) {
				sendEmptyMessage(DOWNLOAD_FAIL);
			}
		});
	}

	@Override
	public void handleMessage(Message msg) {
		mDownLoadDlg.hideDialog();
		// Any message other than DOWNLOAD_SUCC is treated as a failure.
		if (msg.what == DOWNLOAD_SUCC) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(mPackageFile)), "application/vnd.android.package-archive");
			// This flag is needed because mContext need not be an activity, and an activity
			// started from a non-activity context must start in a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} else {
			Toast.makeText(mContext, R.string.downloadfiled, Toast.LENGTH_SHORT).show();
		}
	}
}
