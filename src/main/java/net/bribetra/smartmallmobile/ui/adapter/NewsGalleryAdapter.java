/*
 * Feeds a looping gallery with one logo per news item. Once there are two or more items, getCount
 * reports Integer.MAX_VALUE, and the modulo in getItem and bindView folds every position the
 * gallery asks for back into the list, so the same few rows repeat without end. Views are inflated
 * once and reused through ViewHolder. setData swaps the list and asks the gallery to redraw.
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.bribetra.smartmallmobile.entity.News;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobilehospital.R;

/**
 * Adapter for the news gallery: one logo per news. With two or more news it reports an endless
 * count so swiping wraps around. Taps are handled by the gallery view itself.
 */
public class NewsGalleryAdapter extends BaseAdapter {

	public final static String TAG = "NewsGalleryAdapter";
	
	private Context 					mContext;
	private List<News> 					mImages;
	
	private LayoutInflater 				mInflater;
	
	private MainFragmentActivity.FragmentReplaceController	mFragmentController = null;
	
	/**
	 * A null list counts as empty.
	 */
	public NewsGalleryAdapter(Context context, List<News> images) {
		mContext = context;
		// The caller's list is kept as a reference, not copied, so changes the caller makes to it
		// appear at the next redraw.
		mImages = (images != null) ? images : new ArrayList<News>();
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setData(List<News> images) {
		mImages = (images != null) ? images : new ArrayList<News>();
		notifyDataSetChanged();
	}
	
	public void setFragmentReplaceController(
			MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}
	
	@Override
	public int getCount() {
		int size = mImages.size();
		// more than one news: report an endless count so the gallery loops
		if (size > 1) {
			// With exactly one news the real count of 1 is kept, so a single logo does not repeat;
			// with no news the count is 0.
			size = Integer.MAX_VALUE;
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Large positions are folded back into the list. With 3 news, position 7 reads index 1.
		return mImages.get(position % mImages.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = createView();
		}
		bindView(view, position);
		return view;
	}

	private View createView() {
		View view = mInflater.inflate(R.layout.shop_gallery_row, null);
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) view.findViewById(R.id.image);
		view.setTag(holder);
		return view;
	}
	
	private void bindView(View view, int position) {
		// Folding here as well as in getItem matters because the gallery passes raw positions up
		// to Integer.MAX_VALUE - 1 to getView.
		position %= mImages.size();
		News news = mImages.get(position);
		ViewHolder holder = (ViewHolder) view.getTag();
		// The holder keeps the folded index, not the gallery position.
		holder.position = position;
		// A news without a logo passes a null path, so the cache decides what that row shows.
		String logo = (news.logo != null) ? news.logo.pictureLocal : null;
		Bitmap bm_image = Cache.getInstance().getBitmap(logo, "news_gallery_image", R.drawable.hong_vip);
		// When the cache returns null, the view keeps the bitmap it already showed.
		if (bm_image != null) {
			holder.image.setImageBitmap(bm_image);
		}
	}

	private class ViewHolder {
		public int position;
		public ImageView image;
	}
}
