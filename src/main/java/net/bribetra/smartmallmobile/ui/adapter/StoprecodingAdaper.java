/*
 * Feeds a list widget with ShopListData items, using a parking record row layout, and turns a row
 * tap into a switch to the parking space screen. createView finds the row's text and image views
 * once and keeps them in a ViewHolder in the view's tag. bindView stores the row position in that
 * holder and sets the click listener, which reads the position back when tapped. A tap acts only
 * when the screen tag is "selection_park_space" and a controller has been set.
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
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
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.SearchFragment;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobilehospital.R;

public class StoprecodingAdaper extends BaseAdapter {

	public final static String TAG = "ShopListAdapter";
	/**
	 * Set only by setSelectedMark and never cleared; when true and a parent is set, a tap hides
	 * the keyboard through the parent, which is cast to SearchFragment.
	 */
	private boolean mSelectedMark = false;
	private Context 					mContext;
	private List<ShopListData> 			mLists = new ArrayList<ShopListData>();
	
	/**
	 * Screen tag for this list; only "selection_park_space" makes taps do anything.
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
	public StoprecodingAdaper(Context context, List<ShopListData> lists, String level) {
		mContext = context;
		mCategoryLevel = level;
		if (lists != null) {
			mLists.addAll(lists);
		}
		mInflater = LayoutInflater.from(mContext);
	}
	public StoprecodingAdaper(Context context, List<ShopListData> lists, String level,Handler handler) {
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
	 * Returns the live backing list, not a copy; changes need notifyDataSetChanged to show.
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

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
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
		View view = mInflater.inflate(R.layout.stoprecording_list_row, null);
		ViewHolder holder = new ViewHolder();
		holder.stoprecoding_date = (TextView) view.findViewById(R.id.stoprecoding_date);
		holder.pay = (TextView) view.findViewById(R.id.pay);
		holder.stoprecoding_time = (TextView) view.findViewById(R.id.stoprecoding_time);
		holder.stoprecoding_money = (TextView) view.findViewById(R.id.stoprecoding_money);
		holder.stoprecoding_interval = (TextView) view.findViewById(R.id.stoprecoding_interval);
		holder.park_space = (TextView) view.findViewById(R.id.park_space);
		holder.clock_img = (ImageView) view.findViewById(R.id.clock_img);
		holder.line_img = (ImageView) view.findViewById(R.id.line_img);
		view.setTag(holder);
		return view;
	}
	
	private void bindView(View view, int position) {
		final ShopListData entity = mLists.get(position);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		// Rewritten on every bind, so a recycled row's click acts on the record it shows now, not
		// on the one it was first built for.
		holder.position = position;
		
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mFragmentController!= null){
					ViewHolder holder = (ViewHolder) v.getTag();
					ShopListData record = mLists.get(holder.position);
					
					// The record's id and name are the arguments handed to the parking space
					// screen.
					Map<String,String> parm = new HashMap<String,String>();
					parm.put("id", record.id );
					parm.put("name", record.name);

					if(mCategoryLevel.equals("selection_park_space")){
						if(mSelectedMark == true && mParentFragment != null){
							((SearchFragment)mParentFragment).hideSystemKeyBoard();
						}
						mFragmentController.replace("selection_park_space","parking_space",parm);
					}
				}
			}
		});
	}

	/**
	 * Holds the row's views found once in createView, so binding doesn't search the view tree
	 * again.
	 */
	private class ViewHolder {
		private int position;
		private TextView stoprecoding_date;
		private TextView pay;
		private TextView stoprecoding_time;
		private TextView stoprecoding_money;
		private TextView stoprecoding_interval;
		private TextView park_space;
		private ImageView clock_img;
		private ImageView line_img;
		
	}

	/**
	 * Until this is called, mFragmentController stays null and taps are ignored.
	 */
	public void setFragmentReplaceController(
			MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController =controller;
		
	}
	
}
