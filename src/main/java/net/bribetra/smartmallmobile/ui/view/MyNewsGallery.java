/*
 * Adds nothing to MyGallery but its own TAG and a constructor that passes the XML attributes
 * straight through.
 */
package net.bribetra.smartmallmobile.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The news gallery inside gallery_withnews_indicator_layout: a MyGallery, moving one item a fling.
 */
public class MyNewsGallery extends MyGallery {

	public static final String TAG = "MyNewsGallery";

	public MyNewsGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
