/*
 * Feeds a list widget with one row per shop category, showing the category name and asking for its
 * picture, and turns a row tap into a fragment switch through the controller. createView builds
 * each row with a ViewHolder kept in the view's tag, and bindView refreshes that holder's position
 * every time the row is shown. The click handler reads the position back from the tag, so a
 * recycled row opens the category it shows now. When a picture file is missing, a message goes to
 * the handler unless the thread pool already queues that picture's URL. Taps do nothing until
 * setFragmentReplaceController has been called.
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.entity.ShopCategory;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.SearchFragment;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

public class ShopCategoryAdapter extends BaseAdapter {

	public final static String TAG = "ShopCategoryAdapter";
	/**
	 * Set only by setSelectedMark and never cleared; when true and a parent is set, a tap hides
	 * the keyboard through the parent, which must then be a SearchFragment or the cast throws.
	 */
	private boolean mSelectedMark = false;
	private Context 					mContext;
	private List<ShopCategory> 			mLists = new ArrayList<ShopCategory>();
	
	/**
	 * Tag of the screen that holds this list; it is the source passed to every replace call and
	 * picks which branch a tap takes.
	 */
	private String 						mCategoryLevel;
	private LayoutInflater 				mInflater;
	private Handler						mHandler;
	
	private MainFragmentActivity.FragmentReplaceController	mFragmentController = null;
	private FragmentBase                       mParentFragment = null;
	
	/**
	 * The given list is copied into mLists, so later changes to the caller's list don't reach the
	 * adapter; a null list starts it empty.
	 */
	public ShopCategoryAdapter(Context context, List<ShopCategory> lists,String level,Handler handler) {
		mContext = context;
		mCategoryLevel = level;
		mHandler = handler;
		if (lists != null) {
			mLists.addAll(lists);
		}
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * lists must not be null, since addAll on null throws NullPointerException.
	 */
	public void setData(ArrayList<ShopCategory> lists) {
		mLists.clear();
		mLists.addAll(lists);
		notifyDataSetChanged();
	}
	
	public void addData(ArrayList<ShopCategory> lists) {
		mLists.addAll(lists);
		notifyDataSetChanged();
	}
	
	public void clearData() {
		mLists.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live backing list, not a copy; changing it without notifyDataSetChanged leaves
	 * the widget out of step.
	 */
	public List<ShopCategory> getData() {
		return mLists;
	}
	
	@Override
	public int getCount() {
		return mLists.size();
	}
	
	public void setParent(FragmentBase parent) {
		mParentFragment = parent;
	}
	
	public void setSelectedMark(){
		mSelectedMark = true;
	}

	@Override
	public Object getItem(int position) {
		return mLists.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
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
		View view = mInflater.inflate(R.layout.shop_category_row, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.name);
		view.setTag(holder);
		return view;
	}
	
	private void bindView(View view, int position) {
		final ShopCategory entity = mLists.get(position);
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.position = position;
		holder.name.setText(entity.name);
		// entity.picture must not be null. A blank local path skips the download request
		// altogether.
		String PictureFileSdpath=entity.picture.pictureLocal;
		if(!StringUtils.isBlank(PictureFileSdpath)){
			// request a download when the picture is not on disk and not already queued
			boolean isLocal=FileUtil.isFileExists(PictureFileSdpath);
			if(!isLocal&&!DefaultThreadPool.getInstance().isAddedQueue(entity.picture.pictureUrl)){
				mHandler.obtainMessage(R.id.getcat_picture,entity.picture).sendToTarget();						                	
			}
		}	
		Cache.getInstance().getBitmap(entity.picture.pictureLocal, "shop_category_image", R.drawable.shop_caregory_default_icon);
		view.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(mFragmentController!= null){
					ViewHolder holder = (ViewHolder) v.getTag();
					ShopCategory category = mLists.get(holder.position);
					// A category without children goes straight to the shop list. One with
					// children opens the second category level, but only from the
					// "shop_first_category" or "search" screens; a tap on any other level does
					// nothing.
					if(category.hasChildCategory == false){
						enterShopList(mCategoryLevel, category);
					}else{
						Map<String,String> parm = new HashMap<String,String>();
						parm.put("id", category.id);
						parm.put("name", category.name);
						
						if(mCategoryLevel.equals("shop_first_category")){
							if(mSelectedMark == true && mParentFragment != null){
								((SearchFragment)mParentFragment).hideSystemKeyBoard();
							}
							mFragmentController.replace(mCategoryLevel, "shop_second_category",parm);
						}else if(mCategoryLevel.equals("search")){
							if(mSelectedMark == true && mParentFragment != null){
								((SearchFragment)mParentFragment).hideSystemKeyBoard();
							}
							mFragmentController.replace(mCategoryLevel, "shop_second_category",parm);
						}
					}
				}
			}
		});
	}

	/**
	 * Builds the same id and name map as the category branch and sends it to the "shop_list"
	 * screen; it is only reached after mFragmentController was checked for null.
	 */
	private void enterShopList(String currentTag, ShopCategory category) {
		Map<String,String> parm = new HashMap<String,String>();
		parm.put("id", category.id);
		parm.put("name", category.name);
		if(mSelectedMark == true && mParentFragment != null){
			((SearchFragment)mParentFragment).hideSystemKeyBoard();
		}
		mFragmentController.replace(currentTag, "shop_list", parm);
	}

	/**
	 * position is rewritten on every bind, so it always matches the row the recycled view shows.
	 */
	private class ViewHolder {
		private int position;
		private TextView  name;
	}

	public void setFragmentReplaceController(
			MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController =controller;
		
	}
}
