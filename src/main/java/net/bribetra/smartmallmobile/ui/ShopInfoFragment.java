/*
 * Shows one shop's details, loaded over the network and drawn into the fragment's views. The host
 * passes arguments such as "id" and "name" through newInstance. getShopInfo requests the shop by
 * id, and its listener parses the JSON into a ShopInfo. The result is posted to mHandler, so
 * initViewData fills the views on the handler's thread. initViewData starts one download per
 * picture whose local file is missing, and each finished download posts GET_PICTURE to refresh the
 * gallery. The title, replace and back controllers are injected through setters and are called
 * without null checks, so they must be set before the fragment's lifecycle callbacks run.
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
import android.widget.Button;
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
 * The host must call setTitleController before onCreateView and setFragmentBackController before
 * the back button or back dialog is used, because both fields are dereferenced without null
 * checks.
 */
public class ShopInfoFragment extends FragmentBase {
	/** 用于LOG调试 */
	public static final String TAG = "ShopInfoFragment" ;
	
	/**消息池，用于发送更新布局消息*/
	private Handler mHandler;
	
	/** 成功获取到商家信息 */
	public static final int GET_SHOP_INFO_SUCC = 1 ;
	/** 获取商家信息失败 */
	public static final int GET_SHOP_INFO_FAIL = 2 ;
	/**成功获取照片 */
	public static final int GET_PICTURE = 3;
	
	
	/** 商铺信息 */
	private ShopInfo mShopInfo ;
	/** 主界面携带过来的数据 */
	private Bundle mBundle;
	
	/**商铺电话*/
	private TextView mTelTv = null;
	/**商铺优惠信息*/
	private TextView mOffersTv = null;
	/**商铺介绍信息*/
	private TextView mIntroductionTv = null;
	/**相册*/
	private GalleryWithIndicatorView mGalleryLayout;
	/**点击后在地图上显示*/
	private ImageButton mShowPlace = null;
	/**点击后打开导航*/
	private ImageButton mDoNavigate = null;
	/**地址列表*/
	private LinearLayout mAddressLayout = null;
	/**优惠*/
	private LinearLayout mOfferLayout = null;
	/**滚动条*/
	private ScrollView mScrollView = null;
	/**地址列表对话框*/
	private MyListDialog mListDlg = null;
	/**提示对话框*/
	private MyTipsDialog mTipsDlg = null;
	/**返回对话框*/
	private MyBackDialog mBackDlg = null;
	/** 初始化数据 */
	public ShopInfoFragment(){
		// The no-argument Handler binds to the Looper of the thread that constructs the fragment.
		// Network callbacks post here, so every view update runs on that thread instead of the
		// request thread.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Dispatches on the three message codes declared above; any other code is ignored.
				switch (msg.what) {
				case GET_SHOP_INFO_SUCC:
					initViewData((ShopInfo)msg.obj, 0);
					break;
				case GET_SHOP_INFO_FAIL:{
					// On failure, obj carries an Integer error code that is unboxed here: 1 for a
					// parse error, otherwise the request's own code. A null result sends
					// initViewData down its error branch.
					initViewData(null, (Integer)msg.obj);
					break;
				}
				case GET_PICTURE:{
					// Posted after a picture download finishes, or fails with anything other than
					// 404, so the gallery reloads its local files.
					mGalleryLayout.refreshResource();
					break;
				}
				default:
					break;
				}
			}
		} ;
	}
	
	/**
	 * Copies each map entry into the arguments bundle as a string. A null map yields an empty
	 * bundle, and then later getString("id") or getString("name") return null. Example:
	 * {"id":"12","name":"A"} becomes a bundle with those two strings.
	 */
	public static ShopInfoFragment newInstance(Map<String, String> params) {
		ShopInfoFragment fragment = new ShopInfoFragment();
		Bundle bundle = new Bundle();
		if(null != params){
			for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				bundle.putString(key, params.get(key));
			}
		}
		fragment.setArguments(bundle);
		return fragment ;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("shop_info");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		// Arguments are read only the first time; later view recreations keep the same bundle.
		if(mBundle == null)
			mBundle = getArguments();	//从主界面跳转过来的
		mTitleController.setTitle(mBundle.getString("name"));
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v ;
		
		// When the fragment was detached before, the cached view is reused instead of inflated
		// again. It must first be removed from its old parent, because a View can have only one
		// parent and adding it again would throw IllegalStateException.
		if(!isDetach()){
			v = inflater.inflate(R.layout.shop_info_category, container, false) ;
			initView(v) ;
			setCustomView(v);
		}
		else{
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
		}
		return v ;
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		StatisticsAgent.onPause(StatisticsEnum.Page.Shop_Detail.getValue());

		// Dialogs are dismissed on pause so none stays attached while the fragment is hidden.
		cancelTipsDialog();
		cancelBackDialog();
		cancelListDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The back listener is installed again on every resume; it asks the back controller to
		// leave the "shop_info" screen.
		StatisticsAgent.onResume(StatisticsEnum.Page.Shop_Detail.getValue());
		
		//设置返回按钮点击事件
		mTitleController.setLeftButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("shop_info");
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelListDialog();
	}

	private void initView(View v) {
		ImageView view = (ImageView) v.findViewById(R.id.nodata_view);
		
		// The reservation button only shows a local toast; no request is sent.
		Button yuyue = (Button) v.findViewById(R.id.yuyue);
		yuyue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showToast("预约成功");
			}
		});
	}
	
	//收藏按钮点击事件
	private void setFavoriteBtn() {
	}
	
	private void getShopInfo(){
		
		// The progress dialog appears only when a connection exists, but the request is sent in
		// both cases; a failure then reaches initViewData as an error code.
		if(ConnectionUtil.getInstance().isConnected())
			showProgressDialog();
		
		RequestParameter params = new RequestParameter();
		params.addParam("id", mBundle.getString("id"));	//商家id
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		
		RequestMessage message = new RequestMessage(
				Config.getInstance().getShopInfoUrl(),		//请求的URL
				"GET",										//请求方式
				"data",
				params);
		
		// Both the shop request and the picture requests use the "shop_info" tag, so they can be
		// cancelled as one group.
		message.setBelong("shop_info"); //在取消请求的时候进行Tag区分
		/** 设置该请求的优先级 */
		message.setPriority(Constants.PRIORITY_NORMAL) ;
		
		/** 数据解析类 */
		RequestDataListener listener = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				// succ becomes true only after every field has been read. Any exception, such as a
				// NumberFormatException from a non-numeric LocationX, skips the rest and leads to
				// a failure message with code 1.
				boolean succ = false;
				JsonData jd = result.data;
				List<JsonElement> jsonEles;
				ShopInfo shopInfo = new ShopInfo();
				try {
					shopInfo.id = mBundle.getString("id");
					
					shopInfo.name = jd.get("Name").getValue();
					shopInfo.shortName = jd.get("ShortName").getValue();
					shopInfo.introduction = jd.get("Introduction").getValue();
					// Boolean.parseBoolean returns true only for "true" in any case; any other
					// text, or null, gives false.
					shopInfo.hasOffers = Boolean.parseBoolean(jd.get("HasOffers").getValue());
					shopInfo.inEvents = Boolean.parseBoolean(jd.get("InEvents").getValue());
					shopInfo.parkingLot = jd.get("ParkingLot").getValue();
					shopInfo.phone1 = jd.get("Phone1").getValue();
					shopInfo.phone2 = jd.get("Phone2").getValue();
					shopInfo.fax = jd.get("Fax").getValue();
					shopInfo.url = jd.get("Url").getValue();
					shopInfo.wechat = jd.get("Wechat").getValue();
					shopInfo.blog = jd.get("Blog").getValue();
					shopInfo.email = jd.get("Email").getValue();
					
					shopInfo.picUrlBase = jd.get("PicUrlBase").getValue();
					shopInfo.logo.setPicture(shopInfo.picUrlBase, jd.get("LogoUrl").getValue());
					
					//解析店铺的位置信息
					jsonEles = jd.getArray("Locations");
					// Each element becomes one Location with double coordinates and its list of
					// U3D names, added in array order.
					for (JsonElement js : jsonEles) {
						Location location = new Location();
						location.locationX = Double.parseDouble(js.get("LocationX").getValue());
						location.locationY = Double.parseDouble(js.get("LocationY").getValue());
						location.locationZ = Double.parseDouble(js.get("LocationZ").getValue());
						location.address = js.get("Address").getValue();
						location.mobileNavigation = Boolean.parseBoolean(js.get("MobileNavigation").getValue());
						
						List<JsonElement> u3ds = js.getArray("U3dNames");
						for (JsonElement js2 : u3ds) {
							location.u3dNames.add(js2.getValue());
						}
						shopInfo.locations.add(location);
					}
					
					//解析优惠信息
					if(shopInfo.hasOffers){
						jsonEles = jd.getArray("Offers");
						for (JsonElement js : jsonEles){
							shopInfo.offers.id = js.get("ID").getValue();
							shopInfo.offers.eventType = js.get("EventType").getValue();
							shopInfo.offers.startDate = js.get("StartDate").getValue();
							shopInfo.offers.endDate = js.get("EndDate").getValue();
							shopInfo.offers.subject = js.get("Subject").getValue();
							shopInfo.offers.hosterId = js.get("HosterId").getValue();
						}
					}
					//解析图片信息
					jsonEles = jd.getArray("Pictures");
					for (JsonElement js : jsonEles) {
						// Elements whose PictureUrl is null are skipped, so pictures can be fewer
						// than the array length.
						if(null != js.get("PictureUrl").getValue()){
							Picture p = new Picture(Picture.PictureType.NORMAL);
							p.setPicture(shopInfo.picUrlBase, js.get("PictureUrl").getValue());
							shopInfo.pictures.add(p);
						}
					}
					succ = true;
				}catch (Exception e) {
					Log.e(TAG, "Parse ShopInfo failed");
				}
				if(succ){
					// The parsed object travels in msg.obj, and the views are filled only on the
					// handler's thread.
					mHandler.obtainMessage(GET_SHOP_INFO_SUCC, shopInfo).sendToTarget() ;
				}else{
					mHandler.obtainMessage(GET_SHOP_INFO_FAIL, 1).sendToTarget() ;
				}
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// The error code comes from the request exception and drives which dialog
				// initViewData shows.
				mHandler.obtainMessage(GET_SHOP_INFO_FAIL, result.ex.getCode()).sendToTarget() ;
			}
		};
		/** 发起请求 */
		Net.getInstance().get(message, listener) ;
		
	}
	
	/**
	 * 初始化画面
	 * @param result
	 */
	private void initViewData(ShopInfo result, int errCode) {
		// A non-null result is the success path. A null result means failure, and errCode then
		// chooses the dialog.
		if(result != null) {
			mShopInfo = result ;
			//设置按钮是否可点
			mShowPlace.setEnabled(true);
			mDoNavigate.setEnabled(true);
			if(mShopInfo.hasOffers) {
				// The offer line is the resource prefix followed by the subject of the parsed
				// offer.
				mOffersTv.setText(getResources().getText(R.string.offers_text) + mShopInfo.offers.subject);
			} else {
				mOfferLayout.setVisibility(View.GONE);
			}
			
			mIntroductionTv.setText(mShopInfo.introduction);	//商家介绍
			mTelTv.setText(mShopInfo.phone1);
			mTelTv.setTextColor(Color.BLUE);
			mTelTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						try {
							String mobile = mShopInfo.phone1;
							// ACTION_CALL dials directly. Any exception, for example a missing
							// call permission, is caught and ignored, so the tap then does
							// nothing.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
							startActivity(intent);
						} catch (Exception e) {
						}
				}
			});
			
			// One TextView per location, tagged with its Location. With no locations the navigate
			// button is disabled instead.
			if(mShopInfo.locations.size() > 0){
				for (int i = 0; i < mShopInfo.locations.size(); i++) {
					Location l = mShopInfo.locations.get(i);
					TextView address = new TextView(getActivity());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
					address.setLayoutParams(lp);
					address.setText(l.address);
					address.setTag(l);
					mAddressLayout.addView(address);
				}
			} else {
				//禁用导航按钮
				mDoNavigate.setEnabled(false);
			}
		
			// A url shorter than five characters disables the show-place button; for example "" or
			// "http" (4 characters) disables it.
			if(mShopInfo.url.length() < 5){
				mShowPlace.setEnabled(false);
			}
			
			/************************ 画廊 ***************************/
			List<Picture> pictures = mShopInfo.pictures;//需要显示的图片
			int pictureSize = pictures.size();
			if(pictureSize > 0){
				// Downloads start only when a connection exists and a picture has a non-blank
				// local path that does not exist yet. Each download later triggers a gallery
				// refresh.
				if(ConnectionUtil.getInstance().isConnected()){
					for(int i = 0; i < pictures.size(); i ++){
						Picture pic = pictures.get(i);
						String path = pic.pictureLocal;
						if(!StringUtils.isBlank(path) && !FileUtil.isFileExists(path)){
							getShopPicture(pic);
						}
					}
				}
				// The gallery gets every picture's local path in list order, including files still
				// downloading. refreshResource reloads them once each download ends.
				String[] gal = new String[pictureSize];
				for(int i = 0; i < pictureSize; i++){
					gal[i] = pictures.get(i).pictureLocal;
				}
				mGalleryLayout.setResource(gal);
			}
			//设置滚动条没有上下拉再拉的效果，到最底部界面就不会再跟着滚啦
			mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER) ;
		} else {
			// errCode 0 shows no dialog. Constants.NO_CACHE shows the back dialog, which can leave
			// this screen; every other positive code shows a plain tip.
			if(errCode > 0){
				cancelProgressDialog();
				if(errCode == Constants.NO_CACHE){
					String alertMsg = getResources().getString(R.string.no_network_tips);
					showBackDialog(alertMsg, "shop_info");
				}else {
					String alertMsg = getResources().getString(R.string.access_data_exception);
					showTipsDialog(alertMsg);
				}
			}
		}
		// The progress dialog is cancelled on both the success and the failure path.
		cancelProgressDialog();
		
	}
	
	private void getShopPicture(final Picture picture) {
		RequestParameter params = new RequestParameter();
		
		// The "image" request stores the downloaded data at picture.pictureLocal through
		// setLocalFileWithTmp, which is the path the gallery reads.
		RequestMessage request = new RequestMessage(picture.pictureUrl, "GET", "image", params);
		request.setLocalFileWithTmp(picture.pictureLocal);
		request.setBelong("shop_info"); //在取消请求的时候进行Tag区分
		
		RequestDataListener listener = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// A 404 skips the refresh, since no file will appear; other failures still refresh
				// the gallery.
				if(result.ex.getCode() != Constants.HTTP_RESPONSE_404)
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
			}
		};
		Net.getInstance().get(request, listener);
	}
	
	//添加到收藏夹
	private void addShopToFavorite() {
		// Does nothing until shop data is loaded. Duplicates are detected by shop id, and the save
		// result chooses between the success and failure messages.
		if(mShopInfo != null){
			if (isAddedToFavorite()) {	//判断是否已经收藏
				String alertMsg = getActivity().getString(R.string.shopinfo_has_favorite);
				showTipsDialog(alertMsg);
			}
			else {
				Cache c = Cache.getInstance();
				boolean ret = c.saveShopFavorite(mShopInfo);
				String alertMsg = getActivity().getString(R.string.shopinfo_favorite_success);
				if(!ret) {
					alertMsg = getActivity().getString(R.string.shopinfo_favorite_fail);
				}
				showTipsDialog(alertMsg);
				
				setFavoriteBtn();
			}
		}
	}
	
	private boolean isAddedToFavorite() {
		if(mShopInfo == null){
			return false;
		}
		Cache cache = Cache.getInstance();
		// A null favorites list counts as empty. Otherwise ids are compared one by one and the
		// first match returns true.
		ArrayList<ShopInfo> shopInfos = cache.readShopFavorite();
		
		if (shopInfos != null) {
			for (int i = 0; i < shopInfos.size(); i++) {
				if (shopInfos.get(i).id.equals(mShopInfo.id)) {
					return true;
				}				
			}
		}
		return false;
	}
	
	private void showTipsDialog(String msg) { 
		 // One dialog instance is created lazily and reused. While it is already shown, a new
		 // message is dropped rather than stacked.
		 if( mTipsDlg == null){
			 mTipsDlg = MyTipsDialog.newInstance();
		 }
		 if(!mTipsDlg.isAdded()){
			 mTipsDlg.setTips(msg);
			 mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		 }
	}
	 protected void cancelTipsDialog() {
	    	if(mTipsDlg != null && mTipsDlg.isAdded()){
	    		mTipsDlg.dismissAllowingStateLoss();
	    	}
	 }
	 
	 private void showBackDialog(String msg, String name) {
		 if( mBackDlg == null){
			 mBackDlg = MyBackDialog.newInstance();
		 }
		 if(!mBackDlg.isAdded()){
			 mBackDlg.setTips(msg);
			 // The back dialog gets the controller and the screen name so its button can go back
			 // from "shop_info".
			 mBackDlg.setFragmentBackController(mFragmentBackController, name);
			 mBackDlg.show(getFragmentManager(), "MyBackDialog");
		 }
	}
	private void cancelBackDialog(){
		if(mBackDlg != null && mBackDlg.isAdded()){
			mBackDlg.cancel() ;
		}
	}
	 
	 /**       ****************************** 显示导航或地图的列表对话框 ***********************   */
	 protected void showListDialog(final String cmdType) {
		 // No locations does nothing, and one location opens the map directly. Two or more show a
		 // list whose tapped row chooses the location.
		 if (mShopInfo == null || mShopInfo.locations == null ) 
			 return ;
		List<Location> locations = mShopInfo.locations; 
		if(locations.size() == 0){
			return;
		}else if(locations.size() > 1){ 
			if(mListDlg == null)
				mListDlg = MyListDialog.newInstance();
			String[] arrAddr = new String[locations.size()];
			for(int i = 0; i < locations.size(); i++){
				arrAddr[i] = locations.get(i).address;
			}
			mListDlg.setDatas(arrAddr);
			mListDlg.setOnClickListener(new View.OnClickListener() {
				//项目地址被点击后
				@Override
				public void onClick(View v) {
					//这里传一个参数给地图或导航
					MyListDialog.MyListAdapter.ViewHolder vh = (MyListDialog.MyListAdapter.ViewHolder) v.getTag();
					// The row position indexes mShopInfo.locations, which matches arrAddr because
					// both are filled in the same order.
					Location location = mShopInfo.locations.get(vh.position);
					Map<String, String> params = new HashMap<String, String>();
					params.put("command", cmdType);
					params.put("id", mShopInfo.id);
					// Coordinates are sent as strings by concatenation; for example 12.5 becomes
					// "12.5".
					params.put("locationX", location.locationX + "");
					params.put("locationY", location.locationY + "");
					params.put("locationZ", location.locationZ + "");
					// Only the first U3D name is sent, or "" for a location with none.
					params.put("u3dName", location.firstU3dName());
					mFragmentController.replace("shop_info", "map", params);
					
					cancelListDialog();//关掉该对话框
				}
			});
			mListDlg.setTitle(getActivity().getString(R.string.shopinfo_address_list_title));
			mListDlg.show(getFragmentManager(), "MyListDialog");
		}else{
			// With exactly one location the parameters are built as in the list case, but without
			// showing a dialog.
			Location location = locations.get(0);
			Map<String, String> params = new HashMap<String, String>();
			params.put("command", cmdType);
			params.put("id", mShopInfo.id);
			params.put("locationX", location.locationX + "");
			params.put("locationY", location.locationY + "");
			params.put("locationZ", location.locationZ + "");
			params.put("u3dName", location.firstU3dName());
			mFragmentController.replace("shop_info", "map", params);
		}
	 }
	 protected void cancelListDialog(){
		// dismissAllowingStateLoss lets the dialog close even after the activity has saved its
		// state.
		if(mListDlg != null && mListDlg.isAdded()){
			mListDlg.dismissAllowingStateLoss();
		}
	}

	 /** ****************** 以下是对控制器接口的赋值 ***************     */
	/** 标题控制器 */
	private TitleFragment.TitleController mTitleController = null;
	/** 跳转控制器 */
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	/** 退回控制器 */
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	
	/** 设置顶层 */
	public void setTitleController(TitleFragment.TitleController c){
		// Used in onCreateView and onResume without null checks, so it must be set before the
		// fragment is shown.
		this.mTitleController = c ;
	}
	/** 设置跳转控制器 */
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c){
		this.mFragmentController = c ;
	}
	/** 设置退回控制器 */
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		// This controller handles both the title back button and the no-network back dialog.
		this.mFragmentBackController = c ;
	}
}
