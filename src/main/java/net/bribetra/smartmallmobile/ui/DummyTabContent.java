/*
 * Hands TabHost a new, empty View for every tab tag, so switching tabs only changes the tab state
 * while the visible page is drawn elsewhere.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Content of the bottom tabs. The pages are fragments in R.id.content, not tab contents, so every
 * tab gets an empty view of zero size.
 */
public class DummyTabContent implements TabHost.TabContentFactory {
	public static final String TAG = "DummyTabContent";

	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		View v = new View(mContext);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
