/*
 * Shows a parking-space screen whose title bar, back button and records button are driven through
 * controllers injected by the host, and whose pay image opens a payment page. It also holds a
 * shop-detail flow. getShopInfo requests shop data and parses the JSON into a ShopInfo on the
 * network callback. It then posts the result to mHandler, so initViewData fills views, downloads
 * missing gallery pictures and shows error dialogs on the handler's thread. The three controller
 * setters must run before onCreateView, and mBundle is only set there, so getShopInfo and the
 * click handlers depend on the view having been created first.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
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
import net.bribetra.statistics.StatisticsAgent;

/**
 * The title, replace and back controllers are used without null checks in onCreateView, onResume
 * and the click handlers, so each must be injected before the view is created.
 */
public class ParkingSpaceFragment extends FragmentBase {
	public static final String TAG = "ParkingSpaceFragment";
	private TextView mTelTv = null;
	private TextView mUrlTv = null;
	private TextView mOffersTv = null;
	private TextView mIntroductionTv = null;
	private ImageButton mShowPlace = null;
	private ImageButton mDoNavigate = null;
	private ImageView pay=null;
	private LinearLayout mAddressLayout = null;
	private LinearLayout mOfferLayout = null;
	private ScrollView mScrollView = null;
	private MyListDialog mListDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private MyBackDialog mBackDlg = null;
	private GalleryWithIndicatorView mGalleryLayout;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null; 
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private ShopInfo mShopInfo;
	private Bundle mBundle;
	/**
	 * Message codes for mHandler: GET_SHOP_INFO_SUCC carries a ShopInfo in obj, GET_SHOP_INFO_FAIL
	 * carries an Integer error code, and GET_PICTURE carries nothing or a Picture that is ignored.
	 */
	public static final int GET_SHOP_INFO_SUCC = 1;
	public static final int GET_SHOP_INFO_FAIL = 2;
	public static final int GET_PICTURE = 3;
	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	 * the fragment, so messages posted from network callbacks are handled on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_SHOP_INFO_SUCC:
				// Error code 0 means no error; initViewData only looks at the code when the
				// ShopInfo is null.
				initViewData((ShopInfo)msg.obj, 0);
				break;
			case GET_SHOP_INFO_FAIL:
				// obj is unboxed from Integer, so every GET_SHOP_INFO_FAIL sender must put an int
				// (autoboxed) in it, as both senders in getShopInfo do.
				initViewData(null, (Integer)msg.obj);
				break;
			case GET_PICTURE:
				//picture request finished, refresh gallery layout
				mGalleryLayout.refreshResource();
			// GET_PICTURE falls through into this empty case, so nothing more happens after the
			// refresh.
			default:
			};
		}
	};
	
	/**
	 * new a parking space fragment instance.
	 * @param params params may contain following data:
	 * "id": the shop unique id.
	 * "name": the shop name.
	 * @return a parking space fragment instance.
	 */
	public static ParkingSpaceFragment newInstance(Map<String, String> params) {
		// Each map entry is copied into the arguments as a String; a null map gives an empty
		// Bundle, and later reads of "id" or "name" then return null.
		ParkingSpaceFragment fragment = new ParkingSpaceFragment();
		Bundle bundle = new Bundle();
		if (null != params) {
			Iterator<String> iterator = params.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				bundle.putString(key, params.get(key));
			}
		}
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// "parking_space" is the same name this fragment passes as the source to replace and
		// replaceBack.
		setSelfName("parking_space");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		// Arguments are cached once, so later view recreations keep the same Bundle.
		if (mBundle == null) {  
			mBundle = getArguments();  
		}
		
		mTitleController.setTitle("停车位");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(true);
		// This overload only sets the records icon; the click listener for that button is attached
		// in onResume.
		mTitleController.setRightButton(null,R.drawable.park_historical_records,null);
		View v = null;
		// On first creation the layout is inflated and stored with setCustomView; when isDetach()
		// reports true, the stored view is reused instead. It is removed from its old parent
		// first, because a View that already has a parent cannot be added to another one.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.parkingspace_layout, container, false);
			//init all views
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			ViewGroup p = (ViewGroup)v.getParent();  
			if (p != null) p.removeView(v); 
		}
		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//cancel all dialogs
		cancelTipsDialog();
		cancelBackDialog();
		cancelListDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page reported to statistics is Shop_Detail.
		StatisticsAgent.onResume(StatisticsEnum.Page.Shop_Detail.getValue());

		// Listeners are reinstalled on every resume, because other calls such as setFavoriteBtn
		// overwrite the title buttons.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//go back from parking space fragment
				mFragmentBackController.replaceBack("parking_space");
			}
		});
		setFavoriteBtn();
		// Set after setFavoriteBtn, so the right button (its icon is the parking records) keeps
		// this listener.
		mTitleController.setRightButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//show parking records
            	mFragmentController.replace("parking_space", "stoprecording_n_pay");
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelListDialog();
	}

	/**
	 * Init all views of this fragment.
	 * @param v root view.
	 */
	private void initView(View v) {
        // Only the pay image is wired here, and it opens "stoprecording_a_pay", while the title's
        // right button opens "stoprecording_n_pay".
        pay = (ImageView) v.findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentController.replace("parking_space", "stoprecording_a_pay");
            }
        });
	}
	
	/**
	 * The listener only records a statistics event. When this runs after onResume, as in
	 * initViewData or addShopToFavorite, it replaces the records listener until the next onResume.
	 */
	private void setFavoriteBtn() {
		mTitleController.setRightButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsAgent.onEvent(StatisticsEnum.Page.Shop_Detail.getValue(),
				    StatisticsEnum.Event.Favorite_Shop_Button_Clicked.getValue());		
			}
		});
	}
	
	/**
	 * This method will call api to get specific shop information 
	 * from server.
	 */
	private void getShopInfo() {
		//if network is not connected, there is no necessary to show
		//progress dialog.
		if (ConnectionUtil.getInstance().isConnected()) {
			// The progress dialog is cancelled at the end of initViewData on both the success and
			// the failure path.
			showProgressDialog();
		}
		//create params to describe get shop information request.
		RequestParameter params = new RequestParameter();
		// mBundle is assigned in onCreateView, so this request needs the view to have been
		// created; "id" comes from the map given to newInstance.
		params.addParam("id", mBundle.getString("id"));
		//the unique config key is sent as uid.
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		// The "shop_info" belong tag set below is also used for the picture downloads in
		// getShopPicture.
		RequestMessage msg = new RequestMessage(
				Config.getInstance().getShopInfoUrl(), "GET", "data", params);
		msg.setBelong("shop_info");
		msg.setPriority(Constants.PRIORITY_NORMAL);
		RequestDataListener callback = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				// succ stays false if any read throws. For example, a non-numeric LocationX makes
				// Integer.parseInt throw NumberFormatException. The partly filled info is then
				// dropped and error code 1 is sent.
				boolean succ = false;
				JsonData data = result.data;
				ShopInfo info = new ShopInfo();
				try {
					info.id = mBundle.getString("id");
					info.name = data.get("Name").getValue();
					info.shortName = data.get("ShortName").getValue();
					info.introduction = data.get("Introduction").getValue();
					// Boolean.parseBoolean gives true only for "true" in any letter case; any
					// other value, null included, gives false.
					info.hasOffers = Boolean.parseBoolean(
							data.get("HasOffers").getValue());
					info.inEvents = Boolean.parseBoolean(
						    data.get("InEvents").getValue());
					info.parkingLot = data.get("ParkingLot").getValue();
					info.phone1  = data.get("Phone1").getValue();
					info.phone2  = data.get("Phone2").getValue();
					info.fax  = data.get("Fax").getValue();
					info.url = data.get("Url").getValue();
					info.wechat  = data.get("Wechat").getValue();
					info.blog  = data.get("Blog").getValue();
					info.email  = data.get("Email").getValue();
					info.picUrlBase  = data.get("PicUrlBase").getValue();
					info.logo.setPicture(info.picUrlBase,
							data.get("LogoUrl").getValue());
					List<JsonElement> locations = data.getArray("Locations");
					Iterator<JsonElement> elem = locations.iterator();
					while (elem.hasNext()) {
						JsonElement each = elem.next();
						Location location = new Location();
						// Coordinates must be whole numbers; a value such as "12.5" makes the
						// whole parse fail.
						location.locationX = Integer.parseInt(
								each.get("LocationX").getValue());
						location.locationY = Integer.parseInt(
								each.get("LocationY").getValue());
						location.locationZ = Integer.parseInt(
								each.get("LocationZ").getValue());
						location.address = each.get("Address").getValue();
						location.mobileNavigation = Boolean.parseBoolean(
								each.get("MobileNavigation").getValue());
						List<JsonElement> names = each.getArray("U3dNames");
						Iterator<JsonElement> j = names.iterator();
						while (j.hasNext()) {
							JsonElement jj = j.next();
							// u3dNames may stay empty here, but showListDialog reads element 0, so
							// each location needs at least one name to be navigable.
							location.u3dNames.add(jj.getValue());
						}
						info.locations.add(location);
					}

					//if this has offers
					if (info.hasOffers) {
						List<JsonElement> offers = data.getArray("Offers");
						Iterator<JsonElement> j = offers.iterator();
						while (j.hasNext()) {
							JsonElement jj = j.next();
							info.offers.id = jj.get("ID").getValue();
							info.offers.eventType = jj.get("EventType").getValue();
							info.offers.startDate = jj.get("StartDate").getValue();
							info.offers.endDate = jj.get("EndDate").getValue();
							info.offers.subject = jj.get("Subject").getValue();
							info.offers.hosterId = jj.get("HosterId").getValue();
						}
					}
					List<JsonElement> pictures = data.getArray("Pictures");
					Iterator<JsonElement> it = pictures.iterator();
					while (it.hasNext()) {
						JsonElement one = it.next();
						// Pictures whose PictureUrl value is null are skipped and do not take a
						// gallery slot.
						if (one.get("PictureUrl").getValue() != null) {
							Picture pic = new Picture(Picture.PictureType.NORMAL);
							pic.setPicture(info.picUrlBase, 
									 one.get("PictureUrl").getValue());
							info.pictures.add(pic);
						}
					}
					succ = true;
				} catch (Exception e) {
					Log.e(TAG, "Parse ShopInfo failed");
				}
				//if success parse json data to ShopInfo, notify caller ready.
				if (succ) {
					// The result goes through mHandler, so the view updates in initViewData run on
					// the handler's thread rather than the network callback thread.
					mHandler.obtainMessage(GET_SHOP_INFO_SUCC, info).sendToTarget();
				} else {
					//if failed parse json data to ShopInfo, notify caller exception
					//by error code 1.
					mHandler.obtainMessage(GET_SHOP_INFO_FAIL, 1).sendToTarget();
				}
			}
			@Override
			public void onFail(RequestFailResult result) {
				// The request's own error code is forwarded. initViewData treats
				// Constants.NO_CACHE as a network failure, any other positive code as a server
				// failure, and a code of 0 or less shows nothing.
				mHandler.obtainMessage(GET_SHOP_INFO_FAIL, result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(msg, callback);
	}
	
	/**
	 * Init all views by ShopInfo.
	 * @param shopInfo the data to init all views. if shopInfo is not null, init
	 * all views by it, otherwise show an alert dialog to user according to errCode.
	 * @param errCode the error code used when shopInfo is null.
	 */
	private void initViewData(ShopInfo shopInfo, int errCode) {
		//init all views by data from server
		if (shopInfo != null) {
			// Keeping the shop lets the favorite checks and showListDialog use it later.
			mShopInfo = shopInfo;
			
			setFavoriteBtn();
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
			// Intent.ACTION_CALL needs the CALL_PHONE permission; any exception from starting the
			// call, such as a SecurityException, is swallowed and the tap does nothing.
			mTelTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String mobile = mShopInfo.phone1;
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
						startActivity(intent);
					} catch (Exception e) {}
				}
			});
			mUrlTv.setText(mShopInfo.url);
			mUrlTv.setTextColor(Color.BLUE);
			mUrlTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//we also transfer the name value pair to the given fragment.
					Map<String, String> nvPair = new HashMap<String, String>();
					// "name" comes from the fragment arguments and "url" from the server response.
					nvPair.put("name", mBundle.getString("name"));
					nvPair.put("url", mShopInfo.url);
					mFragmentController.replace("shop_info",
						    "electronic_commerce", nvPair);
				}
			});
			//if no location found, disable show place / do navigation button
			if (mShopInfo.locations.size() > 0) {
				//display all locations
				for (int i = 0; i < mShopInfo.locations.size(); ++ i) {
					Location location = mShopInfo.locations.get(i);
					TextView tv = new TextView(getActivity());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(lp);
					tv.setText(location.address);
					tv.setTag(location);
					mAddressLayout.addView(tv);
				}
			} else {
				mShowPlace.setEnabled(false);
				mDoNavigate.setEnabled(false);
			}
			
			//construct gallery resource, and use them to refresh gallery view
			List<Picture> pictures = mShopInfo.pictures;
			int size = pictures.size();
			if (size > 0) {
				//if network is connected, try to async download all pictures
				if (ConnectionUtil.getInstance().isConnected()) {
					for (int i = 0; i < pictures.size(); ++ i) {
						Picture picture = pictures.get(i);
						String local = picture.pictureLocal;
						if (!StringUtils.isBlank(local) 
								&& !FileUtil.isFileExists(local)) {
							getShopPicture(picture);
						}
					}
				}
				// The gallery gets every local path in server order right away, including files
				// still downloading, so it can show them once refreshResource runs.
				String[] resource = new String[size];
				for (int i = 0; i < size; ++ i) {
					resource[i] = pictures.get(i).pictureLocal;
				}
				//display all resources
				mGalleryLayout.setResource(resource);
			}
			mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		} else {
			// With a null ShopInfo and an error code of 0 or less, nothing is shown and only the
			// progress dialog is cancelled.
			if (errCode > 0) {
				cancelProgressDialog();
				if (errCode == Constants.NO_CACHE) {
					//network exception
					String alertMsg = getResources().getString(R.string.no_network_tips);
					showBackDialog(alertMsg, "shop_info");
				} else {
					//server exception
					String alertMsg = getResources().getString(R.string.access_data_exception);
					showTipsDialog(alertMsg);
				}
			}
		}
		// This runs on every path, so on the error path the progress dialog is cancelled a second
		// time.
		cancelProgressDialog();
	}
	
	/**
	 * Get picture from server and save it to the picture's local path.
	 * @param picture the picture to get.
	 */
	private void getShopPicture(final Picture picture) {
		// The image is fetched from pictureUrl with empty parameters, and the local path passed to
		// setLocalFileWithTmp is where it is saved.
		RequestMessage msg = new RequestMessage(
 				picture.pictureUrl, "GET", "image",
				new RequestParameter());
		msg.setLocalFileWithTmp(picture.pictureLocal);
		msg.setBelong("shop_info");
		RequestDataListener callback = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}
			@Override
			public void onFail(RequestFailResult result) {
				// A 404 sends no message. Any other failure still sends GET_PICTURE, so the
				// gallery refreshes anyway; the Picture in obj is not read by the handler.
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(msg, callback);
	}
	
	private void addShopToFavorite() {
		if (mShopInfo != null) {
			// A shop already in the cache is reported with a tip instead of being saved twice.
			if (isAddedToFavorite()) {
				String alertMsg = getActivity().getString(R.string.shopinfo_has_favorite);
				showTipsDialog(alertMsg);
			} else {
				boolean ret = Cache.getInstance().saveShopFavorite(mShopInfo);
				String alertMsg = getActivity().getString(R.string.shopinfo_favorite_success);
				// The tip text switches to the failure string when saveShopFavorite returns false.
				if (!ret) {
					alertMsg = getActivity().getString(R.string.shopinfo_favorite_fail);
				}
				showTipsDialog(alertMsg);
				setFavoriteBtn();
			}
		}
	}
	
	private boolean isAddedToFavorite() {
		boolean added = false;
		if (mShopInfo == null) {
			added = false;
		} else {
			// This is a linear search by id over the cached list; a null list counts as not added,
			// and each cached id must be non-null for equals.
			ArrayList<ShopInfo> shops = Cache.getInstance().readShopFavorite();
			if (shops != null) {
				for (int i = 0; i < shops.size(); ++ i) {
					if (shops.get(i).id.equals(mShopInfo.id)) {
						added = true;
						break;
					}
				}
			}
		}
		return added;
	}
	
	private void showTipsDialog(String msg) {
		// The tips dialog is created once and reused; while it is already added, a new message is
		// dropped rather than replacing the one shown.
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
	
	private void showBackDialog(String msg, String name) {
		if (mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}
		if (!mBackDlg.isAdded()) {
			mBackDlg.setTips(msg);
			// The back dialog gets the back controller and the name, here "shop_info", so it can
			// navigate back itself.
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}
	
	private void cancelBackDialog() {
		if (mBackDlg != null && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}
	
	protected void showListDialog(final String cmdType) {
		// cmdType is passed on as "command". There is no navigation when there is no shop or no
		// locations; with one location the map opens directly; with several a picker is shown
		// first.
		if (mShopInfo != null && mShopInfo.locations != null) {
			List<Location> locations = mShopInfo.locations;
			if (locations.size() == 0) {
				return;
			}
			//if more than one location, need to ask user to select one
			if (locations.size() > 1) {
				if (mListDlg == null) {
					mListDlg = MyListDialog.newInstance();
				}
				// The addresses are in the same order as mShopInfo.locations, so the tapped row's
				// position maps straight back to its Location.
				String[] arrAddr = new String[locations.size()];
				for (int i = 0; i < locations.size(); ++ i) {
					arrAddr[i] = locations.get(i).address;
				}
				mListDlg.setDatas(arrAddr);
				mListDlg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyListDialog.MyListAdapter.ViewHolder vh = (MyListDialog.MyListAdapter.ViewHolder) v.getTag();
						// vh.position is the row index set by MyListDialog's adapter, which must
						// be a valid index into locations.
						Location location = mShopInfo.locations.get(vh.position);
						Map<String, String> params = new HashMap<String, String>();
						params.put("command", cmdType);
						params.put("id", mShopInfo.id);
						// Coordinates are sent as decimal strings, for example locationX 12
						// becomes "12.0".
						params.put("locationX", String.valueOf(location.locationX));
						params.put("locationY", String.valueOf(location.locationY));
						params.put("locationZ", String.valueOf(location.locationZ));
						params.put("u3dName", location.u3dNames.get(0));
						mFragmentController.replace("shop_info",
							    "map", params);
						// The picker is dismissed only after the map replacement has been
						// requested.
						cancelListDialog();
					}
				});
				mListDlg.setTitle(getActivity().getString(R.string.shopinfo_address_list_title));
				mListDlg.show(getFragmentManager(), "MyListDialog");
			} else {
				//if only one address, there is no necessary to 
				//show a dialog to ask user select.
				Location location = locations.get(0);
				Map<String, String> params = new HashMap<String, String>();
				params.put("command", cmdType);
				params.put("id", mShopInfo.id);
				params.put("locationX", String.valueOf(location.locationX));
				params.put("locationY", String.valueOf(location.locationY));
				params.put("locationZ", String.valueOf(location.locationZ));
				params.put("u3dName", location.u3dNames.get(0));
				mFragmentController.replace("shop_info",
					    "map", params);
			}
		}
	}
	
	protected void cancelListDialog() {
		if (mListDlg != null && mListDlg.isAdded()) {
			mListDlg.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * The host must call this before onCreateView, which uses the title controller straight away.
	 */
	public void setTitleController(TitleFragment.TitleController controller) {
		mTitleController = controller;
	}
	
	/**
	 * The replace controller is used by every forward navigation here: pay, records, URL and map.
	 */
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}
	
	/**
	 * The back controller is used by the title's left button and handed to the back dialog.
	 */
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller) {
		mFragmentBackController = controller;
	}
}
