/*
 * Creates tip dialogs through newInstance, which attaches an empty argument Bundle so that
 * getArguments() returns a bundle instead of null.
 */
package net.bribetra.smartmallmobile.ui.dialog;

import android.os.Bundle;

/**
 * Tips dialog that shows one message and closes itself after one second: MyBackDialog with no
 * back controller, so the page stays where it is.
 */
public class MyTipsDialog extends MyBackDialog {

	public static final String TAG = "MyTipsDialog";

	public static MyTipsDialog newInstance() {
		MyTipsDialog f = new MyTipsDialog();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}
}
