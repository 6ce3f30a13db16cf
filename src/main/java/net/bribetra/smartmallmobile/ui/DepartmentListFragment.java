/*
 * Shows a list of departments in a ListView, swapping to a no-data image when the adapter is
 * empty, and sets up the shared title bar through an injected TitleController. Rows reach
 * initViewData either straight from initView or through mHandler, to which network listeners post
 * list results, error codes and picture-refresh signals. The handler also takes picture-download
 * requests and calls getShopListImage for them. The three controllers must be injected through the
 * setters before onCreateView runs. The left title button goes back under the name
 * "department_list", and any open dialog is closed in onPause.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopListData;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity.FragmentBackController;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity.FragmentReplaceController;
import net.bribetra.smartmallmobile.ui.TitleFragment.TitleController;
import net.bribetra.smartmallmobile.ui.adapter.DepartmentCategoryAdaper;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobilehospital.R;

public class DepartmentListFragment extends FragmentBase {

	public static final String TAG = "DepartmentListFragment";
	
	/**
	 * Message codes for list loading; a GET_LIST_FAIL message carries an Integer error code in
	 * obj, which initViewData turns into a dialog.
	 */
	private static final int GET_LIST_SUCC = 1;
	private static final int GET_LIST_FAIL = 2;
	
	private String mTitle;
	private Bundle mBundler;
	private String mID;
	private ArrayList<ShopListData> mLists;
	private ListView	mShopLv;
	private ImageView   mNoDataView;
	private DepartmentCategoryAdaper mAdapter;

	private TitleController mTitleController = null;
	private FragmentReplaceController mFragmentController = null;
	private FragmentBackController mFragmentBackController = null;

	private MyBackDialog     mBackDlg = null;
	private MyTipsDialog     mTipsDlg = null;
	
	/**
	 * A REFRESH_PICTURE message with a null obj means a picture download succeeded; a failed
	 * download sends the Picture as obj instead.
	 */
	private static final 	int REFRESH_PICTURE 	= 3;

	/**
	 * The Handler binds to the Looper of the thread that builds the fragment, so work posted from
	 * network callbacks runs on that thread before it touches views or the adapter.
	 */
	private Handler mHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case GET_LIST_SUCC:
				// Error code 0 is passed with a non-null list, so only the list branch of
				// initViewData runs.
				initViewData((ArrayList<ShopListData>)msg.obj,0);
				break;
			case GET_LIST_FAIL:
				initViewData(null,(Integer)msg.obj);
				break;			
			// This handler is passed to the adapter in initView, and the Picture in obj is
			// downloaded by getShopListImage.
			case R.id.getshop_picture:
				getShopListImage((Picture)msg.obj);
				break;
			case REFRESH_PICTURE:
				// Only the null-obj message from a successful download refreshes the rows; a
				// message carrying a Picture falls through with no action.
				if(msg.obj == null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			default :
				break;
			}
		}
	};
	
	/**
	 * Each map entry becomes a String argument; a null map gives an empty Bundle, so "name" and
	 * "id" later read as null.
	 */
	public static DepartmentListFragment newInstance(Map<String, String> params) {
		DepartmentListFragment f = new DepartmentListFragment();
		Bundle bundle = new Bundle();
		if(params != null) {
			Set<String> key = params.keySet();
			Iterator<String> iterator = key.iterator();
			while(iterator.hasNext()) {
				String k = iterator.next();
				bundle.putString(k, params.get(k));
			}
		}
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same name is passed to replaceBack and to the adapter, so all three must match.
		setSelfName("department_list");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mTitleController is dereferenced here, so setTitleController must already have been
		// called or this throws a NullPointerException.
		mTitleController.setTitleVisible(View.VISIBLE);
		// Arguments are read only the first time; mBundler keeps them when the view is recreated.
		if(null == mBundler) {
			mBundler = getArguments();
			mTitle = mBundler.getString("name");
			mID = mBundler.getString("id");
		}
		mTitleController.setTitle("科室列表");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v;
		// If a view was kept from an earlier pass (isDetach), it is reused instead of inflated, so
		// initView and its data load run only once.
		if(!isDetach()) {
			v = inflater.inflate(R.layout.department_category_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			// Android throws IllegalStateException when a View that still has a parent is added to
			// another, so the kept view is removed from its old container first.
			if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Other fragments, such as ElectronicCommerceFragment, also set this left button, so the
		// listener is installed again on each resume to point back at this fragment.
		mTitleController.setLeftButton(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("department_list");
			}
		});
	}
	
	private void initView(View v) {
		mShopLv = (ListView)v.findViewById(R.id.shop_list);
		mNoDataView = (ImageView) v.findViewById(R.id.nodata_view);
		// The adapter starts with no data and gets the handler and the replace controller, so its
		// rows can post messages and open other fragments.
		mAdapter = new DepartmentCategoryAdaper(v.getContext(), null, "department_list", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mShopLv.setAdapter(mAdapter);
		mShopLv.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// Fixed placeholder departments are shown instead of the list loaded from the server
		ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
		ShopListData category = new ShopListData();
		category.id = "1";
		category.name = "科室1";
		lists.add(category);

		ShopListData category1 = new ShopListData();
		category1.id = "1";
		category1.name = "科室2";
		lists.add(category1);

		ShopListData category2 = new ShopListData();
		category2.id = "1";
		category2.name = "科室3";
		lists.add(category2);

		ShopListData category3 = new ShopListData();
		category3.id = "1";
		category3.name = "科室4";
		lists.add(category3);

		ShopListData category4 = new ShopListData();
		category4.id = "1";
		category4.name = "科室5";
		lists.add(category4);

		// Because the list is non-null, initViewData takes the list branch and the value 5 is not
		// used.
		initViewData(lists, 5);
	}
	
	/**
	 * Shows progress only when a connection exists, then sends a normal-priority GET with "id" and
	 * "uid". The listener turns the "CategoryShops" array into rows or an error code and posts the
	 * result to mHandler.
	 */
	private void getShopList() {
		if(ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}
		RequestParameter params = new RequestParameter();
		params.addParam("id", mID);
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage message = new RequestMessage(Config.getInstance().getShopListUrl(),"GET","data",params);
		message.setBelong("shop_list");
		message.setPriority(Constants.PRIORITY_NORMAL);
		RequestDataListener listener = new RequestDataListener(){
			@Override
			public void onSuccess(RequestSuccessResult result){
				boolean succ = false;
				JsonData jsonData = result.data;
				ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
				try{
					// A missing key or any parse error throws inside the loop. The catch then
					// sends GET_LIST_FAIL with code 1, and the partly built list is dropped.
					List<JsonElement> elements = jsonData.getArray("CategoryShops");
					Iterator<JsonElement> it = elements.iterator();
					while(it.hasNext()) {
						JsonElement element = it.next();
						ShopListData shop = new ShopListData();
						shop.id = element.get("ID").getValue();
						shop.name = element.get("Name").getValue();
						// Boolean.parseBoolean returns true only for "true" in any letter case;
						// every other value, including null, gives false.
						shop.hasOffers = Boolean.parseBoolean(element.get("HasOffers").getValue());
						shop.comment = element.get("Comment").getValue();
						shop.picUrlBase = element.get("PicUrlBase").getValue();
						shop.picture.setPicture(shop.picUrlBase, element.get("ImageUrl").getValue());
						lists.add(shop);
					}
					succ = true;
				}catch(Exception e){
					Log.e(TAG,"parse jsonData failed");
				}
				if(succ){
					mHandler.obtainMessage(GET_LIST_SUCC,lists).sendToTarget();
				}else{
					mHandler.obtainMessage(GET_LIST_FAIL,1).sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult result){
				// The request's own error code is forwarded; Constants.NO_CACHE selects the back
				// dialog in initViewData, and any other positive code selects the tips dialog.
				mHandler.obtainMessage(GET_LIST_FAIL,result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(message, listener);
	}

	/**
	 * A non-null list is handed to the adapter and decides which of the list and the no-data image
	 * is visible. A null list with a positive errCode shows a dialog. A null list with 0 only
	 * closes the progress dialog.
	 */
	private void initViewData(ArrayList<ShopListData> lists, int errCode) {
		if(lists != null) {
			mLists = lists;
			mAdapter.addData(mLists);
			// Visibility follows the adapter's count after addData, not the size of the list just
			// passed in.
			if(mAdapter.getCount() > 0) {
				mShopLv.setVisibility(View.VISIBLE);
				mNoDataView.setVisibility(View.INVISIBLE);
			} else {
				mShopLv.setVisibility(View.INVISIBLE);
				mNoDataView.setVisibility(View.VISIBLE);
			}
		} else if(errCode > 0) {
			cancelProgressDialog();
			if(errCode == Constants.NO_CACHE) {
				String alertMsg = getResources().getString(R.string.no_network_tips);
				showBackDialog(alertMsg,"shop_list");
			} else {
				String alertMsg = getResources().getString(R.string.access_data_exception);
				showTipsDialog(alertMsg);
			}
		}
		// Runs on every path, so the progress dialog opened in getShopList is closed on success
		// too.
		cancelProgressDialog();
	}

	/**
	 * Downloads picture.pictureUrl into picture.pictureLocal through a temporary file. A 404 posts
	 * nothing, so that picture is not requested again from here.
	 */
	private void getShopListImage(final Picture picture) {
		RequestMessage message = new RequestMessage(picture.pictureUrl,"GET","image",new RequestParameter());
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("shop_list");
		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				if(result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
				}
			}
			
		};
		Net.getInstance().get(message,listener);
	}
	
	private void showTipsDialog(String msg) {
		// The dialog is created once and reused; the isAdded check keeps the same instance from
		// being shown twice.
		if(null == mTipsDlg) {
			mTipsDlg = MyTipsDialog.newInstance();
		}
		if(!mTipsDlg.isAdded()) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}

	/**
	 * dismissAllowingStateLoss does not throw when the fragment state has already been saved, as
	 * can happen around onPause.
	 */
	protected void cancelTipsDialog() {
		if(null != mTipsDlg && mTipsDlg.isAdded()) {
			mTipsDlg.dismissAllowingStateLoss();
		}
	}
	
	private void showBackDialog(String msg,String name) {
		if(null == mBackDlg) {
			mBackDlg = MyBackDialog.newInstance();
		}
		if(!mBackDlg.isAdded()) {
			mBackDlg.setTips(msg);
			// The back dialog gets the back controller and the name "shop_list" so it can navigate
			// back itself.
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}
	
	private void cancelBackDialog() {
		if(null != mBackDlg && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}

	/**
	 * These setters must run before onCreateView and onResume, which dereference the controllers
	 * without null checks.
	 */
	public void setTitleController(TitleController c) {
		mTitleController = c;
	}

	public void setFragmentReplaceController(FragmentReplaceController c) {
		mFragmentController = c;
	}
	public void setFragmentBackController(FragmentBackController c) {
		mFragmentBackController = c;
	}
}
