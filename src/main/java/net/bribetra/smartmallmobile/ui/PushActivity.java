/*
 * Shows a shop detail screen. It sets up the app-wide singletons itself, then requests shop info
 * from Config's shop info URL. The request listener parses the JSON into a ShopInfo and posts it,
 * or a failure code, to mHandler. On the handler's thread, initViewData keeps the ShopInfo, starts
 * a download for each picture whose local file is missing, and fills the gallery with the local
 * paths. Each download that reports back posts GET_PICTURE, which refreshes the gallery.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.Storage.ImageCache;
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
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyListDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.ui.view.GalleryWithIndicatorView;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

public class PushActivity extends FragmentActivity {
	public static final String TAG = "PushActivity";
	// Handler消息标识
	public static final int GET_SHOP_INFO_SUCC = 1;
	public static final int GET_SHOP_INFO_FAIL = 2;
	public static final int GET_PICTURE = 3;
	
	// Fragment
	private FragmentManager mFragmentMn;
	private TitleFragment mTitleFt;
	
	private TextView mTelTv = null;
	private TextView mOffersTv = null;
	private TextView mIntroductionTv = null;
	private ImageButton mShowPlace = null;
	private ImageButton mDoNavigate = null;
	private Bundle mBundle;
	private LinearLayout mAddressLayout = null;
	private LinearLayout mOfferLayout = null;
	private ScrollView mScrollView = null;
	private GalleryWithIndicatorView mGalleryLayout = null;
	private MyListDialog mListDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private MyBackDialog mBackDlg = null;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	
	private ShopInfo mShopInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These must be set up before getShopInfo runs, because it uses Config and Net, and
		// initViewData uses ConnectionUtil. They receive the application context so that they do
		// not hold on to this activity.
		Cache.newInstance(this.getApplicationContext());
		DiskStorage.newInstance(this.getApplicationContext());
		ImageCache.newInstance(this.getApplicationContext());
		Config.newInstance(this.getApplicationContext());
		ConnectionUtil.newInstance(this.getApplicationContext());
		DefaultThreadPool.newInstance();
		
		// 初始化屏幕信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ScreenUtil.init(this, dm);
		
		// The "id" extra is read only for this log line; the request below does not use it.
		String id = (String) getIntent().getSerializableExtra("id");
		Log.e(id,id+".................................................");
		
		setContentView(R.layout.push_activity);
		mGalleryLayout = (GalleryWithIndicatorView) this.findViewById(R.id.gallery_layout);
		// 获取数据
		getShopInfo();
	}
	
	private void getShopInfo() {
		// 构造请求参数
		RequestParameter params = new RequestParameter();
		// The shop id is fixed, and the same value is copied into shopInfo.id when parsing.
		params.addParam("id", "178");

		// 构造请求
		RequestMessage requestMsg = new RequestMessage(
				Config.getInstance().getShopInfoUrl(), "GET", "data", params);

		RequestDataListener requestListener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				// Any missing key or bad number throws inside the try. The whole ShopInfo is then
				// discarded and failure code 1 is posted.
				boolean isParseSucc = false;
				JsonData jsonData = result.data;
				ShopInfo shopInfo = new ShopInfo();
				try {
					// 解析json数据
					shopInfo.id = "178";
					shopInfo.name = jsonData.get("Name").getValue();
					shopInfo.shortName = jsonData.get("ShortName").getValue();
					shopInfo.introduction = jsonData.get("Introduction")
							.getValue();
					shopInfo.hasOffers = Boolean.parseBoolean(jsonData.get(
							"HasOffers").getValue());
					shopInfo.inEvents = Boolean.parseBoolean(jsonData.get(
							"InEvents").getValue());
					shopInfo.parkingLot = jsonData.get("ParkingLot").getValue();
					shopInfo.phone1 = jsonData.get("Phone1").getValue();
					shopInfo.phone2 = jsonData.get("Phone2").getValue();
					shopInfo.fax = jsonData.get("Fax").getValue();
					shopInfo.url = jsonData.get("Url").getValue();
					shopInfo.wechat = jsonData.get("Wechat").getValue();
					shopInfo.blog = jsonData.get("Blog").getValue();
					shopInfo.email = jsonData.get("Email").getValue();

					// 获取Logo信息
					shopInfo.picUrlBase = jsonData.get("PicUrlBase").getValue();
					shopInfo.logo.setPicture(shopInfo.picUrlBase,
							jsonData.get("LogoUrl").getValue());
					// 获取Location信息
					List<JsonElement> locations = jsonData
							.getArray("Locations");
					Iterator<JsonElement> locationsItr = locations.iterator();
					while (locationsItr.hasNext()) {
						JsonElement locationElement = locationsItr.next();

						Location location = new Location();
						// Double.parseDouble throws on text that is not a number or on null. The
						// catch below turns that into a parse failure.
						location.locationX = Double.parseDouble(locationElement
								.get("LocationX").getValue());
						location.locationY = Double.parseDouble(locationElement
								.get("LocationY").getValue());
						location.locationZ = Double.parseDouble(locationElement
								.get("LocationZ").getValue());
						location.address = locationElement.get("Address")
								.getValue();
						location.mobileNavigation = Boolean
								.parseBoolean(locationElement.get(
										"MobileNavigation").getValue());

						List<JsonElement> u3dNames = locationElement
								.getArray("U3dNames");
						Iterator<JsonElement> u3dNamesItr = u3dNames.iterator();
						while (u3dNamesItr.hasNext()) {
							JsonElement u3dName = u3dNamesItr.next();
							location.u3dNames.add(u3dName.getValue());
						}
						shopInfo.locations.add(location);
					}
					// 获取Offers信息
					if (shopInfo.hasOffers == true) {
						List<JsonElement> offers = jsonData.getArray("Offers");
						Iterator<JsonElement> offersItr = offers.iterator();
						while (offersItr.hasNext()) {
							JsonElement offerElement = offersItr.next();

							shopInfo.offers.id = offerElement.get("ID")
									.getValue();
							shopInfo.offers.eventType = offerElement.get(
									"EventType").getValue();
							shopInfo.offers.startDate = offerElement.get(
									"StartDate").getValue();
							shopInfo.offers.endDate = offerElement.get(
									"EndDate").getValue();
							shopInfo.offers.subject = offerElement.get(
									"Subject").getValue();
							shopInfo.offers.hosterId = offerElement.get(
									"HosterId").getValue();
						}
					}
					// 获取Picture信息
					List<JsonElement> pictures = jsonData.getArray("Pictures");
					Iterator<JsonElement> picturesItr = pictures.iterator();
					while (picturesItr.hasNext()) {
						JsonElement pictureElement = picturesItr.next();
						// Entries with a null PictureUrl are skipped, so shopInfo.pictures can be
						// shorter than the JSON array.
						if(pictureElement.get("PictureUrl").getValue() != null) {
							Picture picture = new Picture(
									Picture.PictureType.NORMAL);
							picture.setPicture(shopInfo.picUrlBase,
									pictureElement.get("PictureUrl").getValue());
							shopInfo.pictures.add(picture);	
						}	
					}

					isParseSucc = true;
				} catch (Exception e) {
					Log.e(TAG, "Parse ShopInfo failed");
				}
				if (isParseSucc) {
					mHandler.obtainMessage(GET_SHOP_INFO_SUCC, shopInfo)
							.sendToTarget();
				} else {
					// The parse failure code is 1, which is positive, so initViewData shows the
					// generic error toast.
					mHandler.obtainMessage(GET_SHOP_INFO_FAIL, Integer.valueOf(1))
							.sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				// Request failures pass on the network layer's code, which initViewData compares
				// with Constants.NO_CACHE.
				mHandler.obtainMessage(GET_SHOP_INFO_FAIL, Integer.valueOf(result.ex.getCode()))
						.sendToTarget();
			}
		};
		Net.getInstance().get(requestMsg, requestListener);
	
	}
	
	

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_SHOP_INFO_SUCC:
				initViewData((ShopInfo) msg.obj, 0);
				break;
			case GET_SHOP_INFO_FAIL:
				initViewData(null, (Integer) msg.obj);
				break;
			// Sent after each successful picture download and after each failure other than 404.
			case GET_PICTURE:
				mGalleryLayout.refreshResource();
				break;
			default:
				break;
			}
		}
	};
	
	private void initViewData(final ShopInfo shopInfo, int errCode) {

		// A failed request leaves the screen unchanged and says why in a toast. Only a successful
		// ShopInfo is stored and shown.
		if (shopInfo != null) {
			mShopInfo = shopInfo; // 保存shopInfo

			// Get Picture
			List<Picture> pictures = mShopInfo.pictures;
			int pictureSize = pictures.size();
			if(pictureSize > 0) {
				// A download starts only when online, the local path is not blank and no file
				// exists there yet. The gallery still gets every local path right away and is
				// refreshed as downloads report back.
				if (ConnectionUtil.getInstance().isConnected()) {
					// 请求图片到本地
					for (int i = 0; i < pictures.size(); i++) {
						Picture picture = pictures.get(i);
						final String localPath = picture.pictureLocal;
						if (!StringUtils.isBlank(localPath)
								&& !FileUtil.isFileExists(localPath)) {
							getShopPicture(picture);
						}
					}
				}
				// images[i] is the local path of pictures.get(i), so the gallery keeps the order
				// of the parsed pictures.
				String images[] = new String [pictureSize];
				for(int i = 0; i < pictureSize; i++) {
					images[i] = pictures.get(i).pictureLocal; 
				}
				mGalleryLayout.setResource(images);
			}
		} else if (errCode > 0) {
			// The code Constants.NO_CACHE shows the no-network text, and any other positive code
			// shows the data-access error. A code of 0 shows nothing.
			Toast.makeText(this, errCode == Constants.NO_CACHE ? R.string.no_network_tips : R.string.access_data_exception,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void getShopPicture(final Picture picture) {

		// 构造请求
		RequestMessage requestMsg = new RequestMessage(picture.pictureUrl,
				"GET", "image", new RequestParameter());
		// The downloaded image is written to the picture's local path, which is the same path
		// handed to the gallery.
		requestMsg.setLocalFileWithTmp(picture.pictureLocal);
		requestMsg.setBelong("shop_info");
		RequestDataListener requestListener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				// A 404 posts nothing, so no refresh follows it. Other failures still post
				// GET_PICTURE; the picture placed in the message is ignored by the handler.
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(requestMsg, requestListener);
	}
}
