/*
 * Feeds a list widget with one row per shop, showing the shop's name and picture, and turns a row
 * tap into a switch to the shop detail screen through the controller. createView builds each row
 * with a ViewHolder kept in its tag. bindView fills the row, asks the handler for pictures that
 * are missing, and picks a cache key and placeholder by position. The click handler looks the shop
 * up again from the holder's current position, so a recycled row opens the right shop. Utility
 * adds a helper that sizes a ListView to fit all its rows.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.entity.ShopListData;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.SearchFragment;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

public class ShopListAdapter extends BaseAdapter {

	public final static String TAG = "ShopListAdapter";
	/**
	 * Set only by setSelectedMark and never cleared; when true and a parent is set, a tap hides
	 * the keyboard through the parent, which must then be a SearchFragment.
	 */
	private boolean mSelectedMark = false;
	private Context 					mContext;
	private List<ShopListData> 			mLists = new ArrayList<ShopListData>();
	
	/**
	 * Screen tag for this list: "search" and "shop_list" lead to the shop info screen, and any
	 * other value makes taps do nothing.
	 */
	private String 						mCategoryLevel;
	private LayoutInflater 				mInflater;
	private Handler                      mHandler; 
			
	private MainFragmentActivity.FragmentReplaceController	mFragmentController = null;
	private FragmentBase                                    mParentFragment = null; 
	
	/**
	 * Leaves mHandler null; only the four-argument constructor sets it. The given list is copied,
	 * and null starts the adapter empty.
	 */
	public ShopListAdapter(Context context, List<ShopListData> lists, String level) {
		mContext = context;
		mCategoryLevel = level;
		if (lists != null) {
			mLists.addAll(lists);
		}
		mInflater = LayoutInflater.from(mContext);
	}
	/**
	 * Same as the three-argument constructor, but also keeps the handler that receives
	 * getshop_picture messages from bindView.
	 */
	public ShopListAdapter(Context context, List<ShopListData> lists, String level,Handler handler) {
		mContext = context;
		mHandler=handler;
		mCategoryLevel = level;
		if (lists != null) {
			mLists.addAll(lists);
		}
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * lists must not be null; addAll on null throws NullPointerException.
	 */
	public void setData(ArrayList<ShopListData> lists) {
		mLists.clear();
		mLists.addAll(lists);
		notifyDataSetChanged();
	}
	
	public void addData(ArrayList<ShopListData> lists) {
		mLists.addAll(lists);
		notifyDataSetChanged();
	}
	
	public void clearData() {
		mLists.clear();
		notifyDataSetChanged();
	}
	
	public void setSelectedMark(){
		mSelectedMark = true;
	}
	
	/**
	 * Returns the live backing list, not a copy.
	 */
	public List<ShopListData> getData() {
		return mLists;
	}
	
	@Override
	public int getCount() {
		return mLists.size();
	}
	
	public void setParent(FragmentBase parent) {
		mParentFragment = parent;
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
		View view = mInflater.inflate(R.layout.shop_list_row, null);
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.name = (TextView) view.findViewById(R.id.name);
		view.setTag(holder);
		return view;
	}
	
	private void bindView(View view, int position) {
		final ShopListData entity = mLists.get(position);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.position = position;
		holder.name.setText(entity.name);
		// entity.picture must not be null, since it is read before the blank-path check.
		String PictureFileSdpath=entity.picture.pictureLocal;
		if(!StringUtils.isBlank(PictureFileSdpath)){
			// request a download when the picture is not on disk and not already queued
			boolean isLocal=FileUtil.isFileExists(PictureFileSdpath);
			if(!isLocal&&!DefaultThreadPool.getInstance().isAddedQueue(entity.picture.pictureUrl)){
				mHandler.obtainMessage(R.id.getshop_picture,entity.picture).sendToTarget();						                	
			}
		}	
		Bitmap bm_image = null;
		// Positions 0 to 3 each have their own cache key and placeholder. From position 4 on, the
		// rows share one placeholder.
		if( holder.position==0 ){
			bm_image = Cache.getInstance().getBitmap(entity.picture.pictureLocal, "shop_list_image1", R.drawable.s1);
		}else if( holder.position==1 ){
			bm_image = Cache.getInstance().getBitmap(entity.picture.pictureLocal, "shop_list_image2", R.drawable.s2);
		}else if( holder.position==2 ){
			bm_image = Cache.getInstance().getBitmap(entity.picture.pictureLocal, "shop_list_image3", R.drawable.s3);
		}else if( holder.position==3 ){
			bm_image = Cache.getInstance().getBitmap(entity.picture.pictureLocal, "shop_list_image4", R.drawable.s4);
		}else{
			bm_image = Cache.getInstance().getBitmap(entity.picture.pictureLocal, "shop_list_image", R.drawable.shop_caregory_default_icon);
		}
		
		if (bm_image != null) {
			holder.image.setImageBitmap(bm_image);
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mFragmentController!= null){
					ViewHolder holder = (ViewHolder) v.getTag();
					ShopListData shop = mLists.get(holder.position);
					
					Map<String,String> parm = new HashMap<String,String>();
					parm.put("id", shop.id );
					parm.put("name", shop.name);

					// Both branches send the same id and name map; they differ only in the source
					// tag given to replace.
					if(mCategoryLevel.equals("search")){
						if(mSelectedMark == true && mParentFragment != null){
							((SearchFragment)mParentFragment).hideSystemKeyBoard();
						}
						mFragmentController.replace("search","shop_info",parm);
					}else if(mCategoryLevel.equals("shop_list")){
						if(mSelectedMark == true && mParentFragment != null){
							((SearchFragment)mParentFragment).hideSystemKeyBoard();
						}
						mFragmentController.replace("shop_list", "shop_info",parm);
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

	public void setFragmentReplaceController(
			MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController =controller;
		
	}
	
	/**
	 * A non-static inner class, so creating one needs an adapter instance; it reads only the
	 * ListView it is given.
	 */
	public class Utility {  
	    public void setListViewHeightBasedOnChildren(ListView listView) {  
	        // 获取ListView对应的Adapter  
	        ListAdapter listAdapter = listView.getAdapter();   
	        if (listAdapter == null) {  
	            return;  
	        }  
	  
	        int totalHeight = 0;  
	        // Each row is built fresh with a null convertView and measured with zero specs, which
	        // Android reads as unspecified, so each row reports its natural height.
	        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目  
	            View listItem = listAdapter.getView(i, null, listView);  
	            listItem.measure(0, 0); // 计算子项View 的宽高  
	            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度  
	        }  
	  
	        ViewGroup.LayoutParams params = listView.getLayoutParams();  
	        // Example: three rows of 100 px with 2 px dividers give 300 + 2 × 2 = 304 px.
	        params.height = totalHeight  
	                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));  
	        // listView.getDividerHeight()获取子项间分隔符占用的高度  
	        // params.height最后得到整个ListView完整显示需要的高度  
	        listView.setLayoutParams(params);  
	    }  
	}  
	
}
