/*
 * Image carousel with up to three indicator dots. A MyGallery backed by ShopGalleryAdapter shows
 * the images, and a Handler advances the selection every five seconds while more than one image is
 * set. setResource swaps the data, stops the timer, and installs or removes the selection and
 * touch listeners depending on the image count. Each selection change updates the dots and
 * restarts the timer, a touch pauses the timer, and window attach and detach start and stop it.
 */
package net.bribetra.smartmallmobile.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.bribetra.smartmallmobile.ui.adapter.ShopGalleryAdapter;
import net.bribetra.smartmallmobilehospital.R;

public class GalleryWithIndicatorView extends LinearLayout {
	public static final String TAG = "GalleryWithIndicatorView";
	
	/**
	 * Delay in milliseconds between automatic advances.
	 */
	private static final int FLING_DELAY = 5000;
	
	private LinearLayout mDotLayout;
	
	private ImageView mDot1;
	
	private ImageView mDot2;

	private ImageView mDot3;
	
	private Drawable mDotSel;
	
	private Drawable mDotUnSel;
	
	private String[] mImages;
	
	private MyGallery mGallery;
	
	private ShopGalleryAdapter mAdapter;

	private Handler mHandler = null;
		
	/**
	 * Moves the selection one item forward. The resulting onItemSelected call schedules this
	 * runnable again, which keeps the carousel turning.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			int pos = mGallery.getSelectedItemPosition();
			pos++;
			mGallery.setSelection(pos);
		}
		
	};
	
	public GalleryWithIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.gallery_with_indicator_layout, this, true);
		initView(context);
	}
	
	/**
	 * 初始化资源
	 * @param context 上下文
	 */
	private void initView(Context context) {
		mHandler = new Handler();
		
		// 初始化背景图片
		mDotSel = context.getResources().getDrawable(R.drawable.pointbg);
		mDotUnSel = context.getResources().getDrawable(R.drawable.point);
		
		// 初始化adapter
		mGallery = (MyGallery)findViewById(R.id.gallery);	
		// A single-slot placeholder gives the adapter data before setResource is called. With
		// length 1 the gallery gets no listeners and the dots stay hidden.
		String[] images = new String[1];
		mAdapter = new ShopGalleryAdapter(context, images);
		mGallery.setAdapter(mAdapter);
		setGalleryProperty(images.length);
		
		// 初始化点
		mDot1 = (ImageView)findViewById(R.id.dot_1);
		mDot2 = (ImageView)findViewById(R.id.dot_2);
		mDot3 = (ImageView)findViewById(R.id.dot_3);
		mDotLayout = (LinearLayout)findViewById(R.id.rl01);
		showDots(images.length);
	}
	
	/**
	 * 设置资源
	 * @param images 图片
	 */
	public void setResource(String[] images) {
		// 停止轮播
		stopAutoFling();
		
		// mImages must be set before setGalleryProperty, because the selection listener installed
		// there reads its length.
		mImages = images;
		mAdapter.setData(mImages);
		setGalleryProperty(mImages.length);
		showDots(mImages.length);
	}
	
	/**
	 * 刷新资源
	 */
	public void refreshResource() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 设置Gallery属性
	 */
	private void setGalleryProperty(int length) {
		if(length>1){
			mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// Maps the gallery position to an image index. With 3 images, position 3001
					// gives index 1.
					pos = pos % mImages.length;
					switchDots(pos);
					startAutoFling();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			mGallery.setOnTouchListener(new OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        switch (event.getAction()) {
			        	case MotionEvent.ACTION_DOWN:
			        		stopAutoFling();
			        		break;
			        	case MotionEvent.ACTION_UP:
			        	case MotionEvent.ACTION_CANCEL:
			        		startAutoFling();
			        }
			        
			        // Returning false lets the gallery still handle the touch for scrolling.
			        return false;
			    }
			});
			
			// length × 1000 is a multiple of length, so the first selection maps to index 0. With
			// 3 images the start position is 3000.
			mGallery.setSelection(length * 1000);
		}else{
			mGallery.setOnItemSelectedListener(null);
			mGallery.setOnTouchListener(null);
			mGallery.setSelection(0);
		}
	}
	
	/**
	 * 显示点
	 */
	private void showDots(int length) {
		// Dots show only for two or more images, and with two the third dot is hidden.
		if (length > 1) {
			mDotLayout.setVisibility(View.VISIBLE);

			mDot1.setVisibility(View.VISIBLE);
			mDot2.setVisibility(View.VISIBLE);
			mDot3.setVisibility(View.VISIBLE);
			if (length == 1) {
				mDot2.setVisibility(View.GONE);
				mDot3.setVisibility(View.GONE);
			} else if (length == 2) {
				mDot3.setVisibility(View.GONE);
			} 
		}
		else {
			mDotLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 切换点
	 * @param selected 选择的点下标
	 */
	private void switchDots(int selected) {
		mDot1.setBackgroundDrawable(mDotUnSel);
		mDot2.setBackgroundDrawable(mDotUnSel);
		mDot3.setBackgroundDrawable(mDotUnSel);
		
		// Index 0 lights the first dot and index 1 the second. Any other index lights the third.
		if (selected == 0) {
			mDot1.setBackgroundDrawable(mDotSel);
		}
		else if (selected == 1) {
			mDot2.setBackgroundDrawable(mDotSel);
		}
		else {
			mDot3.setBackgroundDrawable(mDotSel);
		}
	}
	
	/**
	 * 启动定时滚动功能
	 */
	private void startAutoFling() {
		// Removing the runnable first keeps at most one advance pending.
		stopAutoFling();
		mHandler.postDelayed(mRunnable, FLING_DELAY);
	}
	
	/**
	 * 停止定时滚动功能
	 */
	private void stopAutoFling() {
		mHandler.removeCallbacks(mRunnable);
	}
	
	/**
	 * 页面离开时停止轮播，回来时重新开始
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts only when the last setResource gave more than one image, which matches when the
		// selection listener exists.
		if (mImages != null && mImages.length > 1) {
			startAutoFling();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		stopAutoFling();
		super.onDetachedFromWindow();
	}
}
