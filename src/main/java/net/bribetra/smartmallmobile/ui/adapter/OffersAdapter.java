/*
 * Lists offers or events as rows of logo, subject and date range, asks the host to download logos
 * that are missing, and opens a detail page when a row is tapped. bindView fills a reused row.
 * When the logo file is missing and its URL is not yet queued, it posts R.id.getoff_picture to the
 * host's handler. It also sets a click listener that builds the detail page's arguments. The level
 * string given at construction decides where a tap leads. At the search level, a tap can also hide
 * the keyboard through the parent given to setParent, once setSelectedMark has been called.
 * setData replaces all rows.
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

import net.bribetra.smartmallmobile.entity.Offers;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.SearchFragment;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

/**
 * Adapter for a list of offers (and events). Each row shows the logo, the subject and the date
 * range; a tap opens the offer's detail page of the level the list belongs to.
 */
public class OffersAdapter extends BaseAdapter {

	public final static String TAG = "OffersAdapter";
	/**
	 * A one-way flag: setSelectedMark sets it, nothing clears it, and only the "search" level
	 * reads it.
	 */
	private boolean mSelectedMark = false;
	private Context 					mContext;
	private List<Offers> 				mLists = new ArrayList<Offers>();
	
	private String 						mCategoryLevel;
	private LayoutInflater 				mInflater;
	private Handler                     mHandler; 
			
	private MainFragmentActivity.FragmentReplaceController	mFragmentController = null;
	private FragmentBase                                    mParentFragment = null; 
	
	/**
	 * The handler receives R.id.getoff_picture with the Picture to download whenever a row's logo
	 * is not on disk yet.
	 */
	public OffersAdapter(Context context, List<Offers> lists, String level, Handler handler) {
		mContext = context;
		mHandler = handler;
		mCategoryLevel = level;
		if (lists != null) {
			mLists.addAll(lists);
		}
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * The list must be non-null, because addAll throws on null. The old rows are dropped first.
	 */
	public void setData(ArrayList<Offers> lists) {
		mLists.clear();
		mLists.addAll(lists);
		notifyDataSetChanged();
	}
	
	public void setSelectedMark(){
		mSelectedMark = true;
	}
	
	public void setParent(FragmentBase parent) {
		mParentFragment = parent;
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
	
	/**
	 * Fragments also call this with a null convertView to measure the rows, so a null one always
	 * gets a freshly inflated row.
	 */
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
		View view = mInflater.inflate(R.layout.offers_list_row, null);
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.subject = (TextView) view.findViewById(R.id.subject);
		holder.date = (TextView) view.findViewById(R.id.date);
		view.setTag(holder);
		return view;
	}
	
	private void bindView(View view, int position) {
		final Offers entity = mLists.get(position);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		// The position is kept on the holder so the click listener finds the item this recycled
		// view now shows.
		holder.position = position;
		holder.subject.setText(entity.subject);
		// Both dates go through makeDateText, so a blank start or end never leaves the separator
		// dangling.
		holder.date.setText(makeDateText(entity.startDate, entity.endDate));
		
		// entity.picture is read without a check, so every offer needs a picture object; only its
		// local path may be blank, and a blank path skips the download check below.
		String pictureFileSdpath = entity.picture.pictureLocal;
		if (!StringUtils.isBlank(pictureFileSdpath)) {
			// 图片不在本地且未在下载队列中时，请求下载
			boolean isLocal = FileUtil.isFileExists(pictureFileSdpath);
			if (!isLocal && mHandler != null
					&& !DefaultThreadPool.getInstance().isAddedQueue(entity.picture.pictureUrl)) {
				// The message's what is R.id.getoff_picture and its obj is the Picture; the
				// handler's thread receives it later, so this row shows the cache's picture for
				// now.
				mHandler.obtainMessage(R.id.getoff_picture, entity.picture).sendToTarget();
			}
		}
		// A missing or not yet downloaded logo shows the default picture.
		Bitmap bm_image = Cache.getInstance().getBitmap(pictureFileSdpath, "offers_list_image", R.drawable.hong_vip);
		if (bm_image != null) {
			holder.image.setImageBitmap(bm_image);
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored until the controller is set.
				if (mFragmentController != null) {
					ViewHolder holder = (ViewHolder) v.getTag();
					Offers offers = mLists.get(holder.position);
					
					// The keys the offers/events detail pages read from their arguments.
					Map<String, String> parm = new HashMap<String, String>();
					parm.put("id", offers.id);
					parm.put("subject", offers.subject);
					parm.put("logoUrl", offers.picture.pictureUrl);

					// Only levels that have a detail page to open navigate; the sub pages ignore
					// the tap.
					if (mCategoryLevel.equals("offers")) {
						mFragmentController.replace("offers", "offers_info", parm);
					} else if (mCategoryLevel.equals("offers_info")) {
						mFragmentController.replace("offers_info", "offers_info_sub", parm);
					} else if (mCategoryLevel.equals("search")) {
						// The parent is cast to SearchFragment, so one must have been passed to
						// setParent before setSelectedMark takes effect.
						if (mSelectedMark == true && mParentFragment != null) {
							((SearchFragment) mParentFragment).hideSystemKeyBoard();
						}
						// The keyboard is hidden before the page is replaced; search results open
						// "offers_info" whether or not the mark is set.
						mFragmentController.replace("search", "offers_info", parm);
					} else if (mCategoryLevel.equals("events_info")) {
						mFragmentController.replace("events_info", "events_info_sub", parm);
					}
				}
			}
		});
	}
	
	/**
	 * "2015-01-01 至 2015-01-31"; a missing end shows only the start and the other way round.
	 */
	private String makeDateText(String startDate, String endDate) {
		boolean hasStart = !StringUtils.isBlank(startDate);
		boolean hasEnd = !StringUtils.isBlank(endDate);
		if (hasStart && hasEnd) {
			return startDate + " 至 " + endDate;
		} else if (hasStart) {
			return startDate;
		} else if (hasEnd) {
			return endDate;
		}
		// With both dates blank the text is empty, so a recycled row's old date is cleared rather
		// than kept.
		return "";
	}

	private class ViewHolder {
		private int position;
		private ImageView image;
		private TextView  subject;
		private TextView  date;
	}
}
