/*
 * Turns every fling into one left or right key press, so the gallery moves one item per fling.
 */
package net.bribetra.smartmallmobile.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The image gallery inside gallery_with_indicator_layout. A fling moves exactly one item, the way
 * the left and right keys do, instead of sliding over several items.
 */
public class MyGallery extends Gallery {

	public static final String TAG = "MyGallery";

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A finger moving right (positive velocity) brings the previous item in, like the left key.
		int keyCode;
		// A velocity of exactly 0 falls to the else branch and moves right.
		if (velocityX > 0) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Returning true marks the fling as handled; Gallery's own fling scroll never runs,
		// because super.onFling is not called.
		return true;
	}
}
