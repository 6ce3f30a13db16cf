/*
 * Shows the details of one food shop, built from a string map of arguments that holds at least
 * "id" and "name". initView wires the buttons in a disabled state and starts an asynchronous GET
 * whose listener parses the JSON reply into a ShopInfo and posts it, or an error code, to
 * mHandler, so initViewData fills the views on the thread that owns the handler. Picture downloads
 * started there post GET_PICTURE so the gallery refreshes as files arrive. The title, replace and
 * back controllers are set through setters and are used in onCreateView, onResume and click
 * handlers, so they must be set before the fragment is shown. Favorites are matched by shop id
 * against the list kept by Cache, and navigation hands a chosen location to the "map" fragment.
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

public class FoodInfoFragment extends FragmentBase
{
	public final static String TAG = "FoodInfoFragment";
	/**
	 * Message codes for mHandler: the success message carries a ShopInfo in obj, the failure
	 * message carries an Integer error code, and the picture message asks only for a gallery
	 * refresh.
	 */
	public final static int GET_FOOD_INFO_SUCC = 0x01;
	public final static int GET_FOOD_INFO_FAIL = 0x02;
	public final static int GET_PICTURE = 0x03;

	private TextView mTelTv = null;
	private TextView mOffersTv = null;
	private TextView mIntroductionTv = null;
	private ImageButton mShowPlace = null;
	private ImageButton mDoNavigate = null;
	private LinearLayout mAddressLayout = null;
	private LinearLayout mOfferLayout = null;
	private GalleryWithIndicatorView mGalleryLayout;
	private ScrollView mScrollView = null;

	/**
	 * Read lazily from the arguments in onCreateView; the request and click handlers take "id" and
	 * "name" from it.
	 */
	private Bundle mBundle;
	/**
	 * Stays null until a success message reaches initViewData; the null checks in the favorite and
	 * navigation methods rely on that.
	 */
	private ShopInfo mShopInfo;

	/**
	 * Each dialog is created on first use and then reused, so show and cancel calls operate on the
	 * same instance.
	 */
	private MyListDialog mListDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private MyBackDialog mBackDlg = null;

	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;


	/**
	 * Copies every map entry into a Bundle of strings used as the fragment arguments; for example
	 * {"id":"12","name":"Noodles"} becomes two string extras. A null map gives an empty Bundle, so
	 * later getString("id") and getString("name") return null.
	 */
	public static FoodInfoFragment newInstance(Map<String, String> params)
	{
		FoodInfoFragment fragment = new FoodInfoFragment();
		Bundle bundle = new Bundle();
		if (null != params)
		{
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				bundle.putString(key, params.get(key));
			}
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The same "food_info" name is passed as the source name to the replace and back
		// controllers and as the belong tag of every request below.
		setSelfName("food_info");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mTitleController.setTitleVisible(View.VISIBLE);
		if (null == mBundle)
		{
			mBundle = getArguments();
		}
		mTitleController.setTitle(mBundle.getString("name"));
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(true);
		View v = null;
		// When the detach flag is set, the view built earlier is reused instead of inflated again,
		// so initView and the shop request are not repeated; the view is first removed from its
		// old parent because a View can have only one parent and adding it again would throw.
		if (!isDetach())
		{
			v = inflater.inflate(R.layout.food_info, container, false);
			initView(v);
			setCustomView(v);
		}
		else {
			setDetach(false);
			v = getCustomView();
			ViewGroup vg = (ViewGroup)v.getParent();
			if (vg != null) vg.removeView(v);
		}
		return v;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		StatisticsAgent.onPause(StatisticsEnum.Page.Food_Detail.getValue());
		// Dialogs are dismissed on pause so none is left attached while the page is not in the
		// foreground.
		cancelTipsDialog();
		cancelBackDialog();
		cancelListDialog();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		StatisticsAgent.onResume(StatisticsEnum.Page.Food_Detail.getValue());
		// The back handler and favorite icon are set again on every resume rather than once in
		// onCreateView.
		mTitleController.setLeftButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFragmentBackController.replaceBack("food_info");
			}
		});
		// Before the data has loaded mShopInfo is null, so this shows the not-favorite icon until
		// initViewData calls it again.
		setFavoriteBtn();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		cancelListDialog();
	}

	private void initView(View v)
	{
		mOffersTv = (TextView)v.findViewById(R.id.show_offers);
		mOfferLayout = (LinearLayout)v.findViewById(R.id.content_show);
		mIntroductionTv = (TextView)v.findViewById(R.id.show_text);
		mTelTv = (TextView)v.findViewById(R.id.call_lv);
		mShowPlace = (ImageButton)v.findViewById(R.id.place);
		mDoNavigate = (ImageButton)v.findViewById(R.id.navigate);
		mAddressLayout = (LinearLayout)v.findViewById(R.id.address_layout);
		mGalleryLayout = (GalleryWithIndicatorView) v.findViewById(R.id.gallery_layout);
		mScrollView = (ScrollView)v.findViewById(R.id.scrollview);
		// Both buttons stay disabled until initViewData enables them after a successful load, so
		// their listeners never run while mShopInfo is null.
		mShowPlace.setEnabled(false);
		mShowPlace.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Map<String, String> params = new HashMap<String, String>();
				// The shop name and its url are handed to the "food_electronic_commerce" fragment.
				params.put("name", mBundle.getString("name"));
				params.put("url", mShopInfo.url);
				mFragmentController.replace("food_info",
						"food_electronic_commerce", params);
			}
		});
		mDoNavigate.setEnabled(false);

		mDoNavigate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StatisticsAgent.onEvent(StatisticsEnum.Page.Food_Detail.getValue(), StatisticsEnum.Event.Start_Food_Navigation_Button_Clicked.getValue());
				// "2" is forwarded as the "command" parameter of the map fragment.
				showListDialog("2");
			}
		});

		// Called only when the view is newly inflated, after the listeners are in place.
		getShopInfo();
	}

	private void setFavoriteBtn()
	{
		// The selected drawable is used when the shop id is already in the saved favorites.
		if (isAddedToFavorite())
		{
			mTitleController.setRightButton(null, R.drawable.favorite_btn_s, null);
		}
		else
		{
			mTitleController.setRightButton(null, R.drawable.favorite_btn_bg, null);
		}
		mTitleController.setRightButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StatisticsAgent.onEvent(StatisticsEnum.Page.Food_Detail.getValue(), StatisticsEnum.Event.Favorite_Food_Button_Clicked.getValue());
				addShopToFavorite();
			}
		});
	}

	/**
	 * 获取店铺信息。
	 */
	private void getShopInfo()
	{
		// The progress dialog is shown only when connected, but the request is sent either way; an
		// offline attempt comes back through onFail with its error code.
		if (ConnectionUtil.getInstance().isConnected())
		{
			showProgressDialog();
		}
		RequestParameter params = new RequestParameter();
		// The shop id comes from the arguments and the uid from the unique config key.
		params.addParam("id", mBundle.getString("id"));
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage message = new RequestMessage(Config.getInstance().getShopInfoUrl(), "GET",
				"data", params);
		message.setBelong("food_info");
		message.setPriority(Constants.PRIORITY_NORMAL);

		RequestDataListener listener = new RequestDataListener()
		{
			@Override
			public void onSuccess(RequestSuccessResult result)
			{
				// Any exception while reading fields, such as a NumberFormatException from a
				// coordinate, leaves succ false and posts failure code 1, which initViewData
				// reports with the generic data error tip.
				boolean succ = false;
				JsonData jsonData = result.data;
				ShopInfo shopinfo = new ShopInfo();
				try
				{
					shopinfo.id = mBundle.getString("id");
					shopinfo.name = jsonData.get("Name").getValue();
					shopinfo.shortName = jsonData.get("ShortName").getValue();
					shopinfo.introduction = jsonData.get("Introduction").getValue();
					// Boolean.parseBoolean yields true only for "true" in any case; any other
					// text, including null, gives false.
					shopinfo.hasOffers = Boolean.parseBoolean(jsonData.get("HasOffers").getValue());
					shopinfo.inEvents = Boolean.parseBoolean(jsonData.get("InEvents").getValue());
					shopinfo.parkingLot = jsonData.get("ParkingLot").getValue();
					shopinfo.phone1 = jsonData.get("Phone1").getValue();
					shopinfo.phone2 = jsonData.get("Phone2").getValue();
					shopinfo.fax = jsonData.get("Fax").getValue();
					shopinfo.url = jsonData.get("Url").getValue();
					shopinfo.wechat = jsonData.get("Wechat").getValue();
					shopinfo.blog = jsonData.get("Blog").getValue();
					shopinfo.email = jsonData.get("Email").getValue();
					shopinfo.picUrlBase = jsonData.get("PicUrlBase").getValue();
					shopinfo.logo.setPicture(shopinfo.picUrlBase, jsonData.get("LogoUrl").getValue());
					// Each location gets its coordinates, address, navigation flag and all of its
					// U3dNames values in order.
					List<JsonElement> elements = jsonData.getArray("Locations");
					for (JsonElement element : elements)
					{
						Location location = new Location();
						location.locationX = Double.parseDouble(element.get("LocationX").getValue());
						location.locationY = Double.parseDouble(element.get("LocationY").getValue());
						location.locationZ = Double.parseDouble(element.get("LocationZ").getValue());
						location.address = element.get("Address").getValue();
						location.mobileNavigation = Boolean.parseBoolean(element.get("MobileNavigation").getValue());
						List<JsonElement> u3dNames = element.getArray("U3dNames");
						for (JsonElement nameEle : u3dNames)
						{
							location.u3dNames.add(nameEle.getValue());
						}
						shopinfo.locations.add(location);
					}

					// Offers are read only when HasOffers is true; each element writes into the
					// single shopinfo.offers object, so after the loop it holds the values of the
					// last element.
					if (shopinfo.hasOffers)
					{
						elements = jsonData.getArray("Offers");
						for (JsonElement element : elements)
						{
							shopinfo.offers.id = element.get("ID").getValue();
							shopinfo.offers.eventType = element.get("EventType").getValue();
							shopinfo.offers.startDate = element.get("StartDate").getValue();
							shopinfo.offers.endDate = element.get("EndDate").getValue();
							shopinfo.offers.subject = element.get("Subject").getValue();
							shopinfo.offers.hosterId = element.get("HosterId").getValue();
						}
					}

					elements = jsonData.getArray("Pictures");
					for (JsonElement element : elements)
					{
						// Picture entries whose PictureUrl value is null are skipped rather than
						// added.
						if (element.get("PictureUrl").getValue() != null)
						{
							Picture picture = new Picture(Picture.PictureType.NORMAL);
							picture.setPicture(shopinfo.picUrlBase, element.get("PictureUrl").getValue());
							shopinfo.pictures.add(picture);
						}
					}
					succ = true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "Parse FoodInfo failed");
				}
				if (succ)
				{
					// The no-argument Handler is bound to the looper of the thread that created
					// the fragment, so view updates in initViewData happen there and not on the
					// network callback thread.
					mHandler.obtainMessage(GET_FOOD_INFO_SUCC, shopinfo).sendToTarget();
				}
				else
				{
					mHandler.obtainMessage(GET_FOOD_INFO_FAIL, 1).sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult result)
			{
				// The code of the request exception is posted; 501 (Constants.NO_CACHE) later
				// leads to the leave-page dialog.
				mHandler.obtainMessage(GET_FOOD_INFO_FAIL, result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(message, listener);
	}

	private void initViewData(ShopInfo shopinfo, int errCode)
	{
		// A null shopinfo means failure. Code 501 shows a dialog that leaves this page, any other
		// positive code shows a tip, and zero or below, or a page already removed (it has no
		// activity then), only closes the progress dialog.
		if (null == shopinfo)
		{
			// The getActivity check stops getResources and dialog calls on a fragment no longer
			// attached; the progress dialog is still closed below.
			if (errCode > 0 && getActivity() != null)
			{
				cancelProgressDialog();
				String alertMsg = "";
				// 501: no network connection
				if (errCode == Constants.NO_CACHE)
				{
					alertMsg = getResources().getString(R.string.no_network_tips);
					showBackDialog(alertMsg, "food_info");
				}
				else
				{
					alertMsg = getResources().getString(R.string.access_data_exception);
					showTipsDialog(alertMsg);
				}
			}
			cancelProgressDialog();
			return;
		}
		// Storing the shop first lets setFavoriteBtn and the click handlers see its id and fields.
		mShopInfo = shopinfo;
		setFavoriteBtn();
		mShowPlace.setEnabled(true);
		mDoNavigate.setEnabled(true);
		if (mShopInfo.hasOffers)
		{
			// Shown as the offers label text followed by the subject of the offer.
			mOffersTv.setText((String) getResources().getText(R.string.offers_text) + shopinfo.offers.subject);
		}
		else
		{
			mOfferLayout.setVisibility(View.GONE);
		}
		mIntroductionTv.setText(mShopInfo.introduction);
		mTelTv.setText(mShopInfo.phone1);
		//为电话添加点击事件，可以拨打电话
		mTelTv.setTextColor(Color.BLUE);
		mTelTv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					String mobile = mShopInfo.phone1;
					// ACTION_CALL dials directly; any exception thrown by startActivity is ignored
					// in the catch below, so a failed call leaves the page unchanged.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mobile));
					startActivity(intent);
				}
				catch (Exception e)
				{
					// 没有卡，或其他异常
				}
			}
		});

		// One TextView per location is appended with the Location as its tag; with no locations
		// the navigate button is disabled again.
		if (mShopInfo.locations.size() > 0)
		{
			for (int i = 0; i < mShopInfo.locations.size(); i++)
			{
				Location location = mShopInfo.locations.get(i);
				TextView tv = new TextView(getActivity());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(lp);
				tv.setText(location.address);
				tv.setTag(location);
				mAddressLayout.addView(tv);
			}
		}
		else {
			mDoNavigate.setEnabled(false);
		}

		// A url shorter than five characters turns the place button back off; for example "" or
		// "http" (length 4) disables it.
		if (mShopInfo.url.length() < 5) {
			mShowPlace.setEnabled(false);
		}

		List<Picture> pictures = mShopInfo.pictures;
		int pictureSize = pictures.size();
		if (pictureSize > 0)
		{
			// A picture is downloaded only when connected, its local path is not blank and no file
			// exists there yet.
			if (ConnectionUtil.getInstance().isConnected())
			{
				for (int i = 0; i < pictures.size(); i++)
				{
					Picture picture = pictures.get(i);
					String localPath = picture.pictureLocal;
					if (!StringUtils.isBlank(localPath) && !FileUtil.isFileExists(localPath))
					{
						getShopPicture(picture);
					}
				}
			}
			// The gallery gets the local paths of all pictures at once, including ones still
			// downloading, and is refreshed when GET_PICTURE arrives.
			String[] images = new String[pictureSize];
			for(int i=0; i<pictureSize; i++)
			{
				images[i] = pictures.get(i).pictureLocal;
			}
			mGalleryLayout.setResource(images);
		}

		mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		cancelProgressDialog();
	}

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case GET_FOOD_INFO_SUCC:
				initViewData((ShopInfo) msg.obj, 0);
				break;
			case GET_FOOD_INFO_FAIL:
				// The failure code was autoboxed when posted, so this cast back to Integer matches
				// both the parse and network failure paths.
				initViewData(null, (Integer) msg.obj);
				break;
			case GET_PICTURE :
				mGalleryLayout.refreshResource();
				break;
			default:
				break;
			}
		}
	};

	private void getShopPicture(Picture picture)
	{
		// The file at pictureUrl is saved to the picture's local path through a temporary file.
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET",
				"image", new RequestParameter());
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("food_info");

		RequestDataListener listener = new RequestDataListener()
		{
			@Override
			public void onSuccess(RequestSuccessResult result)
			{
				// Each finished download posts one refresh, so the gallery refreshes once per
				// picture.
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result)
			{
				// A 404 posts nothing; any other failure still posts GET_PICTURE, which only
				// refreshes the gallery.
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404)
				{
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(message, listener);
	}

	private void addShopToFavorite()
	{
		// Does nothing until the shop data has loaded.
		if (null == mShopInfo)
		{
			return;
		}

		if (isAddedToFavorite())
		{
			String alertMsg = getActivity().getString(R.string.shopinfo_has_favorite);
			showTipsDialog(alertMsg);
		}
		else
		{
			// The result of saving decides between the success and failure tips; the icon is
			// refreshed afterwards so it reflects the saved state.
			boolean ret = Cache.getInstance().saveShopFavorite(mShopInfo);
			String alertMsg = getActivity().getString(R.string.shopinfo_favorite_success);
			if (!ret)
			{
				alertMsg = getActivity().getString(R.string.shopinfo_favorite_fail);
			}
			showTipsDialog(alertMsg);
			setFavoriteBtn();
		}
	}

	private boolean isAddedToFavorite()
	{
		if (null == mShopInfo)
		{
			return false;
		}

		// Linear scan of the saved list comparing ids with equals; a null list counts as not
		// saved.
		ArrayList<ShopInfo> shopInfos = Cache.getInstance().readShopFavorite();
		if (null != shopInfos)
		{
			for (int i = 0; i < shopInfos.size(); i++)
			{
				if (shopInfos.get(i).id.equals(mShopInfo.id))
				{
					return true;
				}
			}
		}
		return false;
	}

	// 启动室内地图导航
	protected void showListDialog(final String cmdType)
	{
		// With no locations nothing happens; with exactly one it goes straight to the map; with
		// several it first lets the user pick an address.
		if (null == mShopInfo || null == mShopInfo.locations)
		{
			return;
		}

		final List<Location> locations = mShopInfo.locations;
		if (locations.size() == 0)
		{
			return;
		}
		else if (locations.size() > 1)
		{
			if (mListDlg == null)
			{
				mListDlg = MyListDialog.newInstance();
			}

			// The addresses are listed in the same order as locations, so a row position maps back
			// to the same index.
			String[] arrAddr = new String[locations.size()];
			for (int i=0; i<locations.size(); i++)
			{
				arrAddr[i] = locations.get(i).address;
			}
			mListDlg.setDatas(arrAddr);
			mListDlg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The clicked row's ViewHolder carries its position, which selects the
					// Location to pass on.
					MyListDialog.MyListAdapter.ViewHolder vh = (MyListDialog.MyListAdapter.ViewHolder)v.getTag();
					Location location = mShopInfo.locations.get(vh.position);
					Map<String, String> params = new HashMap<String, String>();
					params.put("command", cmdType);
					params.put("id", mShopInfo.id);
					params.put("locationX", String.valueOf(location.locationX));
					params.put("locationY", String.valueOf(location.locationY));
					params.put("locationZ", String.valueOf(location.locationZ));
					// The map fragment receives the command, shop id, the three coordinates as
					// strings and the location's first U3d name; the dialog is closed after
					// navigating.
					params.put("u3dName", location.firstU3dName());
					mFragmentController.replace("food_info", "map", params);
					cancelListDialog();
				}
			});

			mListDlg.setTitle(getActivity().getString(R.string.shopinfo_address_list_title));
			mListDlg.show(getFragmentManager(), "MyListDialog");
		}
		else
		{
			Location location = locations.get(0);
			Map<String, String> params = new HashMap<String, String>();
			params.put("command", cmdType);
			params.put("id", mShopInfo.id);
			params.put("locationX", String.valueOf(location.locationX));
			params.put("locationY", String.valueOf(location.locationY));
			params.put("locationZ", String.valueOf(location.locationZ));
			params.put("u3dName", location.firstU3dName());
			mFragmentController.replace("food_info", "map", params);
		}
	}

	protected void cancelListDialog()
	{
		// isAdded avoids dismissing a dialog that is not showing; dismissAllowingStateLoss still
		// works when called from onPause or onDestroy after state may have been saved.
		if (mListDlg != null && mListDlg.isAdded())
		{
			mListDlg.dismissAllowingStateLoss();
		}
	}

	private void showTipsDialog(String msg)
	{
		if (mTipsDlg == null)
		{
			mTipsDlg = MyTipsDialog.newInstance();
		}

		// A message arriving while the tips dialog is already shown is dropped instead of
		// replacing the text.
		if (!mTipsDlg.isAdded())
		{
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}

	protected void cancelTipsDialog()
	{
		if (mTipsDlg != null && mTipsDlg.isAdded())
		{
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	private void showBackDialog(String msg, String name)
	{
		if (mBackDlg == null)
		{
			mBackDlg = MyBackDialog.newInstance();
		}

		if (!mBackDlg.isAdded())
		{
			mBackDlg.setTips(msg);
			// The back dialog receives the back controller and the page name passed in, here
			// "food_info".
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}

	private void cancelBackDialog()
	{
		if (mBackDlg != null && mBackDlg.isAdded())
		{
			mBackDlg.cancel();
		}
	}


	/**
	 * Set by the owner before the fragment is shown; the title controller is used directly in
	 * onCreateView.
	 */
	public void setTitleController(TitleFragment.TitleController c)
	{
		mTitleController = c;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c)
	{
		mFragmentController = c;  
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c)
	{
		mFragmentBackController = c;  
	}
}
