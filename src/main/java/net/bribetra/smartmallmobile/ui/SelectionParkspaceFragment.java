/*
 * Shows a list of parking-space entries fetched from the shop list service and downloads their
 * pictures on demand. Network callbacks never touch views directly. They post messages to
 * mHandler, which hands list results to initViewData and picture work to getShopListImage or an
 * adapter refresh. The adapter receives the same handler, so a message with what equal to
 * R.id.getshop_picture carrying a Picture starts a download. Error codes choose between a back
 * dialog and a tips dialog; both are created lazily and dismissed on pause.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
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

public class SelectionParkspaceFragment extends FragmentBase {

	public static final String TAG = "SelectionParkspaceFragment";

	/**
	 * Message codes for mHandler: the list-failure message carries an int error code, and the
	 * refresh message carries either nothing or a Picture.
	 */
	private static final int GET_LIST_SUCC = 1;
	private static final int GET_LIST_FAIL = 2;
	private static final int REFRESH_PICTURE = 3;

	
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

	private ListView mShopLv;
	private ImageView mNoDataView;
	private ArrayList<ShopListData> mLists;
	private StoprecodingAdaper mAdapter;

	private Bundle mBundler;
	private String mTitle;
	private String mID;
	
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_LIST_SUCC:
				initViewData((ArrayList<ShopListData>) msg.obj, 0);
				break;
			case GET_LIST_FAIL:
				initViewData(null, (Integer) msg.obj);
				break;

			case R.id.getshop_picture:
				getShopListImage((Picture) msg.obj);
				break;
			// Only a null obj, posted after a successful download, refreshes the list; a failed
			// download posts its Picture and is ignored here.
			case REFRESH_PICTURE:
				if (null != msg.obj)
					break;
				mAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};

	public static SelectionParkspaceFragment newInstance(
			Map<String, String> params) {
		SelectionParkspaceFragment fragment = new SelectionParkspaceFragment();

		Bundle bundle = new Bundle();
		if (null != params) {
			for (String key : params.keySet()) {
				bundle.putString(key, params.get(key));
			}
		}
		fragment.setArguments(bundle);

		return fragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setSelfName("selection_park_space");
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title controller must be injected before the view is created.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("选车位");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(true);

		View v = null;
		if (!isDetach()) {
			v = inflater.inflate(R.layout.selectoin_park_space_layout,
					container, false);

			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup) (v.getParent())).removeView(v);
		}
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Neither cancel method does anything when its dialog was never created or is not showing.
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mTitleController.setLeftButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("selection_park_space");
			}
		});
	}

	private void initView(View v) {
		mShopLv = (ListView) v.findViewById(R.id.shop_list);
		mNoDataView = (ImageView) v.findViewById(R.id.nodata_view);

		// The adapter starts empty and receives whatever replace controller is set at this moment,
		// plus mHandler. The list request goes out as soon as the view is built.
		mAdapter = new StoprecodingAdaper(v.getContext(), null, "selection_park_space", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mShopLv.setAdapter(mAdapter);
		mShopLv.setOverScrollMode(View.OVER_SCROLL_NEVER);

		getShopList();
	}

	private void getShopList() { 
		// Offline, no progress dialog is shown, but the request is still sent and its failure code
		// decides which dialog appears.
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}
		
		RequestParameter params = new RequestParameter();
		// The category id is fixed at "2"; uid comes from the stored unique configuration key.
		params.addParam("id", "2");
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		
		RequestMessage message = new RequestMessage(
				Config.getInstance().getShopListUrl(),
				"GET", "data", params);
		message.setBelong("shop_list");
		message.setPriority(Constants.PRIORITY_NORMAL);

		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				boolean succ = false;
				JsonData jsonData = result.data;
				ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
				// Any missing field aborts the whole parse, so the result is all or nothing. Three
				// valid entries produce a list of three, sent as GET_LIST_SUCC. A missing "Name"
				// in any entry sends GET_LIST_FAIL with code 1.
				try {
					List<JsonElement> elements = jsonData
							.getArray("CategoryShops");
					for (JsonElement e : elements) {
						ShopListData d = new ShopListData();
						d.id = e.get("ID").getValue();
						d.name = e.get("Name").getValue();
						d.hasOffers = Boolean.parseBoolean(e.get("HasOffers")
								.getValue());
						d.comment = e.get("Comment").getValue();
						d.picUrlBase = e.get("PicUrlBase").getValue();
						d.picture.setPicture(d.picUrlBase,
								e.get("ImageUrl").getValue());

						lists.add(d);
					}
					succ = true;
				} catch (Exception e) {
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
				// Passes the exception code so initViewData can tell NO_CACHE apart from other
				// failures.
				mHandler.obtainMessage(GET_LIST_FAIL, result.ex.getCode()).sendToTarget();
			}
		};

		Net.getInstance().get(message, listener);
	}

	/**
	 * A non-null list goes to the adapter. A null list with a positive code shows a dialog:
	 * NO_CACHE gives the back dialog with the no-network text, and any other code gives the tips
	 * dialog. A null list with code 0 only dismisses progress, which is dismissed on every path.
	 */
	private void initViewData(ArrayList<ShopListData> lists, int errCode) {
		if (null != lists) {
			mLists = lists;
			mAdapter.addData(mLists);
		} else if (errCode > 0) {
			cancelProgressDialog();

			if (errCode == Constants.NO_CACHE) {
				String alertMsg = this.getResources().getString(
						R.string.no_network_tips);
				showBackDialog(alertMsg, "shop_list");
			} else {
				String alertMsg = this.getResources().getString(
						R.string.access_data_exception);
				showTipsDialog(alertMsg);
			}
		}

		cancelProgressDialog();
	}

	/**
	 * Saves the image to picture.pictureLocal through a temp file. Success posts a refresh with no
	 * object; a non-404 failure posts the Picture, which the handler skips, and a 404 posts
	 * nothing.
	 */
	private void getShopListImage(final Picture picture) {
		RequestMessage message = new RequestMessage(picture.pictureUrl,
				"GET", "image",
				new RequestParameter());
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("shop_list");

		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
				}
			}
		};

		Net.getInstance().get(message, listener);
	}

	private void showTipsDialog(String msg) {
		if (null == mTipsDlg) {
			mTipsDlg = MyTipsDialog.newInstance();
		}

		// The single reused instance is shown only when not already added, so repeated errors
		// never stack dialogs.
		if (!mTipsDlg.isAdded()) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(this.getFragmentManager(), "MyTipsialog");
		}
	}

	protected void cancelTipsDialog() {
		if (null != mTipsDlg && mTipsDlg.isAdded()) {
			// dismissAllowingStateLoss avoids the exception a plain dismiss throws once state has
			// been saved.
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	private void showBackDialog(String msg, String name) {
		if (null == mBackDlg) {
			mBackDlg = MyBackDialog.newInstance();
		}

		if (!mBackDlg.isAdded()) {
			mBackDlg.setTips(msg);
			// The dialog receives the back controller and the caller's name, "shop_list" here.
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(this.getFragmentManager(), "MyBackDialog");
		}
	}

	private void cancelBackDialog() {
		if (null != mBackDlg && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}

	public void setTitleController(TitleFragment.TitleController c) {
		this.mTitleController = c;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		this.mFragmentController = c;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		this.mFragmentBackController = c;
	}
}
