/*
 * Shows one expert's details, fetched from a server, in a fragment that reuses one view across
 * detach and reattach. getShopInfo sends a request and parses the JSON reply into a ShopInfo in
 * its listener. It posts the result or an error code to mHandler, so initViewData fills the views
 * on the handler's thread. Missing pictures are downloaded by getShopPicture, and each finished
 * download refreshes the gallery. The title, back and replace controllers must be injected through
 * the setters before onCreateView and onResume run, since those methods dereference them without
 * null checks.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.Location;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopInfo;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyListDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.ui.view.GalleryWithIndicatorView;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

public class ExpertInfoFragment extends FragmentBase {
	public static final String TAG = "ShopInfoFragment";
	/**
	 * The three 'what' codes of mHandler: success carries a ShopInfo, failure carries an Integer
	 * error code, and picture messages only trigger a gallery refresh.
	 */
	public static final int GET_SHOP_INFO_SUCC = 0x1;
	public static final int GET_SHOP_INFO_FAIL = 0x2;
	public static final int GET_PICTURE = 0x3;
	private TextView mTelTv = null;
	private TextView mOffersTv = null;
	private TextView mIntroductionTv = null;
	private ImageButton mShowPlace = null;
	private ImageButton mDoNavigate = null;
	private LinearLayout mAddressLayout = null;
	private LinearLayout mOfferLayout = null;
	private ScrollView mScrollView = null;
	private MyListDialog mListDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private MyBackDialog mBackDlg = null;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private GalleryWithIndicatorView mGalleryLayout;
	private ShopInfo mShopInfo;
	/**
	 * Arguments are captured once and kept, so a reattached fragment keeps reading the same "id"
	 * and "name" values.
	 */
	private Bundle mBundle;
	/**
	 * Listener callbacks post here instead of touching views directly, so all view updates run on
	 * the thread that created the fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_SHOP_INFO_SUCC:
				initViewData((ShopInfo) msg.obj, 0);
				break;
			case GET_SHOP_INFO_FAIL:
				// msg.obj must be an Integer here; both failure senders box an int.
				initViewData(null, (Integer) msg.obj);
				break;
			case GET_PICTURE:
				mGalleryLayout.refreshResource();
				break;
				default:
					break;
			}
		}
	};

	/**
	 * Copies each map entry into the argument Bundle as a string, so a null map yields an empty
	 * Bundle and later getString("name") or getString("id") returns null.
	 */
	public static ExpertInfoFragment newInstance(Map<String, String> params) {
		ExpertInfoFragment fragment = new ExpertInfoFragment();
		Bundle bundle = new Bundle();
		if (params != null) {
			for (String key : params.keySet()) {
				bundle.putString(key, params.get(key));
			}
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("expert_info");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mTitleController must already be set through setTitleController, or this line throws.
		mTitleController.setTitleVisible(View.VISIBLE);
		if (mBundle == null) {
			mBundle = getArguments();
		}
		mTitleController.setTitle(mBundle.getString("name"));
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v;
		// After a detach the view built earlier is reused instead of inflated again. It is
		// detached from its old parent first, because Android refuses to add a view that still has
		// a parent.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.expertinfo_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	/**
	 * Dialogs are dismissed on pause so none outlives the fragment's visible state. The
	 * state-loss-tolerant dismiss avoids an exception once the state has been saved.
	 */
	public void onPause() {
		super.onPause();
		cancelTipsDialog();
		cancelBackDialog();
		cancelListDialog();
	}

	public void onResume() {
		super.onResume();
		// The back handler is set on every resume, because the title bar is shared and another
		// fragment may have replaced the listener.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController
						.replaceBack("expert_info");
			}
		});
	}

	public void onDestroy() {
		super.onDestroy();
		cancelListDialog();
	}

	private void initView(View v) {}

	private void setFavoriteBtn() {}

	/**
	 * Builds a GET request carrying the expert id from the arguments and the device's unique key
	 * as "uid". The request is tagged "expert_info" at normal priority, and the reply is handed to
	 * the listener below.
	 */
	private void getShopInfo() {
		// The progress dialog is shown only when online. Offline requests still go out and can
		// come back through onFail, for example with NO_CACHE.
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}
		RequestParameter params = new RequestParameter();
		params.addParam("id", mBundle.getString("id"));
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage message = new RequestMessage(Config.getInstance()
				.getShopInfoUrl(), "GET",
				"data", params);
		message.setBelong("expert_info");
		message.setPriority(Constants.PRIORITY_NORMAL);
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				// process data
				boolean succ = false;
				// Any missing key, or a null value reaching parseDouble, throws inside this try.
				// The whole parse then fails, and GET_SHOP_INFO_FAIL is posted with code 1.
				JsonData jsonData = result.data;
				ShopInfo shopInfo = new ShopInfo();
				try {
					shopInfo.id = mBundle.getString("id");
					shopInfo.name = jsonData.get("Name").getValue();
					shopInfo.shortName = jsonData.get("ShortName")
							.getValue();
					shopInfo.introduction = jsonData
							.get("Introduction").getValue();
					// Boolean.parseBoolean returns true only for "true" in any case, so null or
					// any other text gives false without throwing.
					shopInfo.hasOffers = Boolean.parseBoolean(jsonData.get(
							"HasOffers").getValue());
					shopInfo.inEvents = Boolean.parseBoolean(jsonData.get(
							"InEvents").getValue());
					shopInfo.parkingLot = jsonData.get(
							"ParkingLot").getValue();
					shopInfo.phone1 = jsonData.get("Phone1")
							.getValue();
					shopInfo.phone2 = jsonData.get("Phone2")
							.getValue();
					shopInfo.fax = jsonData.get("Fax").getValue();
					shopInfo.url = jsonData.get("Url").getValue();
					shopInfo.wechat = jsonData.get("Wechat")
							.getValue();
					shopInfo.blog = jsonData.get("Blog")
							.getValue();
					shopInfo.email = jsonData.get("Email")
							.getValue();
					shopInfo.picUrlBase = jsonData.get(
							"PicUrlBase").getValue();
					shopInfo.logo.setPicture(shopInfo.picUrlBase,
							jsonData.get("LogoUrl").getValue());
					List<JsonElement> elements = jsonData
							.getArray("Locations");
					// Each location keeps its coordinates, address, navigation flag and all of its
					// U3dNames, in reply order; showListDialog later indexes this list.
					for (JsonElement element : elements) {
						Location location = new Location();
						location.locationX = Double.parseDouble(element.get(
								"LocationX").getValue());
						location.locationY = Double.parseDouble(element.get(
								"LocationY").getValue());
						location.locationZ = Double.parseDouble(element.get(
								"LocationZ").getValue());
						location.address = element.get("Address")
								.getValue();
						location.mobileNavigation = Boolean.parseBoolean(element
								.get("MobileNavigation").getValue());
						List<JsonElement> u3dNames=element.getArray("U3dNames");
						for(JsonElement nameEle : u3dNames){
							location.u3dNames.add(nameEle.getValue());
						}
						shopInfo.locations.add(location);
					}
					if (shopInfo.hasOffers) {
						elements = jsonData.getArray("Offers");
						for (JsonElement element : elements) {
							shopInfo.offers.id = element.get("ID")
									.getValue();
							shopInfo.offers.eventType = element.get(
									"EventType").getValue();
							shopInfo.offers.startDate = element.get(
									"StartDate").getValue();
							shopInfo.offers.endDate = element.get(
									"EndDate").getValue();
							shopInfo.offers.subject = element.get(
									"Subject").getValue();
							shopInfo.offers.hosterId = element.get(
									"HosterId").getValue();
						}
					}
					elements = jsonData.getArray("Pictures");
					for (JsonElement element : elements) {
						// Pictures with a null PictureUrl are skipped, so the pictures list can be
						// shorter than the JSON array.
						if (element.get("PictureUrl").getValue() != null) {
							Picture picture = new Picture(Picture.PictureType.NORMAL);
							picture.setPicture(shopInfo.picUrlBase, element
									.get("PictureUrl").getValue());
							shopInfo.pictures.add(picture);
						}
					}
					succ = true;
				} catch (Exception ex) {
					Log.e(TAG, "Parse ShopInfo failed");
				}
				if (succ) {
					mHandler.obtainMessage(GET_SHOP_INFO_SUCC, shopInfo)
							.sendToTarget();
				} else {
					mHandler.obtainMessage(GET_SHOP_INFO_FAIL,
							1).sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				// Network failures forward the library's own error code, which initViewData
				// compares with Constants.NO_CACHE.
				mHandler.obtainMessage(GET_SHOP_INFO_FAIL,
						result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(message, listener);
	}

	/**
	 * A non-null shopInfo fills the views. A null shopInfo with errCode > 0 shows a dialog:
	 * NO_CACHE gives the back dialog that leaves this screen, and any other code gives a tips
	 * dialog. errCode 0 comes only with the success message.
	 */
	private void initViewData(ShopInfo shopInfo, int errCode) {
		if (shopInfo != null) {
			mShopInfo = shopInfo;
			mShowPlace.setEnabled(true);
			mDoNavigate.setEnabled(true);
			if (mShopInfo.hasOffers) {
				mOffersTv.setText(getResources().getText(R.string.offers_text)
						+ mShopInfo.offers.subject);
			} else {
				mOfferLayout.setVisibility(View.GONE);
			}
			mIntroductionTv.setText(mShopInfo.introduction);
			mTelTv.setText(mShopInfo.phone1);
			mTelTv.setTextColor(Color.BLUE);
			// The number is read from mShopInfo when clicked, not captured now. A failing
			// ACTION_CALL start, for example without a call permission or a dialer, is swallowed.
			mTelTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String mobile = mShopInfo.phone1;
						Intent intent = new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:" + mobile));
						startActivity(intent);
					} catch (Exception ex) {

					}
				}
			});
			// Each address becomes a TextView tagged with its Location. With no locations,
			// navigation is disabled, because showListDialog would return without doing anything.
			if (mShopInfo.locations.size() > 0) {
				for (int i = 0; i < mShopInfo.locations.size(); i++) {
					Location l = mShopInfo.locations.get(i);
					TextView tv = new TextView(getActivity());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(lp);
					tv.setText(l.address);
					tv.setTag(l);
					mAddressLayout.addView(tv);
				}
			} else {
				mDoNavigate.setEnabled(false);
			}
			// A url shorter than five characters, such as "" or "http", disables the show-place
			// button.
			if (mShopInfo.url.length() < 5) {
				mShowPlace.setEnabled(false);
			}
			List<Picture> pictures = mShopInfo.pictures;
			int pictureSize = pictures.size();
			if (pictureSize > 0) {
				// Downloads start only when online and only for pictures that have a local path
				// whose file does not exist yet.
				if (ConnectionUtil.getInstance().isConnected()) {
					for (int i = 0; i < pictures.size(); i++) {
						Picture picture = pictures.get(i);
						String localPath = picture.pictureLocal;
						if (StringUtils.isBlank(localPath)) {
							continue;
						}
						if (!FileUtil.isFileExists(localPath)) {
							getShopPicture(picture);
						}
					}
				}
				// The gallery gets every local path, including blank ones and files not yet
				// downloaded; GET_PICTURE later calls refreshResource once downloads land.
				String[] images = new String[pictureSize];
				for (int i = 0; i < pictureSize; i++) {
					images[i] = pictures.get(i).pictureLocal;
				}
				mGalleryLayout.setResource(images);
			}
			mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		} else if (errCode > 0) {
			cancelProgressDialog();
			if (errCode == Constants.NO_CACHE) {
				String alertMsg = getResources().getString(
						R.string.no_network_tips);
				showBackDialog(alertMsg,
						"expert_info");
			} else {
				String alertMsg = getResources().getString(
						R.string.access_data_exception);
				showTipsDialog(alertMsg);
			}
		}
		// Runs on every path, so the dialog closes even when errCode is 0 and nothing else
		// happens.
		cancelProgressDialog();
	}

	/**
	 * Downloads one picture to its local path and posts GET_PICTURE so the gallery reloads. A 404
	 * skips the refresh, because the file will not appear. Other failures still refresh.
	 */
	private void getShopPicture(final Picture picture) {
		RequestMessage message = new RequestMessage(picture.pictureUrl,
				"GET", "image",
				new RequestParameter());
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("expert_info");
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(message, listener);
	}

	/**
	 * Does nothing until data has loaded. A duplicate id shows the already-saved tip, and
	 * otherwise the save result picks the success or failure message.
	 */
	private void addShopToFavorite() {
		if (mShopInfo != null) {
			if (isAddedToFavorite()) {
				String alertMsg = getActivity().getString(
						R.string.shopinfo_has_favorite);
				showTipsDialog(alertMsg);
			} else {
				boolean ret = Cache.getInstance().saveShopFavorite(mShopInfo);
				String alertMsg = getActivity().getString(
						R.string.shopinfo_favorite_success);
				if (!ret) {
					alertMsg = getActivity().getString(
							R.string.shopinfo_favorite_fail);
				}
				showTipsDialog(alertMsg);
				setFavoriteBtn();
			}
		}
	}

	/**
	 * Rereads the whole favorites cache on each call and matches by id only; a null cache list
	 * counts as not added.
	 */
	private boolean isAddedToFavorite() {
		if (mShopInfo == null) {
			return false;
		}
		ArrayList<ShopInfo> shopInfos = Cache.getInstance()
				.readShopFavorite();
		if (shopInfos != null) {
			for (int i = 0; i < shopInfos.size(); i++) {
				if (shopInfos.get(i).id.equals(mShopInfo.id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * One dialog instance is reused. While it is showing, a new message is dropped instead of
	 * replacing the current text.
	 */
	private void showTipsDialog(String msg) {
		if (mTipsDlg == null) {
			mTipsDlg = MyTipsDialog.newInstance();
		}
		if (!mTipsDlg.isAdded()) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}

	protected void cancelTipsDialog() {
		if (mTipsDlg != null && mTipsDlg.isAdded()) {
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	/**
	 * The back dialog gets the back controller and the name "expert_info", so the dialog itself
	 * can pop this fragment.
	 */
	private void showBackDialog(String msg, String name) {
		if (mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}
		if (!mBackDlg.isAdded()) {
			mBackDlg.setTips(msg);
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}

	private void cancelBackDialog() {
		if (mBackDlg != null && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}

	/**
	 * Opens the "map" fragment for one location with cmdType as its command. For example, one
	 * location navigates at once, while three addresses show a picker first. No data or no
	 * locations makes it return silently.
	 */
	protected void showListDialog(final String cmdType) {
		if (mShopInfo == null || mShopInfo.locations == null) {
			return;
		}
		final List<Location> locations = mShopInfo.locations;
		if (locations.size() == 0) {
			return;
		}
		if (locations.size() > 1) {
			if (mListDlg == null) {
				mListDlg = MyListDialog.newInstance();
			}
			// arrAddr keeps the order of mShopInfo.locations, so the clicked row's position
			// indexes straight back into that list.
			String[] arrAddr = new String[locations.size()];
			for (int i = 0; i < locations.size(); i++) {
				arrAddr[i] = locations.get(i).address;
			}
			mListDlg.setDatas(arrAddr);
			mListDlg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The clicked row carries its adapter ViewHolder as its tag, and that is where
					// the row position comes from.
					MyListDialog.MyListAdapter.ViewHolder vh = (MyListDialog.MyListAdapter.ViewHolder) v.getTag();
					Location location = mShopInfo.locations
							.get(vh.position);
					Map<String, String> params = new HashMap<String, String>();
					params.put("command", cmdType);
					params.put("id", mShopInfo.id);
					params.put("locationX",
							String.valueOf(location.locationX));
					params.put("locationY",
							String.valueOf(location.locationY));
					params.put("locationZ",
							String.valueOf(location.locationZ));
					// Only the first u3d name is sent, or "" for a location with none.
					params.put("u3dName", location.firstU3dName());
					mFragmentController.replace(
							"expert_info",
							"map", params);
					// The picker closes after the replace call has been made, so it does not stay
					// attached.
					cancelListDialog();
				}
			});
			mListDlg.setTitle(getActivity().getString(
					R.string.shopinfo_address_list_title));
			mListDlg.show(getFragmentManager(), "MyListDialog");
		} else {
			// With exactly one location the same parameters are built without a picker.
			Location location = mShopInfo.locations.get(0);
			Map<String, String> params = new HashMap<String, String>();
			params.put("command", cmdType);
			params.put("id", mShopInfo.id);
			params.put("locationX",
					String.valueOf(location.locationX));
			params.put("locationY",
					String.valueOf(location.locationY));
			params.put("locationZ",
					String.valueOf(location.locationZ));
			params.put("u3dName", location.firstU3dName());
			mFragmentController.replace(
					"expert_info",
					"map", params);
		}
	}

	protected void cancelListDialog() {
		if (mListDlg != null && mListDlg.isAdded()) {
			mListDlg.dismissAllowingStateLoss();
		}
	}

	/**
	 * The setters store references used later by onCreateView, onResume and the dialogs; they are
	 * not null-checked there.
	 */
	public void setTitleController(TitleFragment.TitleController controller) {
		mTitleController = controller;
	}

	public void setFragmentReplaceController(
			MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller) {
		mFragmentBackController = controller;
	}
}
