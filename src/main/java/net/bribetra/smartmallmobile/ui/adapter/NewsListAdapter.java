/*
 * Shows news items as rows of logo, subject and release date, and opens the news page when a row
 * is tapped. Rows come from the constructor's list, addData appends more and clearData empties the
 * list; each change tells the list view to redraw. bindView fills a reused row and attaches a
 * click listener. At tap time the listener reads the row's current position from its ViewHolder,
 * turns that news into a string map with makeParams and hands the map to the
 * FragmentReplaceController. Navigation needs both a controller and the level "membership_info".
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.entity.News;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobilehospital.R;

/**
 * Adapter for the news list of the membership page. Each row shows the logo, the subject and the
 * release date; a tap opens the news page (boche) with the same arguments the news gallery passes.
 */
public class NewsListAdapter extends BaseAdapter {

	public final static String TAG = "NewsListAdapter";
	private Context 					mContext;
	/**
	 * The adapter owns this list: the constructor and addData copy the caller's items into it, so
	 * the caller's list can change afterwards without changing the rows.
	 */
	private List<News> 					mLists = new ArrayList<News>();
	
	/**
	 * Read in the click listener; any level other than "membership_info" makes taps do nothing.
	 */
	private String 						mCategoryLevel;
	private LayoutInflater 				mInflater;
	/**
	 * The host's handler. The host downloads the logos itself and posts its own refresh, so no
	 * picture request is sent from here.
	 */
	private Handler                     mHandler; 
			
	private MainFragmentActivity.FragmentReplaceController	mFragmentController = null;
	
	public NewsListAdapter(Context context, List<News> lists, String level, Handler handler) {
		mContext = context;
		mHandler = handler;
		mCategoryLevel = level;
		if (lists != null) {
			mLists.addAll(lists);
		}
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * The list must be non-null, because addAll throws on null.
	 */
	public void addData(List<News> lists) {
		mLists.addAll(lists);
		notifyDataSetChanged();
	}
	
	public void clearData() {
		mLists.clear();
		notifyDataSetChanged();
	}
	
	public void setFragmentReplaceController(
			MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}
	
	@Override
	public int getCount() {
		return mLists.size();
	}

	@Override
	public Object getItem(int position) {
		return mLists.get(position);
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
		View view = mInflater.inflate(R.layout.newslistrow, null);
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.subject = (TextView) view.findViewById(R.id.subject);
		holder.date = (TextView) view.findViewById(R.id.date);
		view.setTag(holder);
		return view;
	}
	
	private void bindView(View view, int position) {
		final News entity = mLists.get(position);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		// The position is kept on the holder so the click listener finds the item this recycled
		// view now shows.
		holder.position = position;
		holder.subject.setText(entity.subject);
		holder.date.setText(entity.releaseDate);
		// A logo that is not downloaded yet shows the default picture until the host refreshes.
		Bitmap bm_image = Cache.getInstance().getBitmap(entity.logo.pictureLocal, "news_list_image", R.drawable.hong_vip);
		if (bm_image != null) {
			holder.image.setImageBitmap(bm_image);
		}
		
		// Each rebind sets a new listener over the old one, so a recycled row never keeps the
		// listener of the item it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored until the controller is set.
				if (mFragmentController != null && mCategoryLevel.equals("membership_info")) {
					ViewHolder holder = (ViewHolder) v.getTag();
					News news = mLists.get(holder.position);
					mFragmentController.replace("membership_info", "boche", makeParams(news));
				}
			}
		});
	}
	
	/**
	 * The same keys GalleryWithNewView passes for a gallery news, read by BoCheFeagment: only
	 * non-null fields are put, and at most three pictures.
	 */
	private Map<String, String> makeParams(News news) {
		Map<String, String> params = new HashMap<String, String>();
		if (news.id != null) {
			params.put("id", news.id);
		}
		if (news.newType != null) {
			params.put("newType", news.newType);
		}
		if (news.releaseDate != null) {
			params.put("releaseDate", news.releaseDate);
		}
		if (news.subject != null) {
			params.put("subject", news.subject);
		}
		if (news.description != null) {
			params.put("description", news.description);
		}
		if (news.logo != null) {
			// The key is put whenever a logo object exists, even when its pictureLocal is null,
			// because only the logo object is checked.
			params.put("logo", news.logo.pictureLocal);
		}
		if (news.picUrlBase != null) {
			params.put("picUrlBase", news.picUrlBase);
		}
		// Each kept picture is stored twice, under "pictures" + i and "pictureUrl" + i, with the
		// same value. Example: five pictures with the second one null give pictures0, pictureUrl0,
		// pictures2 and pictureUrl2; index 1 is skipped, and pictures 3 and 4 are never read.
		for (int i = 0; i < 3 && i < news.pictures.size(); i++) {
			if (news.pictures.get(i) != null) {
				params.put("pictures" + i, news.pictures.get(i));
				params.put("pictureUrl" + i, news.pictures.get(i));
			}
		}
		return params;
	}

	private class ViewHolder {
		private int position;
		private ImageView image;
		private TextView  subject;
		private TextView  date;
	}
}
