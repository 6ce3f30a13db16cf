/*
 * Shows parking information as a fragment with two tabs, parking and parking-space selection,
 * which swap child views inside one container. The host must pass in the title, replace and back
 * controllers through the setters before the view is created, because onCreateView and onResume
 * use them to set up the title bar and to navigate. onCreateView builds the view once through
 * initView and reuses the stored view when the fragment returns from detach. The container's tag
 * and mNowView together record which tab is shown, and initViewData wires the parking tab's button
 * to open space selection. The address-list and back-confirmation dialogs are created lazily,
 * reused, and closed in onPause.
 */
package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.entity.MallInfo;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyListDialog;
import net.bribetra.smartmallmobile.ui.view.GalleryWithIndicatorView;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

public class ParkInfoFragment extends FragmentBase {
	public static final String TAG = "MallInfoFragment";

	private MallInfo mMallInfo;
	private boolean mDataInited = false;
	private boolean mParkingInited = false;
	private boolean mSelectParkInited = false;
	private int mCursorW = 0;
	private int mCurrIndex = 0;
	/**
	 * Starts at PARKING to match the tag that initView sets on the container before its first
	 * initViewData call.
	 */
	private int mNowView = PARKING;

	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MyListDialog mListDlg = null;
	private MyBackDialog mBackDlg = null;

	private GalleryWithIndicatorView mGalleryLayout;
	private View mParkView,mSelectParkView;
	private TextView mParkBtn;
	private TextView mSelectParkBtn;
	private ScrollView mScrollView;
	private LinearLayout mContainer;

	/**
	 * Tab indexes, kept both in mNowView and, boxed as an Integer, in the container's tag;
	 * resetButtonBackground uses them too.
	 */
	private static final int PARKING = 0;
	private static final int SELECTION_PARKING_SPACE = 1;
	/** 获取图片消息 */
	public static final int GET_PICTURE = 1;
	/**
	 * A Handler built with no Looper binds to the looper of the thread that constructs the
	 * fragment, so network callbacks post here to reach that thread.
	 */
	private Handler mHandler = new Handler() {
		@SuppressLint("HandlerLeak")
                @Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// GET_PICTURE falls through into default, which only breaks, so the fall-through
			// changes nothing.
			case GET_PICTURE:
				mGalleryLayout.refreshResource();
			default:
				break;
			}
		}
	};

	/**
	 * Copies every map entry into the arguments Bundle as a string; a null map gives an empty
	 * Bundle.
	 */
	public static ParkInfoFragment newInstance(Map<String, String> params) {
		ParkInfoFragment f = new ParkInfoFragment();
		Bundle args = new Bundle();
		if (params != null) {
			for (Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				args.putString(key, params.get(key));
			}
		}
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("park_info");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatisticsAgent.onPause(StatisticsEnum.Page.Mall_Information.getValue());
		// Dialogs are closed when the fragment pauses so none outlives the visible page.
		cancelBackDialog();
		cancelListDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		StatisticsAgent.onResume(StatisticsEnum.Page.Mall_Information.getValue());
		// The left-button listener is installed again on each resume and sends the back controller
		// the name "park_info".
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("park_info");
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mTitleController must already be set, since it is used here without a null check.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle((String)getResources().getText(R.string.parkinfo_title));
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(true);
		mTitleController.setRightButton(null, R.drawable.park_historical_records, null);

		View v;
		// A fresh fragment inflates and builds its view once; after a detach, the view kept by
		// setCustomView is reused with its tab state intact.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.parkinfo_layout,
					container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			// A View may have only one parent, so the reused view is removed from its old
			// container before it is returned for re-adding.
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	private void initView(View v) {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The tab bodies are inflated with no parent so either one can be added to and removed
		// from mContainer as tabs switch.
		mParkView = inflater.inflate(R.layout.park_parking_view, null);
		mSelectParkView = inflater.inflate(R.layout.mallinfo_view_showtime_layout, null);

		mContainer = (LinearLayout) v.findViewById(R.id.content_container);
		mParkBtn = (TextView) v.findViewById(R.id.btn_park);
		mParkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The container tag always holds PARKING or SELECTION_PARKING_SPACE as an Integer,
				// and tapping the tab already shown does nothing.
				if ((Integer) mContainer.getTag() != PARKING) {
					// Swaps the body, then updates the tag, highlight and mNowView together so a
					// later tap compares against the current tab.
					mContainer.removeAllViews();
					mContainer.addView(mParkView);
					mContainer.setTag(PARKING);
					resetButtonBackground(PARKING);
					mNowView = PARKING;
					initViewData();

				}
			}


		});
    	
		mSelectParkBtn = (TextView) v.findViewById(R.id.btn_time);
		mSelectParkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same guard as the parking tab: tapping the selected tab does nothing.
				if ((Integer) mContainer.getTag() != SELECTION_PARKING_SPACE) {
					mContainer.removeAllViews();
					mContainer.addView(mSelectParkView);
					mContainer.setTag(SELECTION_PARKING_SPACE);
					resetButtonBackground(SELECTION_PARKING_SPACE);
					mNowView = SELECTION_PARKING_SPACE;
					initViewData();

				}
			}


		});

		// The parking tab is shown first; its tag must be set here because both click handlers
		// unbox it.
		mContainer.addView(mParkView);
		mContainer.setTag(PARKING);
		initViewData();
		mDataInited = true;
	}

	private void initViewData() {
		// Only the parking tab has views to wire; for the selection tab this method does nothing.
		if (mNowView == PARKING) {
			ImageView view = (ImageView)mParkView.findViewById(R.id.qr_img);
			TextView view1 = (TextView)mParkView.findViewById(R.id.description);
			ImageView spsbtn = (ImageView)mParkView.findViewById(R.id.Selection_parking_spaces_btn);
			// Each call replaces the previous listener, so showing the tab again does not stack
			// handlers.
			spsbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mFragmentController.replace("park_info","selection_park_space");
				}
			});
		}
	}

	/**
	 * Downloads an image to the picture's local path through the shared Net instance, then asks
	 * the handler to refresh the gallery.
	 */
	private void getCustomerPicture(final Picture picture) {
		RequestMessage req = new RequestMessage(picture.pictureUrl, "GET",
				"image", new RequestParameter());
		req.setLocalFileWithTmp(picture.pictureLocal);
		req.setBelong("mall_info");
		RequestDataListener l = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				// Success and every failure except a 404 post GET_PICTURE, so the gallery is
				// refreshed; a 404 posts nothing. The picture attached here is not read by the
				// handler.
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404)
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
			}
		};
		Net.getInstance().get(req, l);
	}

	private void resetButtonBackground(int index) {

		// Both tabs are reset first, then only the selected one is highlighted; an index other than 0
		// or 1 leaves both plain.
		mParkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.park_btncolor));
		mParkBtn.setTextColor(getResources().getColor(R.color.hei));
		mSelectParkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.park_btncolor));
		mSelectParkBtn.setTextColor(getResources().getColor(R.color.hei));
		
		if (index == PARKING) {
			mParkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.park_btnbgcolor));
			mParkBtn.setTextColor(getResources().getColor(R.color.write));
		} else if (index == SELECTION_PARKING_SPACE) {
			mSelectParkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.park_btnbgcolor));
			mSelectParkBtn.setTextColor(getResources().getColor(R.color.write));
		}

	}

	/**
	 * 显示多地址列表Dialog
	 * 
	 * @param cmdType
	 */
	private void showListDialog(final String cmdType) {
		// With no locations the method returns and nothing is shown.
		List<net.bribetra.smartmallmobile.entity.Location> locations = mMallInfo.customerCenter.locations;
		if (locations == null || locations.size() == 0) {
			return;
		}
		// With several locations the user chooses an address; with exactly one the map opens
		// directly.
		if (locations.size() > 1) {
			if (mListDlg == null)
				mListDlg = MyListDialog.newInstance();

			String[] arrAddr = new String[locations.size()];
			for (int i = 0; i < locations.size(); i++) {
				arrAddr[i] = locations.get(i).address;
			}
			mListDlg.setDatas(arrAddr);
			mListDlg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row's holder position indexes the same list that filled arrAddr, so both
					// must stay in the same order.
					MyListDialog.MyListAdapter.ViewHolder vh = (MyListDialog.MyListAdapter.ViewHolder) v
							.getTag();
					net.bribetra.smartmallmobile.entity.Location l = mMallInfo.customerCenter.locations
							.get(vh.position);

					Map<String, String> map = new HashMap<String, String>();
					map.put("command", cmdType);
					map.put("id", "");
					// Coordinates are sent as strings built by concatenation, for example 12.5
					// becomes "12.5".
					map.put("locationX", l.locationX + "");
					map.put("locationY", l.locationY + "");
					map.put("locationZ", l.locationZ + "");
					// Only the first u3d name is sent, or "" for a location with none.
					map.put("u3dName", l.firstU3dName());

					mFragmentController.replace("mall_info", "map", map);
					cancelListDialog();
				}
			});
			mListDlg.setTitle(getActivity().getString(
					R.string.shopinfo_address_list_title));
			mListDlg.show(getFragmentManager(), "MyListDialog");
		} else {
			net.bribetra.smartmallmobile.entity.Location l = locations.get(0);
			Map<String, String> map = new HashMap<String, String>();
			map.put("command", cmdType);
			map.put("id", "");
			map.put("locationX", l.locationX + "");
			map.put("locationY", l.locationY + "");
			map.put("locationZ", l.locationZ + "");
			map.put("u3dName", l.firstU3dName());

			mFragmentController.replace("mall_info", "map", map);
		}
	}

	/** 取消显示地址列表Dialog */
	protected void cancelListDialog() {
		// dismissAllowingStateLoss does not throw when the host's state has already been saved,
		// which can happen on the onPause path.
		if (mListDlg != null && mListDlg.isAdded()) {
			mListDlg.dismissAllowingStateLoss();
		}
	}

	private void showBackDialog(String tips, String tag) {
		// One dialog instance is kept and reused across calls.
		if (mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}
		// While the dialog is showing, further calls are ignored and the first tips stay on
		// screen.
		if (!mBackDlg.isAdded()) {
			mBackDlg.setTips(tips);
			mBackDlg.setFragmentBackController(mFragmentBackController, tag);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}

	/** 取消显示返回确认对话框 */
	private void cancelBackDialog() {
		if (mBackDlg != null && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}

	/** 设置界面左上角标题相关 */
	public void setTitleController(TitleFragment.TitleController c) {
		// Must be called before onCreateView, which uses the controller at once.
		mTitleController = c;
	}

	/**
	 * 设置用于切换Fragment的controller
	 * 
	 * @param c
	 */
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		// Used by the space-selection button and the address dialog to switch fragments.
		mFragmentController = c;
	}

	/**
	 * 设置用于返回Fragment的controller
	 * 
	 * @param c
	 */
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		// Used by the left button set in onResume and passed on to the back dialog.
		mFragmentBackController = c;
	}

}
