/*
 * Shows a modal reminder dialog while a looping beep plays, and ties the sound's lifetime to the
 * dialog and the activity. The OK button and onDestroy both go through stopBeep. stopBeep releases
 * the player once and clears the field, so a second call does nothing.
 */
package net.bribetra.smartmallmobile.remind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import net.bribetra.smartmallmobilehospital.R;

/**
 * Appointment alarm, started by CallAlarm when the time set in AppointmentReminderFragment comes.
 * Plays the beep until the user closes the alert with OK, which finishes the activity.
 */
public class Alarmalert extends Activity {
	public static final String TAG = "Alarmalert";

	private MediaPlayer mPlayer = null;
	private AlertDialog mDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 提示音: create() returns null when the sound cannot be played; the alert shows anyway.
		mPlayer = MediaPlayer.create(this, R.raw.beep);
		if (mPlayer != null) {
			mPlayer.setLooping(true);
			mPlayer.start();
		}

		// Not cancelable: only OK closes the alert, so the sound is always stopped through it.
		mDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.appicon)
				.setTitle("预约提醒")
				.setMessage("您预约的时间到了！")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopBeep();
						Alarmalert.this.finish();
					}
				})
				.create();
		mDialog.show();
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps its window from outliving the activity when the
		// activity is destroyed without OK being pressed.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		stopBeep();
		super.onDestroy();
	}

	private void stopBeep() {
		if (mPlayer != null) {
			// stop() throws IllegalStateException in some player states. release() still runs
			// after the catch.
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, "stop beep failed");
			}
			mPlayer.release();
			// Clearing the field makes the second call a no-op, which is the call from onDestroy
			// after OK.
			mPlayer = null;
		}
	}
}
