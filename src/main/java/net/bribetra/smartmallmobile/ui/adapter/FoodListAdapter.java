/*
 * Binds FoodListData to picture-and-name rows with recycled views, and asks the handler to
 * download missing pictures. A tap opens the detail page only when the level is
 * FragmentList.FOOD_LIST. Binding and clicking share the holder's position, so a recycled row
 * always acts on the item it currently shows.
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

import net.bribetra.smartmallmobile.entity.FoodListData;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.FragmentList;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

/**
 * 美食列表的Adapter。每行显示图片和名称，点击后带着id和name进入详情页(food_info)。
 */
public class FoodListAdapter extends BaseAdapter {

	public final static String TAG = "FoodListAdapter";
	private Context 					mContext;
	/**
	 * Holds its own copy of the rows; addData appends to it.
	 */
	private List<FoodListData> 			mLists = new ArrayList<FoodListData>();
	
	/**
	 * The level is compared with FOOD_LIST.equals, so a null level is allowed and simply disables
	 * taps.
	 */
	private String 						mCategoryLevel;
	private LayoutInflater 				mInflater;
	private Handler                      mHandler;
	
	private MainFragmentActivity.FragmentReplaceController	mFragmentController = null;
	
	/**
	 * A null list gives an empty adapter. The handler receives R.id.getshop_picture with the
	 * Picture to download whenever a row's picture file is missing.
	 */
	public FoodListAdapter(Context context, List<FoodListData> lists, String level, Handler handler) {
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
	public void addData(ArrayList<FoodListData> lists) {
		mLists.addAll(lists);
		notifyDataSetChanged();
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
		// The id is just the position. addData only appends, so existing rows keep their ids.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row already carries its ViewHolder tag, so only new rows are inflated.
		if (view == null) {
			view = createView();
		}
		bindView(view, position);
		return view;
	}

	private View createView() {
		// The row is inflated with no parent, so the layout params on the XML root are not
		// applied.
		View view = mInflater.inflate(R.layout.food_first_row, null);
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.name = (TextView) view.findViewById(R.id.name);
		view.setTag(holder);
		return view;
	}
	
	private void bindView(View view, int position) {
		final FoodListData entity = mLists.get(position);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		// 记下当前位置，点击时按复用后的行取数据
		holder.position = position;
		holder.name.setText(entity.name);
		// entity.picture must not be null. A blank pictureLocal skips the download check.
		String pictureFileSdpath = entity.picture.pictureLocal;
		if (!StringUtils.isBlank(pictureFileSdpath)) {
			// 图片不在本地且没有在下载队列中时，通知界面去下载
			boolean isLocal = FileUtil.isFileExists(pictureFileSdpath);
			if (!isLocal && mHandler != null
					&& !DefaultThreadPool.getInstance().isAddedQueue(entity.picture.pictureUrl)) {
				mHandler.obtainMessage(R.id.getshop_picture, entity.picture).sendToTarget();
			}
		}
		// 没有本地图片时显示默认图标
		Bitmap bm_image = Cache.getInstance().getBitmap(entity.picture.pictureLocal, "food_list_image", R.drawable.shop_caregory_default_icon);
		if (bm_image != null) {
			holder.image.setImageBitmap(bm_image);
		}
		
		// A new listener replaces the previous one on every bind.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored until the controller is set, and only the food list level
				// has a route to the detail page.
				if (mFragmentController != null && FragmentList.FOOD_LIST.equals(mCategoryLevel)) {
					ViewHolder holder = (ViewHolder) v.getTag();
					FoodListData food = mLists.get(holder.position);
					
					Map<String, String> parm = new HashMap<String, String>();
					parm.put("id", food.id);
					parm.put("name", food.name);
					// Example: a row of id "5" and name "B" calls replace(FOOD_LIST, FOOD_INFO,
					// {id=5, name=B}).
					mFragmentController.replace(FragmentList.FOOD_LIST, FragmentList.FOOD_INFO, parm);
				}
			}
		});
	}

	private class ViewHolder {
		private int position;
		private ImageView image;
		private TextView  name;
	}

	public void setFragmentReplaceController(
			MainFragmentActivity.FragmentReplaceController controller) {
		// Until this is called, taps do nothing.
		mFragmentController = controller;
	}
}
