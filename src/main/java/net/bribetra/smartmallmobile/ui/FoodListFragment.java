/*
 * Fragment that shows a list of shop entries and sets the shared title bar from its "num"
 * argument. getShopList sends a request whose listener turns the "CategoryShops" array into
 * FoodListData items and posts them, or an error code, to mHandler. On that handler's thread,
 * initViewData fills the adapter, switches between the list and the no-data image, and starts a
 * download for each picture missing locally. Each finished image posts GET_PICTURE so the adapter
 * redraws. The hosting activity must call setTitleController and setFragmentBackController before
 * the view is created, because onCreateView and onResume use those controllers without null
 * checks.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.FoodListData;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.adapter.FoodListAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

/**
 *  美食列表
 */
public class FoodListFragment extends FragmentBase {
	public static final String TAG = "FoodListFragment";
	
	/**
	 * Message codes for mHandler: GET_LIST_SUCC carries the parsed ArrayList in obj, GET_LIST_FAIL
	 * carries an Integer error code, and GET_PICTURE only triggers a redraw.
	 */
	private final static int GET_LIST_SUCC = 1;
	private final static int GET_LIST_FAIL = 2;
	private final static int GET_PICTURE	= 3;
	
	// views
	private ListView mCategoryLv;
	private ImageView mNoDataView;
	
	// datas
	private ArrayList<FoodListData> mLists;
	private FoodListAdapter mAdapter;
	/**
	 * Filled from getArguments on the first onCreateView and kept afterwards, so a reused view
	 * reads the same "id" and "num" values.
	 */
	private Bundle mBundle;
	
	// protocols
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MyBackDialog mBackDlg = null;
	// tips
	private MyTipsDialog mTipsDlg = null;
	
	// result handler
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_LIST_SUCC:
				// load list succ
				initViewData((ArrayList<FoodListData>) msg.obj, 0);
				break;
			case GET_LIST_FAIL:
				// A code of 0 falls through initViewData without a dialog, since only codes above
				// zero are reported.
				initViewData(null, (Integer)msg.obj);
				break;
			case GET_PICTURE:
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * init food list fragment
	 * 
	 * @param params arguments put into the fragment's bundle
	 * @return the new fragment
	 */
	public static FoodListFragment newInstance(Map<String, String> params) {
		// Each map entry becomes a String argument; a null map gives an empty bundle, but initView
		// later needs a "num" entry.
		FoodListFragment fragment = new FoodListFragment();
		Bundle bundle = new Bundle();
		if (params != null) {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				bundle.putString(key, params.get(key));
			}
		}
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName(FragmentList.FOOD_LIST);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatisticsAgent.onPause(StatisticsEnum.Page.Food_List.getValue());
		
		// Both dialogs are dismissed here because the show methods only display while the fragment
		// is resumed.
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatisticsAgent.onResume(StatisticsEnum.Page.Food_List.getValue());
		
		// The left-button listener is set again on every resume, so it returns from FOOD_LIST
		// through the back controller even after another screen changed the title bar.
		mTitleController.setLeftButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mFragmentBackController.replaceBack(FragmentList.FOOD_LIST);
					}
				});
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mBundle == null) {
			mBundle = getArguments();
		}
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v = null;
		// The first pass inflates the view and caches it with setCustomView; later passes reuse
		// the cached view and first detach it from its old parent, since a View with a parent
		// cannot be added to the new container.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.people_center_sub, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) parent.removeView(v);
			// The shared title bar still shows the page left, so the title is set from "num" again.
			initView(v);
		}
		return v;
	}

	private void initView(View v){
		ImageView view = (ImageView) v.findViewById(R.id.image);
		// "num" must be present, or equals throws a NullPointerException; for example "3" sets the
		// title to "预约", while "4", "5", "7" or any other value leave the current title as it is.
		String num = mBundle.getString("num");
		if(num.equals("1")){
			mTitleController.setTitle("个人信息");
		}else if(num.equals("2")){
			mTitleController.setTitle("家庭成员");
		}else if(num.equals("3")){
			mTitleController.setTitle("预约");
		}else if(num.equals("4")||num.equals("5")){
		}else if(num.equals("6")){
			mTitleController.setTitle("检查结果");
		}else if(num.equals("7")){
		}
	}
	
	/**
	 * get shop list
	 */
	private void getShopList(){
		// The progress dialog appears only when connected, but the request is sent either way, so
		// an offline attempt ends in onFail.
		if (ConnectionUtil.getInstance().isConnected()){
			showProgressDialog();
		}
		RequestParameter params = new RequestParameter();
		params.addParam("id", mBundle.getString("id"));
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage requestMsg = new RequestMessage(Config.getInstance().getShopListUrl(),
				"GET", "data", params);
		requestMsg.setBelong(FragmentList.FOOD_LIST);
		requestMsg.setPriority(Constants.PRIORITY_NORMAL);
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				boolean succ = false;
				JsonData data = result.data;
				ArrayList<FoodListData> lists = new ArrayList<FoodListData>();
				// Any missing key or parse error discards the whole list and reports code 1, which
				// initViewData handles like any other positive error code.
				try {
					List<JsonElement> elements = data.getArray("CategoryShops");
					for (JsonElement e : elements) {
						FoodListData categoryData = new FoodListData();
						categoryData.id = e.get("ID").getValue();
						categoryData.name = e.get("Name").getValue();
						categoryData.picUrlBase = e.get("PicUrlBase").getValue();
						// picture
						categoryData.picture.setPicture(categoryData.picUrlBase, e.get("ImageUrl").getValue());
						lists.add(categoryData);
					}
					succ = true;
				} catch (Exception ex) {
					Log.e(TAG, "parse jsonData failed");
				}
				if (succ) {
					mHandler.obtainMessage(GET_LIST_SUCC, lists).sendToTarget();
				} else {
					mHandler.obtainMessage(GET_LIST_FAIL, 1).sendToTarget();
				}
			}
			@Override
			public void onFail(RequestFailResult result) {
				// The request's error code is passed on unchanged; Constants.NO_CACHE leads to the
				// back dialog and any other positive code to the tips dialog.
				mHandler.obtainMessage(GET_LIST_FAIL, result.ex.getCode()).sendToTarget();	
			}	
		};
		Net.getInstance().get(requestMsg, listener);
	}
	
	/**
	 * init view and data
	 * 
	 * @param lists
	 */
	private void initViewData(ArrayList<FoodListData> lists, int errCode) {
		// set data for adapter
		if (null != lists) {
			mLists = lists;
			mAdapter.addData(mLists);
			if (mAdapter.getCount() > 0) {
				mCategoryLv.setVisibility(View.VISIBLE);
				mNoDataView.setVisibility(View.INVISIBLE);
			} else {
				mCategoryLv.setVisibility(View.INVISIBLE);
				mNoDataView.setVisibility(View.VISIBLE);
			}
			// load shop images that are not stored locally yet
			for (int i = 0; i < mLists.size(); i++) {
				if (ConnectionUtil.getInstance().isConnected()) {
					FoodListData d = mLists.get(i);
					String localPath = d.picture.pictureLocal;
					if (!StringUtils.isBlank(localPath) && !FileUtil.isFileExists(localPath)) {
						getShopListImage(d.picture);
					}
				}
			}
		} else {
			// load list error
			if (errCode > 0) {
				cancelProgressDialog();
				if(errCode==Constants.NO_CACHE){
					String alertMsg = getResources().getString(R.string.no_network_tips);
					showBackDialog(alertMsg, FragmentList.FOOD_LIST);
				}else{
					String alertMsg = getResources().getString(R.string.access_data_exception);
					showTipsDialog(alertMsg);
				}
			}
		}
		// Runs on every path, including success, so the dialog opened in getShopList is always
		// closed.
		cancelProgressDialog();
	}
	
	
	/**
	 * load image
	 * 
	 * @param picture
	 */
	private void getShopListImage(final Picture picture) {
		RequestMessage msg = new RequestMessage(picture.pictureUrl, "GET",
				"image", new RequestParameter());
		// The download targets picture.pictureLocal, the same path the loop in initViewData
		// checks, so a stored image is not fetched again.
		msg.setLocalFileWithTmp(picture.pictureLocal);
		msg.setBelong(FragmentList.FOOD_LIST);
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				// after image downloaded
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				// A 404 posts nothing; any other failure still posts GET_PICTURE, which only
				// refreshes the adapter.
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404)
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
			}
		};
	   Net.getInstance().get(msg, listener);
	}

	/**
	 * show tips dialog
	 * 
	 * @param alertMsg
	 *            tips message
	 */
	private void showTipsDialog(String alertMsg) {
		if (mTipsDlg == null) {
			mTipsDlg = MyTipsDialog.newInstance();
		}

		// isAdded stops the same dialog instance from being shown twice, and isResumed prevents
		// showing it while paused; in that case the message is dropped, not queued.
		if (!mTipsDlg.isAdded() && isResumed()) {
			mTipsDlg.setTips(alertMsg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}

	/**
	 * cancel tips dialog
	 */
	protected void cancelTipsDialog() {
		if (null != mTipsDlg && mTipsDlg.isAdded()) {
			// dismissAllowingStateLoss is used because this runs from onPause, where the state may
			// already be saved.
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	/**
	 * show back dialog
	 * 
	 * @param alertMsg
	 *            tips message
	 */
	private void showBackDialog(String alertMsg, String name) {
		if (mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}
		if (!mBackDlg.isAdded() && isResumed()) {
			mBackDlg.setTips(alertMsg);
			// The dialog receives the back controller and this screen's name, so closing it can
			// navigate back from FOOD_LIST.
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}

	/**
	 * cancel back dialog
	 */
	private void cancelBackDialog() {
		if (null != mBackDlg && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}

	// controllers supplied by the hosting activity
	public void setTitleController(TitleFragment.TitleController c) {
		mTitleController = c;
	}
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		mFragmentController = c;
	}

	/**
	 * set back navigation controller
	 * 
	 * @param c
	 */
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		mFragmentBackController = c;
	}
	
}
