/*
 * Shows a parking-record screen: it sets up the shared title bar, inflates its layout once and
 * reuses it after a detach, and can load shop details for the "id" argument. getShopInfo sends the
 * request, parses the JSON reply into a ShopInfo in its listener, and posts the result or an error
 * code to mHandler. The handler then calls initViewData to fill the views, or to pick an error
 * dialog. Picture downloads post GET_PICTURE so the gallery reloads its files. The title, replace
 * and back controllers must be injected through the setters before the fragment is created,
 * because they are used without null checks.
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
import java.util.Set;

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

public class StoprecodingAPayFragment extends FragmentBase {
	public final static String TAG = "StoprecodingAPayFragment";
	/**
	 * Message codes for mHandler. GET_SHOP_INFO_SUCC carries a ShopInfo in obj, GET_SHOP_INFO_FAIL
	 * carries an Integer error code, and GET_PICTURE needs no payload.
	 */
	public final static int GET_SHOP_INFO_SUCC = 1;
	public final static int GET_SHOP_INFO_FAIL = 2;
	public static final int GET_PICTURE = 3;
	
	/**
	 * Fragment arguments, taken once in onCreateView and later read for "id" and "name".
	 */
	private Bundle mBundle;
	private TextView mTelTv = null;
	private TextView mUrlTv = null;
	private TextView mOffersTv = null;
	private TextView mIntroductionTv = null;
	private GalleryWithIndicatorView mGalleryLayout;
	private ImageButton mShowPlace = null;
	private ImageButton mDoNavigate = null;
	private ImageButton pay=null;
	private LinearLayout mAddressLayout = null;
	private LinearLayout mOfferLayout = null;
	private ScrollView mScrollView = null;
	
	/**
	 * Stays null until initViewData receives a parsed shop; the favorite and map methods test for
	 * null before using it.
	 */
	private ShopInfo mShopInfo;

	/**
	 * Dialogs are created lazily on first show and reused afterwards, so each cancel method checks
	 * for null and for isAdded.
	 */
	private MyListDialog mListDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private MyBackDialog mBackDlg = null;
	
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	
	
	/**
	 * A Handler built without a Looper binds to the thread that creates the fragment. Network
	 * callbacks on any thread therefore reach the views only through this switch.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_SHOP_INFO_SUCC:
				initViewData((ShopInfo) msg.obj, 0);
				break;
			case GET_SHOP_INFO_FAIL:
				// The error code is unboxed from msg.obj. initViewData acts on it only when it is
				// above zero, so a code of 0 changes nothing on screen except closing the progress
				// dialog.
				initViewData(null, (Integer) msg.obj);
				break;
			case GET_PICTURE:
				// Reloads the gallery from its local paths after a download finishes, or fails
				// with any code but 404.
				mGalleryLayout.refreshResource();
				break;
			}
		}
	};
	
	/**
	 * Copies each map entry into a string argument; a null map yields an empty bundle. For
	 * example, {"id": "42"} makes mBundle.getString("id") return "42".
	 */
	public static StoprecodingAPayFragment newInstance(Map<String ,String> map) {
		StoprecodingAPayFragment f = new StoprecodingAPayFragment();
		Bundle bundle = new Bundle();
		if(map != null) {
			Set<String> set = map.keySet();
			for(String key : set) {
				bundle.putString(key,map.get(key));
			}
		}
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The same name is passed to replaceBack in onResume so the back controller can find this
	    // fragment.
	    setSelfName("stoprecording_a_pay");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		
		// Arguments are read only the first time, so a recreated view keeps the bundle it had
		// before.
		if (mBundle == null) {
			mBundle = getArguments();
		}
		mTitleController.setTitle("停车记录");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(true);
		mTitleController.setRightButton(null,R.drawable.park_historical_records,null);
		
		View v = null;
        // After a detach the cached view is reused instead of inflated. It must first leave its
        // old parent, because a View with a parent throws IllegalStateException when it is added
        // again.
        if (!isDetach()) {    
        	v = inflater.inflate(R.layout.stoprecording_qr_layout, container, false);
        	initView(v);
			setCustomView(v);
		}else {
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Closes any dialog that is still open so it does not remain once the fragment is paused.
	    cancelTipsDialog();
	    cancelBackDialog();
	    cancelListDialog();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    StatisticsAgent.onResume(StatisticsEnum.Page.Shop_Detail.getValue());
	    
	    // Rebinds the back button on each resume, so it returns using this fragment's self name.
	    mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("stoprecording_a_pay");			
			}
		});
	    
	    setFavoriteBtn();
	  
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    cancelListDialog();
	}
	
	private void initView(View v) {
		
	}
	/**
	 * The right title button only records a statistics event when tapped.
	 */
	private void setFavoriteBtn(){
		mTitleController.setRightButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsAgent.onEvent(StatisticsEnum.Page.Shop_Detail.getValue(), StatisticsEnum.Event.Favorite_Shop_Button_Clicked.getValue());
			}
		});
	}
	
	private void getShopInfo() {
		// The progress dialog appears only when connected, but the request is sent in both cases,
		// and the failure path reports the result.
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}
		
		RequestParameter params = new RequestParameter();
		// The shop id comes from the arguments and the uid comes from the app's unique config key.
		params.addParam("id", mBundle.getString("id"));
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage message = new RequestMessage(Config.getInstance().getShopInfoUrl(), "GET", "data", params);
		message.setBelong("shop_info");
		message.setPriority(Constants.PRIORITY_NORMAL);
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				// If any field read throws, for example Double.parseDouble on a non-numeric
				// LocationX, the catch leaves succ false and the failure message is sent with code
				// 1.
				boolean succ = false;
				JsonData jsonData = result.data;
				ShopInfo shopInfo = new ShopInfo();
				
				try {
					shopInfo.id = mBundle.getString("id");
					shopInfo.name = jsonData.get("Name").getValue();
					shopInfo.shortName = jsonData.get("ShortName").getValue();
					shopInfo.introduction = jsonData.get("Introduction")
							.getValue();
					// Boolean.parseBoolean is true only for "true" in any letter case; any other
					// text, or null, gives false.
					shopInfo.hasOffers = Boolean.parseBoolean(jsonData.get(
							"HasOffers").getValue());
					shopInfo.inEvents = Boolean.parseBoolean(jsonData.get(
							"InEvents").getValue());
					 shopInfo.parkingLot=jsonData.get("ParkingLot") .getValue();
					shopInfo.phone1 = jsonData.get("Phone1").getValue();
					shopInfo.phone2 = jsonData.get("Phone2").getValue();
					shopInfo.fax = jsonData.get("Fax").getValue();
					shopInfo.url = jsonData.get("Url").getValue();
					shopInfo.wechat = jsonData.get("Wechat").getValue();
					shopInfo.blog = jsonData.get("Blog").getValue();
					shopInfo.email = jsonData.get("Email").getValue();

					shopInfo.picUrlBase = jsonData.get("PicUrlBase").getValue();
					shopInfo.logo.setPicture(shopInfo.picUrlBase, jsonData
							.get("LogoUrl").getValue());

					List<JsonElement> elements = jsonData
							.getArray("Locations");
					// Each Locations element becomes one Location with its coordinates, address,
					// navigation flag and all of its U3dNames, in array order.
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
						location.mobileNavigation = Boolean
								.parseBoolean(element.get("MobileNavigation")
										.getValue());
						List<JsonElement> u3dNames = element
								.getArray("U3dNames");
						for (JsonElement u3dname : u3dNames) {
							location.u3dNames.add(u3dname.getValue());
						}

						shopInfo.locations.add(location);
					}
					
					// Every Offers element writes into the same shopInfo.offers object, so with
					// two offers the second one's fields are the ones kept and shown.
					if (shopInfo.hasOffers) {
						for (JsonElement element : jsonData
								.getArray("Offers")) {
							shopInfo.offers.id = element.get("ID").getValue();
							shopInfo.offers.eventType = element.get("EventType").getValue();
							shopInfo.offers.startDate = element.get("StartDate").getValue();
							shopInfo.offers.endDate = element.get("EndDate").getValue();
							shopInfo.offers.subject = element.get("Subject").getValue();
							shopInfo.offers.hosterId = element.get("HosterId").getValue();
							
						}
					}
					
					for (JsonElement element : jsonData
							.getArray("Pictures")) {
						// Pictures whose PictureUrl is null are skipped, so the pictures list can
						// be shorter than the JSON array.
						if (element.get("PictureUrl").getValue() != null) {
							
							Picture picture = new Picture(Picture.PictureType.NORMAL);
							picture.setPicture(shopInfo.picUrlBase,
									element.get("PictureUrl").getValue());
							shopInfo.pictures.add(picture);
						}
					}
					succ = true;
					
				} catch (Exception e) {
					Log.e(TAG, "Parse ShopInfo failed");
				}

				if (succ) {
					mHandler.obtainMessage(GET_SHOP_INFO_SUCC, shopInfo)
							.sendToTarget();
				} else {
					// Code 1 is positive, so initViewData takes its error branch and shows the
					// generic data-error tip.
					mHandler.obtainMessage(GET_SHOP_INFO_FAIL, 1).sendToTarget();
				}
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				mHandler.obtainMessage(GET_SHOP_INFO_FAIL,
						result.ex.getCode()).sendToTarget();
			}
		};
		
		Net.getInstance().get(message, listener);
	}
	
	/**
	 * A non-null shopInfo fills the views; otherwise a positive errCode selects a dialog. The
	 * progress dialog is closed at the end on every path.
	 */
	private void initViewData(ShopInfo shopInfo, int errCode) {
		if (shopInfo != null) {
			mShopInfo = shopInfo;
			setFavoriteBtn();
			mShowPlace.setEnabled(true);
			mDoNavigate.setEnabled(true);
			
			if(mShopInfo.hasOffers) {
				// The offer line is the localized prefix followed by the subject of the stored
				// offer.
				mOffersTv.setText((String)getResources().getText(R.string.offers_text) + mShopInfo.offers.subject);
			} else {
				mOfferLayout.setVisibility(View.GONE);
			}
			mIntroductionTv.setText(mShopInfo.introduction);
			mTelTv.setText(mShopInfo.phone1);
			mTelTv.setTextColor(Color.BLUE);
			// Tapping the number starts ACTION_CALL. Every exception is caught and ignored, so a
			// missing CALL_PHONE permission makes the tap do nothing.
			mTelTv.setOnClickListener(new View.OnClickListener() {
				@Override
			    public void onClick(View v) {
				    try {
					    String mobile = mShopInfo.phone1;
					    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ mobile));
	            
					    startActivity(intent);
				    } catch (Exception e) { }
			    }    
	        });
			mUrlTv.setText(mShopInfo.url);
			mUrlTv.setTextColor(Color.BLUE);
			mUrlTv.setOnClickListener(new View.OnClickListener() {
				@Override
			    public void onClick(View v) {
	        		Map<String, String> map = new HashMap<String, String>();
	        		map.put("name", mBundle.getString("name"));
	                map.put("url", mShopInfo.url);
	                // Opens the shop URL in the "electronic_commerce" fragment, titled with the
	                // "name" argument.
	                mFragmentController.replace("shop_info", "electronic_commerce", map);
			    }
	        });
			
			// Adds one address line for each location, tagged with its Location. Having no
			// locations turns off the place and navigate buttons.
			if(mShopInfo.locations.size() > 0) {
				for(int i = 0;i<mShopInfo.locations.size();i++) {
					Location location = mShopInfo.locations.get(i);
					
					TextView tv = new TextView(getActivity());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(lp);
					tv.setText(location.address);
					tv.setTag(location);
					mAddressLayout.addView(tv);
				}
			} else {
				mShowPlace.setEnabled(false);
				mDoNavigate.setEnabled(false);
			}
			
			List<Picture> pictures = mShopInfo.pictures;
			int pictureSize = pictures.size();
			if(pictureSize > 0) {
				// Downloads only pictures that have a non-blank local path whose file is missing.
				// The gallery gets all the local paths at once, and files still downloading appear
				// after a GET_PICTURE refresh.
				if (ConnectionUtil.getInstance().isConnected()) {	
					for(int i=0;i<pictures.size();i++) {
						Picture picture = pictures.get(i);
						String localPath = picture.pictureLocal;
						if(StringUtils.isBlank(localPath) == false) {
							if(FileUtil.isFileExists(localPath) == false) {
								getShopPicture(picture);
							} 
						}
					}
					
				}
				String[] images = new String[pictureSize];
				for(int i=0;i<pictureSize;i++) {
					images[i] = pictures.get(i).pictureLocal;
				}
				mGalleryLayout.setResource(images);
			}
			mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}else if (errCode > 0) {
			cancelProgressDialog();
			// NO_CACHE opens the back dialog, which can return through the back controller with
			// "shop_info". Every other positive code opens the generic tip.
			if (errCode == Constants.NO_CACHE) {
				String alertMsg = getResources().getString(R.string.no_network_tips);
				showBackDialog(alertMsg, "shop_info");
			} else {
				String alertMsg = getResources().getString(R.string.access_data_exception);
				showTipsDialog(alertMsg);
			}
		}
		cancelProgressDialog();
	}
	
	private void getShopPicture(final Picture picture) {
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image", new RequestParameter());
		// The download is saved to pictureLocal, which is the same path the gallery reads.
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("shop_info");
		
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// A 404 sends no message, so the gallery is not refreshed. Other failures still
				// trigger a refresh.
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}
		};
		
		Net.getInstance().get(message, listener);
	}
	
	
	/**
	 * Shows a "already saved" tip if the shop is a favorite. Otherwise it saves to the cache and
	 * shows a success or failure tip based on the returned flag.
	 */
	private void addShopToFavorite() {
		if(mShopInfo != null) {
			if(isAddedToFavorite() == true) {
				String alertMsg = getActivity().getString(R.string.shopinfo_has_favorite);
				showTipsDialog(alertMsg);
			}	
			else {
				boolean ret = Cache.getInstance().saveShopFavorite(mShopInfo);
				String alertMsg = getActivity().getString(R.string.shopinfo_favorite_success);
				if (!ret) {
					alertMsg = getActivity().getString(R.string.shopinfo_favorite_fail);
				}
				showTipsDialog(alertMsg);
				setFavoriteBtn();
			}
		}
	}
	
	/**
	 * Scans the cached favorites for an entry whose id matches mShopInfo.id. A null cache list or
	 * a null mShopInfo gives false.
	 */
	private boolean isAddedToFavorite() {
		boolean ret = false;
		if(mShopInfo != null) {
			ArrayList<ShopInfo> shopInfos = Cache.getInstance().readShopFavorite();
			if(shopInfos != null) {
				int size = shopInfos.size();
				for(int i=0;i<size;i++) {
					if(shopInfos.get(i).id.equals(mShopInfo.id)) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * While the dialog is already showing, the isAdded check drops the new message instead of
	 * showing the same instance twice.
	 */
	private void showTipsDialog(String msg) {
		if(mTipsDlg == null) {
			mTipsDlg = MyTipsDialog.newInstance();
		}
		if(mTipsDlg.isAdded() == false) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}
	
	/**
	 * dismissAllowingStateLoss lets this run from onPause without the exception thrown after the
	 * state has been saved.
	 */
	protected void cancelTipsDialog() {
		if(mTipsDlg != null && mTipsDlg.isAdded() == true) {
			mTipsDlg.dismissAllowingStateLoss();
		}
	}
	
	private void showBackDialog(String msg, String name) {
		if(mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}
		
		if(mBackDlg.isAdded() == false) {
			mBackDlg.setTips(msg);
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}
	
	private void cancelBackDialog() {
		if(mBackDlg != null && mBackDlg.isAdded() == true) {
			// The back dialog is closed with its own cancel method, unlike the tips and list
			// dialogs.
			mBackDlg.cancel();
		}
	}
	
	/**
	 * With zero locations nothing happens. One location opens the map directly, and several open a
	 * picker first. A location without a U3D name sends an empty one.
	 */
	protected void showListDialog(final String cmdType) {
		if(mShopInfo != null && mShopInfo.locations != null) {
			List<Location> locations = mShopInfo.locations;
			if(locations.size() == 0) {
			} else if(locations.size() > 1) {
				if(mListDlg == null) {
					mListDlg = MyListDialog.newInstance();
				}
				
				String[] arrAddr = new String[locations.size()];
				for(int i=0;i<locations.size();i++) {
					arrAddr[i] = locations.get(i).address;
				}
				mListDlg.setDatas(arrAddr);
				mListDlg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each row's tag holds its view holder. vh.position indexes
						// mShopInfo.locations directly because arrAddr was built in the same
						// order.
						MyListDialog.MyListAdapter.ViewHolder vh = (MyListDialog.MyListAdapter.ViewHolder) v.getTag();
						Location location = mShopInfo.locations.get(vh.position);
						Map<String, String> map = new HashMap<String ,String>();

						map.put("command", cmdType);
						map.put("id", mShopInfo.id);
						// String.valueOf of a double gives Double.toString, for example 12.5 becomes
						// "12.5".
						map.put("locationX", String.valueOf(location.locationX));
						map.put("locationY", String.valueOf(location.locationY));
						map.put("locationZ", String.valueOf(location.locationZ));
						map.put("u3dName", location.firstU3dName());

						mFragmentController.replace("shop_info", "map", map);
						
						// The picker is closed only after the map fragment has been requested, so
						// it does not stay over the new screen.
						cancelListDialog();
					}
				});
				
				mListDlg.setTitle(getActivity().getString(R.string.shopinfo_address_list_title));
				mListDlg.show(getFragmentManager(), "MyListDialog");
			} else {
				// With exactly one location, the map opens straight away without a picker, using
				// the same keys as the picker path.
				Location location = locations.get(0);
				
				Map<String, String> map = new HashMap<String ,String>();
				map.put("command", cmdType);
				map.put("id", mShopInfo.id);
				map.put("locationX", String.valueOf(location.locationX));
				map.put("locationY", String.valueOf(location.locationY));
				map.put("locationZ", String.valueOf(location.locationZ));
				map.put("u3dName", location.firstU3dName());
				
				mFragmentController.replace("shop_info", "map", map);
			}
		}
	}
	
	protected void cancelListDialog() {
		if(mListDlg != null && mListDlg.isAdded() == true) {
			mListDlg.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * Must be called before onCreateView, which uses the controller without a null check.
	 */
	public void setTitleController(TitleFragment.TitleController titleController) {
		mTitleController = titleController;
	}
	
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController fragmentController) {
		mFragmentController = fragmentController;
	}
	
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController fragmentBackController) {
		mFragmentBackController = fragmentBackController;
	}
}
