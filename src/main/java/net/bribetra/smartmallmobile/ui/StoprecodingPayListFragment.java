/*
 * Shows a list of shops fetched from the shop-list URL and sets up the title bar so its left
 * button navigates back. The host must inject the title, replace and back controllers before the
 * view is created. onCreateView sets up the title bar and, on first creation, inflates the layout,
 * and initView then starts the list request. Network callbacks never touch views directly: they
 * post messages to mHandler, which fills the adapter, shows an error dialog or redraws the list.
 * The same handler is handed to the adapter, and a message with the getshop_picture code carrying
 * a Picture starts an image download whose result is posted back here.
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
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopListData;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.adapter.StoprecodingAdaper;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobilehospital.R;

public class StoprecodingPayListFragment extends FragmentBase {
	public static final String TAG = "StoprecodingPayListFragment";
	
	private static final int GET_LIST_SUCC = 1;
	private static final int GET_LIST_FAIL = 2;
	private static final int REFRESH_PICTURE = 3;
	
	private String mTitle;
	private String mID;
	private Bundle mBundler;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private ListView mShopLv;
	private ArrayList<ShopListData> mLists;
	private StoprecodingAdaper mAdapter;
	private ImageView mNoDataView; 
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the fragment; every network callback below goes through it before touching views or the
	 * adapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_LIST_SUCC:
				// Success always carries error code 0, so initViewData only fills the adapter.
				initViewData((ArrayList<ShopListData>) msg.obj,0);
				break;
			case GET_LIST_FAIL:
				// Here msg.obj holds the error code: 1 for a parse failure, or the network
				// exception's code.
				initViewData(null, (Integer) msg.obj);
				break;
			case REFRESH_PICTURE:
				// Only a message without an object, as sent after a successful image download,
				// redraws the list.
				if (msg.obj==null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.getshop_picture:
				// Messages with this code carry the Picture whose image should be downloaded.
				getShopListImage((Picture)msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Copies every map entry into the arguments bundle as a string; a null map gives an empty
	 * bundle.
	 */
	public static StoprecodingPayListFragment newInstance(Map<String,String> param) {
		StoprecodingPayListFragment fragment = new StoprecodingPayListFragment();
		Bundle bundler = new Bundle();
		if (param!=null) {
			Iterator<String> iter = param.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				
				bundler.putString(key, param.get(key));
			}	
		}
		fragment.setArguments(bundler);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same name is used for replaceBack in onResume and passed to the adapter.
		setSelfName("stoprecording_n_pay");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mTitleController must have been set through setTitleController before the view is
		// created, or this line throws NullPointerException.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("\u505c\u8f66\u8bb0\u5f55");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(true);
		
		View v;
		// On first creation the layout is inflated and cached with setCustomView; after a detach
		// the cached view is reused, so initView and its request do not run again.
		if (!isDetach()) {
			//create view
			v = inflater.inflate(R.layout.stoprecording_layout, container,false);
			initView(v);
			
			//setCustomView
			setCustomView(v);	
		}
		else {
			setDetach(false);
			
			v = getCustomView();
			// A view can have only one parent, so the cached view is removed from its old
			// container before it is returned for reattachment.
			ViewGroup vg = (ViewGroup)v.getParent();
			if (vg != null) vg.removeView(v);
		}
		
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		//cancel Dialog
		cancelTipsDialog();
		cancelBackDialog();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set on every resume, replacing any listener already on the left button.
		mTitleController.setLeftButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("stoprecording_n_pay");	
			}
		});
	}

	/*-----------------------------
	 *       Part 1:UI init 
	 *  init list and adapter
	 * ----------------------------*/
	
	private void initView(View v) {
        mShopLv = (ListView) v.findViewById(R.id.shop_list);
        mNoDataView =(ImageView)v.findViewById(R.id.nodata_view);
        // The adapter starts with no data and receives mHandler so it can post messages here;
        // mFragmentController must already be set.
        mAdapter = new StoprecodingAdaper(v.getContext(), null, "stoprecording_n_pay",mHandler);
        mAdapter.setFragmentReplaceController(mFragmentController);
        mShopLv.setAdapter(mAdapter);
        mShopLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The request is issued as soon as the views exist; its result arrives later through
        // mHandler.
        getShopList();
	}
	
	/**
	 * 获取商品列表
	 */
	private void getShopList() {
		// The progress dialog is shown only when a connection exists, but the request is sent
		// either way.
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}
		
		RequestParameter p = new RequestParameter();
		// The id parameter is fixed, and uid comes from the unique config key.
		p.addParam("id", "2");
		p.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		final RequestMessage msg = new RequestMessage(Config.getInstance().getShopListUrl(), "GET", "data", p);
		msg.setBelong("shop_list");
		msg.setPriority(Constants.PRIORITY_NORMAL);
		RequestDataListener listener = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				JsonData jsonData = result.data;
				ArrayList<ShopListData> list = new ArrayList<ShopListData>();
				boolean isSuccess = false;
				// Any missing field or parse error aborts the whole loop, so the partly built list
				// is dropped and failure code 1 is posted instead.
				try {
					List<JsonElement> records = jsonData.getArray("CategoryShops");
                    for (JsonElement record : records) {
                        ShopListData shopData = new ShopListData();
                        shopData.id = record.get("ID").getValue();
                        shopData.name = record.get("Name").getValue();
                        shopData.hasOffers = Boolean.parseBoolean(record.get("HasOffers").getValue());
                        shopData.comment = record.get("Comment").getValue();
                        shopData.picUrlBase = record.get("PicUrlBase").getValue();
                        shopData.picture.setPicture(shopData.picUrlBase, record.get("ImageUrl").getValue());
                        list.add(shopData);
                    }
					isSuccess = true;
				} catch (Exception e) {
					Log.e(TAG, "parse jsonData failed");
				}
				
				if (isSuccess) {
					mHandler.obtainMessage(GET_LIST_SUCC,list).sendToTarget();
				}
				else {
					mHandler.obtainMessage(GET_LIST_FAIL,1).sendToTarget();
				}
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// The exception's code later decides in initViewData between the no-network back
				// dialog and the generic tips dialog.
				mHandler.obtainMessage(GET_LIST_FAIL,result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(msg, listener);
	}

	/**
	 * @brief 初始化商品列表数据
	 * @param lists
	 * @param errCode
	 */
	private void initViewData(ArrayList<ShopListData> lists,int errCode) {
		// Worked cases: a list with code 0 fills the adapter; null with Constants.NO_CACHE shows
		// the back dialog naming shop_list; null with 1 from a parse failure shows the tips
		// dialog; null with a code of 0 or less shows nothing. The progress dialog is dismissed in
		// every case.
		if (lists != null) {
			mLists = lists;
			mAdapter.addData(mLists);
		}
        else if (errCode > 0) 
        {
            cancelProgressDialog();
            if(errCode == Constants.NO_CACHE)
            {
                String alertMsg = getResources().getString(R.string.no_network_tips);
                showBackDialog(alertMsg,"shop_list");
            }
            else
            {
                String alertMsg = getResources().getString(R.string.access_data_exception);
                showTipsDialog(alertMsg);
            }
		}

		cancelProgressDialog();
	}
	
	private void getShopListImage(final Picture picture)
    {		
		RequestMessage msg = new RequestMessage(picture.pictureUrl, "GET", "image", new RequestParameter());

		// The download target is the picture's local path.
		msg.setLocalFileWithTmp(picture.pictureLocal);
		msg.setBelong("shop_list");
		RequestDataListener listener = new RequestDataListener() {
			
			@Override
			public void onSuccess(final RequestSuccessResult result) {			
				// A message without an object makes the handler redraw the list.
				mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// A 404 response posts nothing.
				if(result.ex.getCode() != Constants.HTTP_RESPONSE_404)
				{
					mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(msg, listener);
	}

	private void showTipsDialog(String msg) {
		// The dialog is created once and reused; the isAdded check keeps it from being shown twice
		// when errors arrive back to back.
		if (mTipsDlg == null)
			mTipsDlg = MyTipsDialog.newInstance();
		if (!mTipsDlg.isAdded()) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}
	
	protected void cancelTipsDialog() {
		if (mTipsDlg!=null && mTipsDlg.isAdded()) {
			// dismissAllowingStateLoss avoids an exception when this runs after the instance state
			// has been saved.
			mTipsDlg.dismissAllowingStateLoss();
		}
	}
	

	private void showBackDialog(String msg,String name) {
		if (mBackDlg == null)
			mBackDlg = MyBackDialog.newInstance();
		if (!mBackDlg.isAdded()) {
			mBackDlg.setTips(msg);
			// The dialog receives the back controller and the name given by initViewData.
			mBackDlg.setFragmentBackController(mFragmentBackController,name);
			mBackDlg.show(getFragmentManager(),"MyBackDialog");
		}
	}

	private void cancelBackDialog() {
		if (mBackDlg != null && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}
	
	/*----------------------------
	 *     Part 2 : Self method
	 *---------------------------*/
	public void setTitleController(TitleFragment.TitleController c) {
		mTitleController = c;
	}
	
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		mFragmentController = c;
	}
	
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		mFragmentBackController = c;
	}

}
