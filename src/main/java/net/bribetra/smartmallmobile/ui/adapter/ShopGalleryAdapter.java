/*
 * Supplies images to a gallery widget from an array of image paths, and loops endlessly when there
 * are at least two. In that case getCount reports Integer.MAX_VALUE, and getItem and bindView map
 * the large position back into the array with a modulo. Bitmaps come from the shared Cache, with a
 * fallback drawable.
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobilehospital.R;

public class ShopGalleryAdapter extends BaseAdapter {

	public final static String TAG = "ShopGalleryAdapter";
	
	private Context 					mContext;
	private String[] 					mImages;
	
	private LayoutInflater 				mInflater;
	
	/**
	 * images must not be null, because getCount reads its length.
	 */
	public ShopGalleryAdapter(Context context, String[] images) {
		mContext = context;
		mImages = images;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setData(String[] images) {
		mImages = images;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		int size = mImages.length;
		// more than one image: report an endless count so the gallery loops
		if (size > 1) {
			size = Integer.MAX_VALUE;
		}
		return size;
		
	}

	@Override
	public Object getItem(int position) {
		// Example with 3 images: position 7 gives 7 % 3 = 1. With zero or one image the position
		// is used as it is.
		int index = position;
		if (getCount() > 1) {
			index = position % mImages.length;
		}
		return mImages[index];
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
		if (getCount() > 1) {
			position %= mImages.length;
		}
		String image = mImages[position];
		ViewHolder holder = (ViewHolder) view.getTag();
		// Stores the wrapped index, not the raw gallery position.
		holder.position = position;
		Bitmap bm_image = Cache.getInstance().getBitmap(image, "shop_info_gallery_image", R.drawable.hong_vip);
		if (bm_image != null) {
			holder.image.setImageBitmap(bm_image);
		}
	}

	private class ViewHolder {
		public int position;
		public ImageView image;
	}
}
