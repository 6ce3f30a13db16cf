/*
 * Binds a list of ShopListData to picture-and-name rows and routes a tap to the next page
 * according to the level given at construction. Row views are recycled through a ViewHolder. Each
 * bind shows the cached bitmap or the default icon, and asks the handler to download a missing
 * picture file unless the pool already has its url queued. It also attaches a click listener that
 * reads the item through the holder's position. The adapter holds its own copy of the rows, so
 * later changes must go through addData, which refreshes the list.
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

import net.bribetra.smartmallmobile.entity.ShopListData;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

/**
 * 科室分类 / 科室列表 Adapter. Each row shows a picture and a name; a tap on a category opens its
 * department list, a tap on a department opens its introduction, and a tap on an expert (level
 * "department_introduction", see DepartmentLIstAdaper) the expert's page, with the row's id and
 * name.
 */
public class DepartmentCategoryAdaper extends BaseAdapter {

	public final static String TAG = "DepartmentCategoryAdaper";
	private Context 					mContext;
	/**
	 * This is the adapter's own copy, so changes to the caller's list after construction are not
	 * seen.
	 */
	private List<ShopListData> 			mLists = new ArrayList<ShopListData>();
	
	/**
	 * Must not be null once rows can be tapped, because onClick calls equals on it. A value other
	 * than the three known levels makes a tap do nothing.
	 */
	private String 						mCategoryLevel;
	private LayoutInflater 				mInflater;
	private Handler                     mHandler; 
			
	private MainFragmentActivity.FragmentReplaceController	mFragmentController = null;
	
	/**
	 * The handler receives R.id.getshop_picture with the Picture to download whenever a row's
	 * picture is not on disk yet.
	 */
	public DepartmentCategoryAdaper(Context context, List<ShopListData> lists, String level, Handler handler) {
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
	public void addData(ArrayList<ShopListData> lists) {
		mLists.addAll(lists);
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
		// The id is just the position. Rows are only appended, so existing rows keep their ids.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row already carries the ViewHolder tag set in createView, so only new rows
		// are inflated.
		if (view == null) {
			view = createView();
		}
		bindView(view, position);
		return view;
	}

	private View createView() {
		// The row is inflated with no parent, so the layout params on the XML root are not
		// applied.
		View view = mInflater.inflate(R.layout.department_category_row, null);
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.name = (TextView) view.findViewById(R.id.name);
		view.setTag(holder);
		return view;
	}
	
	private void bindView(View view, int position) {
		final ShopListData entity = mLists.get(position);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		// The position is kept on the holder so the click listener finds the item this recycled
		// view now shows.
		holder.position = position;
		holder.name.setText(entity.name);
		// entity.picture must not be null. A blank pictureLocal skips the download request and
		// leaves the row on the default icon.
		String pictureFileSdpath = entity.picture.pictureLocal;
		if (!StringUtils.isBlank(pictureFileSdpath)) {
			// 图片不在本地且未在下载队列中时，请求下载
			boolean isLocal = FileUtil.isFileExists(pictureFileSdpath);
			if (!isLocal && mHandler != null
					&& !DefaultThreadPool.getInstance().isAddedQueue(entity.picture.pictureUrl)) {
				mHandler.obtainMessage(R.id.getshop_picture, entity.picture).sendToTarget();
			}
		}
		// Rows without a picture (or whose picture is still downloading) show the default icon.
		Bitmap bm_image = Cache.getInstance().getBitmap(pictureFileSdpath, "department_category_image", R.drawable.shop_caregory_default_icon);
		if (bm_image != null) {
			holder.image.setImageBitmap(bm_image);
		}
		
		// A new listener is set on every bind and replaces the one left from the row's previous
		// item.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored until the controller is set.
				if (mFragmentController != null) {
					ViewHolder holder = (ViewHolder) v.getTag();
					ShopListData department = mLists.get(holder.position);
					
					Map<String, String> parm = new HashMap<String, String>();
					parm.put("id", department.id);
					parm.put("name", department.name);

					// Example: level "department_list" with a row of id "12" and name "A" calls
					// replace("department_list", "department_introduction", {id=12, name=A}).
					if (mCategoryLevel.equals("department_category")) {
						mFragmentController.replace("department_category", "department_list", parm);
					} else if (mCategoryLevel.equals("department_list")) {
						mFragmentController.replace("department_list", "department_introduction", parm);
					} else if (mCategoryLevel.equals("department_introduction")) {
						mFragmentController.replace("department_introduction", "expert_info", parm);
					}
				}
			}
		});
	}

	private class ViewHolder {
		private int position;
		private ImageView image;
		private TextView  name;
	}
}
