/*
 * Shows a centered list dialog as a DialogFragment, built from a title, an array of row strings
 * and one click listener. onCreateDialog reads these once, derives the dialog size from the screen
 * width, and gives the title row, a four-row list and the cancel row heights from a single row
 * height. The inner adapter inflates a row per item, caches its TextView in a ViewHolder tag and
 * attaches the shared listener to every row. The three setters must run before onCreateDialog,
 * because the fields are not read again after it.
 */
package net.bribetra.smartmallmobile.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobilehospital.R;

public class MyListDialog extends DialogFragment {
	public static final String TAG = "MyListDialog";
	
	private String mTitle;
	private String[] mDatas;
	private View.OnClickListener mListener;
	
	/**
	 * 创建对话框
	 * @return 对话框
	 */
	public static MyListDialog newInstance() {
		// The arguments bundle stays empty, so title, rows and listener come only through the
		// setters.
		MyListDialog dlg = new MyListDialog();
		Bundle args = new Bundle();
		dlg.setArguments(args);
		return dlg;
	}
	
	/**
	 * 创建对话框
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View contentView = getActivity().getLayoutInflater().inflate(
				R.layout.list_dialog_layout, null, false);
		
		// Each getLayoutParams result below is cast to LinearLayout.LayoutParams, so these views
		// must sit directly inside a LinearLayout in list_dialog_layout.
		LinearLayout dialog = (LinearLayout) contentView.findViewById(R.id.list_dialog);
		RelativeLayout title_layout = (RelativeLayout)contentView.findViewById(R.id.title_layout);
		RelativeLayout cancel_layout = (RelativeLayout)contentView.findViewById(R.id.cancel_layout);
		TextView title = (TextView)contentView.findViewById(R.id.title);
		ListView listview = (ListView)contentView.findViewById(R.id.listview);
		
		// size the dialog relative to the screen width
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)dialog.getLayoutParams();
		// On a 1000 px wide screen the width is 650, the height 1066 (650 × 1.64, truncated) and
		// the row height 178 (650 × 0.275, truncated). The list therefore gets 712 px, room for
		// four rows.
		param.width = (int)(ScreenUtil.getWidth()*0.65);
		param.height = (int)(param.width * 1.64);
		dialog.setLayoutParams(param);
		int rowHeight = (int)(param.width * 0.275);
		
		// set title layout size
		LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)title_layout.getLayoutParams();
		titleParams.height = rowHeight;
		title_layout.setLayoutParams(titleParams);
		
		// set listview size
		LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams)listview.getLayoutParams();
		listParams.height = rowHeight*4;
		listview.setLayoutParams(listParams);
		
		// set cancel layout size
		LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams)cancel_layout.getLayoutParams();
		cancelParams.height = rowHeight;
		cancel_layout.setLayoutParams(cancelParams);
		
		// Tapping the cancel row closes the dialog through the fragment.
		cancel_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		title.setText(mTitle);
		
		// With null or empty data no adapter is set, so the list area stays blank at its fixed
		// height.
		if (mDatas != null && mDatas.length > 0) {
			MyListAdapter adapter = new MyListAdapter(getActivity(), mDatas);
			adapter.setOnClickListener(mListener);
			listview.setAdapter(adapter);
		}

		AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		// show() runs before setContentView so that the custom layout replaces the content the
		// AlertDialog sets up when it is first shown.
		dlg.show();
		   
		Window window = dlg.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setContentView(contentView); 
		// Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Touches outside the dialog do not close it.
		dlg.setCanceledOnTouchOutside(false);
		return dlg;
	}
	
	/**
	 * 设置显示的文字
	 * @param text 要显示的文字
	 */
	public void setTitle(String text) {
		mTitle = text;
	}
	
	/**
	 * 设置文字
	 * @param datas 文字列表
	 */
	public void setDatas(String[] datas) {
		mDatas = datas;
	}
	
	/**
	 * 设置响应
	 * @param l 响应
	 */
	public void setOnClickListener(View.OnClickListener l) {
		mListener = l;
	}
	
	/**
	 * 自定义adapter
	 */
	public class MyListAdapter extends BaseAdapter {
		public static final String TAG = "MyListAdapter";
		
		private Context mContext;
		private LayoutInflater mInflater;
		private String[] mDatas;
		
		private View.OnClickListener mListener = null;	
			
	    public MyListAdapter(Context context, String[] objects) {
	    	mContext = context;
	    	mDatas = objects;
	    	mInflater =  LayoutInflater.from(mContext);
	    }
	    
	    public void setOnClickListener(View.OnClickListener l) {
	    	mListener = l;
	    }

	    @Override
	    public int getCount() {
	    	return mDatas.length;
	    }

	    @Override
	    public Object getItem(int position) {
	    	return mDatas[position];
	    }

	    @Override
	    public long getItemId(int position) {
	    	return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view;
	    	// A recycled row keeps the ViewHolder tag set in createView, so bindView can cast the
	    	// tag on either path.
	    	if (convertView == null) {
	    		view = createView();
	    	}
	    	else {
	    		view = convertView;
	    	}

	    	bindView(view, position);
	    	
	    	return view;
	    }

	    private View createView() {
	    	View view;
	    	view = mInflater.inflate(R.layout.list_dialog_row, null);
	    	ViewHolder holder = new ViewHolder();
	    	holder.text = (TextView)view.findViewById(R.id.text);
		    view.setTag(holder);

	    	return view;
	    }
		    
	    public class ViewHolder{
	        private TextView text;
		    public int position;
	    }

	    private void bindView(View v, int position) {
	    	String text = mDatas[position];
	    	
		    ViewHolder holder = (ViewHolder) v.getTag();
		    // Every row shares one listener, so this tagged position is how a click handler can
		    // tell which row it received.
		    holder.position = position;
	    	holder.text.setText(text);
	    	
	    	if (mListener != null) {
	    		v.setOnClickListener(mListener);
	    	}
	    }
	}
	
}
