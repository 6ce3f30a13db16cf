/*
 * Builds the app's title bar, made of a title text and left and right buttons, and exposes it
 * through the TitleController interface. The controller is created in onCreate, but its methods
 * use views that are bound only in onCreateView, so calling them before the view exists throws
 * NullPointerException. Other fragments obtain it with getTitleController and reset the text,
 * backgrounds, click listeners and visibility whenever they are shown.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.bribetra.smartmallmobilehospital.R;

public class TitleFragment extends Fragment {
	public static final String TAG = "TitleFragment";
	private View mView;
	private Button mLeftBtn;
	private Button mRightBtn;
	private TextView mTitle;
	private TitleController mTitleController;
	
	/**
	 * The text-and-background overloads replace text, background resource and click listener
	 * together; the boolean overloads only toggle visibility; the listener overloads only replace
	 * the listener.
	 */
	public static interface TitleController {
		public void setLeftButton(String text,int background,View.OnClickListener l);
		public void setRightButton(String text,int background,View.OnClickListener l);
		public void setTitle(String text);
		
		public void setLeftButton(boolean isVisible);
		public void setRightButton(boolean isVisible);
		public void setRightButton(View.OnClickListener l);
		public void setLeftButton(View.OnClickListener l);
		public void setTitleVisible(int visibility);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTitleController = new TitleController() {
			
			@Override
			public void setTitle(String text) {
				mTitle.setText(text);
			}
			
			@Override
			public void setLeftButton(String text,int background,View.OnClickListener l) {
				mLeftBtn.setText(text);
				mLeftBtn.setBackgroundResource(background);
				
				mLeftBtn.setOnClickListener(l);
			}
			
			@Override
			public void setRightButton(String text,int background,View.OnClickListener l) {
				mRightBtn.setText(text);
				mRightBtn.setBackgroundResource(background);
				
				mRightBtn.setOnClickListener(l);
			}
			
			@Override
			public void setLeftButton(boolean isVisible) {
				// Hiding uses INVISIBLE, so the button keeps its space in the layout.
				if (isVisible) {
					mLeftBtn.setVisibility(View.VISIBLE);
				}
				else {
					mLeftBtn.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void setRightButton(boolean isVisible) {
				if (isVisible) {
					mRightBtn.setVisibility(View.VISIBLE);
				}
				else {
					mRightBtn.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void setRightButton(View.OnClickListener l) {
				mRightBtn.setOnClickListener(l);
			}

			// View.VISIBLE shows the bar. Any other value, including View.INVISIBLE, hides it
			// with GONE and frees its space.
			@Override
			public void setTitleVisible(int visibility) {
				if (visibility==View.VISIBLE) {
					mView.setVisibility(View.VISIBLE);
				}
				else {
					mView.setVisibility(View.GONE);
				}				
			}

            @Override
            public void setLeftButton(View.OnClickListener l) {
                mLeftBtn.setOnClickListener(l);
            }
		};
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The views are looked up again on every view creation, so the controller always acts on
		// the current layout.
		mView = inflater.inflate(R.layout.title_layout, container, false);
		
		mLeftBtn = (Button)mView.findViewById(R.id.left_btn);
		mRightBtn = (Button)mView.findViewById(R.id.right_btn);
		mTitle = (TextView)mView.findViewById(R.id.title);
		
		return mView;
	}
	
	/**
	 * Returns null if called before onCreate.
	 */
	public TitleController getTitleController() {
		return mTitleController;
	}
}
