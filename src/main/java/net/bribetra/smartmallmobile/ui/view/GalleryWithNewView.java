/*
 * Shows a horizontally scrolling news gallery with up to five dot indicators beneath it, and
 * advances it automatically every five seconds. setResource swaps in a new News list, then rewires
 * the gallery listeners and dot visibility for the new count. Selection changes restart the
 * auto-advance timer and move the highlighted dot. Touching the gallery pauses the timer. Tapping
 * an item sends that News item's fields as a string map to the fragment controller, if one has
 * been set.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.entity.News;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.adapter.NewsGalleryAdapter;
import net.bribetra.smartmallmobilehospital.R;

/**
 * The auto-advance, the touch listener and the click listener are wired only when there are at
 * least two items; a single item or an empty list leaves the gallery static.
 */
public class GalleryWithNewView extends LinearLayout {
	public static final String TAG = "GalleryWithIndicatorView";
	private Drawable mDotSel;
	private Drawable mDotUnSel;
	private MyNewsGallery mGallery;
	private NewsGalleryAdapter mAdapter;
	/**
	 * Both the adapter and the gallery listeners read this list, and the listeners map gallery
	 * positions back into it with a modulo, so it must be non-empty whenever they fire.
	 */
	private List<News> mImages = new ArrayList<News>();
	private LinearLayout mDotLayout;
	/**
	 * There are only five indicator dots, so only the first five items can ever get a highlighted
	 * dot.
	 */
	private ImageView mDot1;
	private ImageView mDot2;
	private ImageView mDot3;
	private ImageView mDot4;
	private ImageView mDot5;
	/**
	 * Delay in milliseconds between automatic advances.
	 */
	private static final int FLING_DELAY = 5000;
	
	/**
	 * replace fragment interface
	 */
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	
	/**
	 * Moves the selection forward by one. That selection fires onItemSelected, which calls
	 * startAutoFling and schedules this runnable again, so the gallery keeps advancing for as long
	 * as selections keep happening.
	 */
	private Runnable mRunnable = new Runnable() {
        public void run() {
            int position = mGallery.getSelectedItemPosition();
            position++;
            mGallery.setSelection(position);
        }
    };

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the view.
     */
    private Handler mHandler = new Handler();
    
	public GalleryWithNewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is attached to this view, which lets the findViewById calls in initView find
		// its children.
		LayoutInflater.from(context).inflate(R.layout.gallery_withnews_indicator_layout, this, true);
		initView(context);
	}

	
	private void initView(Context context) {
		mDotSel = context.getResources().getDrawable(R.drawable.pointbg);
		mDotUnSel = context.getResources().getDrawable(R.drawable.point);
		mGallery = (MyNewsGallery) findViewById(R.id.gallery);
		List<News> images = mImages;
		mAdapter = new NewsGalleryAdapter(context, images);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mGallery.setAdapter(mAdapter);
		// mImages is still empty at this point, so setGalleryProperty takes its static branch and
		// showDots hides the indicator until setResource supplies data.
		setGalleryProperty(images.size());
		
		mDot1 = (ImageView) findViewById(R.id.dot_1);
		mDot2 = (ImageView) findViewById(R.id.dot_2);
		mDot3 = (ImageView) findViewById(R.id.dot_3);
		mDot4 = (ImageView) findViewById(R.id.dot_4);
		mDot5 = (ImageView) findViewById(R.id.dot_5);
		mDotLayout = (LinearLayout) findViewById(R.id.rl01);
		showDots(images.size());
		
	}


	/**
	 * Stopping first ensures that no advance queued for the old list runs after the swap. The
	 * passed list becomes the shared list itself.
	 */
	public void setResource(List<News> images) {
		stopAutoFling();
		mImages = images;
		mAdapter.setData(mImages);
		setGalleryProperty(mImages.size());
		showDots(mImages.size());
	}


	/**
	 * Redraws the current items but does not reset the selection, the listeners or the dot count.
	 */
	public void refreshResource() {
		mAdapter.notifyDataSetChanged();
	}
	
	private void setGalleryProperty(int imageCount) {
		if (imageCount > 1) {
			mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// the gallery wraps around the image list, so map back to the image index
					int pos = position % mImages.size();
					switchDots(pos);
					// Restarting here gives every selection, whether from a swipe or from the
					// runnable, a full five seconds before the next advance.
					startAutoFling();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			// Returns false so the Gallery still gets the events and can scroll; this listener
			// only pauses the timer while the finger is down.
			mGallery.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						stopAutoFling();
						break;

					case MotionEvent.ACTION_UP:
						startAutoFling();
						break;

					// Falls through to the default break, so a cancelled gesture restarts the
					// timer just as a lift does.
					case MotionEvent.ACTION_CANCEL:
						startAutoFling();

					default:
						break;
					}

					return false;
				}
			});

			mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The position is reduced to an item index. Only indices 0 to 10 reach
					// PageJump; higher indices do nothing. For example, position 3002 with 3 items
					// opens item 2.
					switch(position%mImages.size())
					{
					case 0: PageJump(0);
							break;
					case 1: PageJump(1);
							break;
					case 2: PageJump(2);
							break;
					case 3: PageJump(3);
							break;
					case 4: PageJump(4);
							break;
					case 5: PageJump(5);
							break;
					case 6: PageJump(6);
							break;
					case 7: PageJump(7);
							break;
					case 8: PageJump(8);
							break;
					case 9: PageJump(9);
					break;
					case 10: PageJump(10);
							break;
					}
				}
			});

			// Starting far from zero lets the user scroll backwards as well as forwards. With 3
			// items the selection is 3000, and 3000 % 3 = 0, so item 0 is shown first.
			mGallery.setSelection(imageCount * 1000);
		} else {
			mGallery.setOnItemSelectedListener(null);
			mGallery.setOnTouchListener(null);
			mGallery.setSelection(0);
		}

	}

	/**
	 * Two to four items hide the unused trailing dots; five or more items show all five dots.
	 */
	private void showDots(int imageCount) {
		if (imageCount > 1) {
			mDotLayout.setVisibility(View.VISIBLE);
			mDot1.setVisibility(View.VISIBLE);
			mDot2.setVisibility(View.VISIBLE);
			mDot3.setVisibility(View.VISIBLE);
			mDot4.setVisibility(View.VISIBLE);
			mDot5.setVisibility(View.VISIBLE);
			if (imageCount == 1) {
				mDot2.setVisibility(View.GONE);
				mDot3.setVisibility(View.GONE);
				mDot4.setVisibility(View.GONE);
				mDot5.setVisibility(View.GONE);
			} else if (imageCount == 2) {
				mDot3.setVisibility(View.GONE);
				mDot4.setVisibility(View.GONE);
				mDot5.setVisibility(View.GONE);
			} else if (imageCount == 3) {
				mDot4.setVisibility(View.GONE);
				mDot5.setVisibility(View.GONE);
			} else if (imageCount == 4) {
				mDot5.setVisibility(View.GONE);
			}
		} else {
			mDotLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Every dot is reset first, so exactly one is highlighted for positions 0 to 4. For position 5
	 * and above, no dot is highlighted.
	 */
	private void switchDots(int position) {
		mDot1.setBackgroundDrawable(mDotUnSel);
		mDot2.setBackgroundDrawable(mDotUnSel);
		mDot3.setBackgroundDrawable(mDotUnSel);
		mDot4.setBackgroundDrawable(mDotUnSel);
		mDot5.setBackgroundDrawable(mDotUnSel);
		if (position == 0) {
			mDot1.setBackgroundDrawable(mDotSel);
		} else if (position == 1) {
			mDot2.setBackgroundDrawable(mDotSel);
		} else if (position == 2) {
			mDot3.setBackgroundDrawable(mDotSel);
		} else if (position == 3) {
			mDot4.setBackgroundDrawable(mDotSel);
		} else if (position == 4) {
			mDot5.setBackgroundDrawable(mDotSel);
		}
	}
	
	/**
	 * Removing before posting keeps at most one advance pending, however often selection or touch
	 * events arrive.
	 */
	private void startAutoFling() {
        stopAutoFling();
        mHandler.postDelayed(mRunnable, FLING_DELAY);
    }

    private void stopAutoFling() {
        mHandler.removeCallbacks(mRunnable);
    }


    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}
    
    /**
     * Copies each non-null field of the item at itemid into the map. The index always comes from a
     * modulo of the list size. Each of the first three pictures is stored under two keys, and the
     * pictures list itself must be non-null.
     */
    private void PageJump(int itemid)
	{
		if(mFragmentController != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			if(mImages.get(itemid) != null)
			{
				if(mImages.get(itemid).id != null)
				{
					params.put("id", mImages.get(itemid).id );
				}
				
				if(mImages.get(itemid).newType != null)
				{
					params.put("newType", mImages.get(itemid).newType );
				}
				
				if(mImages.get(itemid).releaseDate != null)
				{
					params.put("releaseDate", mImages.get(itemid).releaseDate );
				}
				
				if(mImages.get(itemid).subject != null)
				{
					params.put("subject", mImages.get(itemid).subject );
				}
				
				if(mImages.get(itemid).description != null)
				{
					params.put("description", mImages.get(itemid).description );
				}
				
				if(mImages.get(itemid).logo != null)
				{
					// The logo is passed as its pictureLocal value, not as the logo object.
					params.put("logo", mImages.get(itemid).logo.pictureLocal );
				}
				
				if(mImages.get(itemid).picUrlBase != null)
				{
					params.put("picUrlBase", mImages.get(itemid).picUrlBase );
				}
				
				if(mImages.get(itemid).pictures.size() >= 1 && mImages.get(itemid).pictures.get(0) != null)
				{
					params.put("pictures0", mImages.get(itemid).pictures.get(0) );
					params.put("pictureUrl0", mImages.get(itemid).pictures.get(0) );
				}
				
				if(mImages.get(itemid).pictures.size() >= 2 && mImages.get(itemid).pictures.get(1) != null)
				{
					params.put("pictures1", mImages.get(itemid).pictures.get(1) );
					params.put("pictureUrl1", mImages.get(itemid).pictures.get(1) );
				}
				
				if(mImages.get(itemid).pictures.size() >= 3 && mImages.get(itemid).pictures.get(2) != null)
				{
					params.put("pictures2", mImages.get(itemid).pictures.get(2) );
					params.put("pictureUrl2", mImages.get(itemid).pictures.get(2) );
				}
				mFragmentController.replace("membership_info", "boche", params);
			}
		}
		
	}
}
