/*
 * Shows a list of ShopListData entries in a ListView under the title "专家", switching to a no-data
 * image when the adapter is empty. The host injects the title, replace and back controllers
 * through the setters before the view is built. onCreateView reads the "name" and "id" arguments
 * once, then either inflates and initialises a new view or reuses the cached one. Network
 * listeners in getShopList and getShopListImage only post messages to mHandler, which turns them
 * into list updates, error dialogs or image downloads. onPause cancels both dialogs, and both
 * lifecycle hooks report the page to StatisticsAgent.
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
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity.FragmentBackController;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity.FragmentReplaceController;
import net.bribetra.smartmallmobile.ui.TitleFragment.TitleController;
import net.bribetra.smartmallmobile.ui.adapter.ShopListAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

public class ShopListFragment extends FragmentBase {
	public static final String TAG = "ShopListFragment";
	private ShopListAdapter mAdapter = null;
	/**
	 * Message codes for mHandler: list results and image refreshes are posted by the request
	 * listeners below.
	 */
	private static final int GET_LIST_SUCC = 1;
	private static final int GET_LIST_FAIL = 2;
	private static final int REFRESH_PICTURE = 3;
	
	// 获取UI控制句柄
	private TitleController mTitleController = null;
	private FragmentReplaceController mFragmentController = null;
	private FragmentBackController mFragmentBackController = null;
	private MyBackDialog mBackDlg = null;	// 显示网络错误对话框
	private MyTipsDialog mTipsDlg = null;	// 显示错误提示对话框
	/**
	 * Holds the last list handed to initViewData.
	 */
	private ArrayList<ShopListData> mLists = null;
	private ListView mShopLv = null;
	/**
	 * Caches the arguments so they are read only on the first onCreateView.
	 */
	private Bundle mBundler = null;
	
	private ImageView mNoDataView = null;
	private String mTitle = null;
	private String mID = null;
	
	// 创建实例
	public static ShopListFragment newInstance(Map<String, String> param){
		ShopListFragment fragment = new ShopListFragment();
		Bundle args = new Bundle();
		
		// A null map yields an empty bundle, so getString later returns null for "name" and "id";
		// otherwise each entry is copied under its own key.
		if(param != null){
			for(String key: param.keySet()){  
			    args.putString(key, param.get(key)); 
			}
		}
		
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The same "shop_list" name is passed to replaceBack and to the back dialog.
		setSelfName("shop_list");
	}
	
	// 暂停事件
	@Override
	public void onPause(){
		super.onPause();
		
		/** Update usage data */
        StatisticsAgent.onPause(StatisticsEnum.Page.Shop_List.getValue());
        
		// 取消所有对话框
		cancelTipsDialog();
		cancelBackDialog();
	}
	
	// 恢复事件
	@Override
	public void onResume(){
		super.onResume();
		
		/** Update usage data */
        StatisticsAgent.onResume(StatisticsEnum.Page.Shop_List.getValue());
        
		// The listener is set again on every resume; pressing the button asks the back controller
		// to leave "shop_list", so mFragmentBackController must already be set.
		mTitleController.setLeftButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("shop_list");
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// mTitleController is used without a null check, so setTitleController must be called
		// before the view is created.
		mTitleController.setTitleVisible(View.VISIBLE);
		
		if(mBundler == null){
			mBundler = getArguments();
			mTitle = mBundler.getString("name");
			mID = mBundler.getString("id");
		}
		
		mTitleController.setTitle("专家");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		
		View v = null;
		// On first creation the layout is inflated and cached; after a detach the cached view is
		// reused and first removed from its old parent, because Android throws
		// IllegalStateException when a View that still has a parent is added to another.
		if(!isDetach()){
			v = inflater.inflate(R.layout.shop_list_layout, container, false);
			
			initView(v);
			
			setCustomView(v);
		}else{
			setDetach(false);
			v = getCustomView();
			
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) parent.removeView(v);
		}
		
		return v;
	}
	
	// 初始化控件
	private void initView(View v){
		mShopLv = (ListView) v.findViewById(R.id.shop_list);
		mNoDataView = (ImageView) v.findViewById(R.id.nodata_view);
		// The adapter starts with no data and receives mHandler and the replace controller; rows
		// appear only once initViewData adds a list.
		mAdapter = new ShopListAdapter(v.getContext(), null, "shop_list", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		
		mShopLv.setAdapter(mAdapter);
		mShopLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// Builds four fixed entries, all with id "1", and shows them directly; the 5 passed as
		// errCode is ignored because the list is non-null.
		ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
		ShopListData expert = new ShopListData();
		expert.id = "1";
		expert.name = "王医生";
		lists.add(expert);
		
		expert = new ShopListData();
		expert.id = "1";
		expert.name = "李医生";
		lists.add(expert);
		
		expert = new ShopListData();
		expert.id = "1";
		expert.name = "孙医生";
		lists.add(expert);
		
		expert = new ShopListData();
		expert.id = "1";
		expert.name = "刘医生";
		lists.add(expert);
		
		initViewData(lists, 5);
	}
	
	// 调用接口获取数据
	private void getShopList(){
		// The progress dialog is shown only when connected; initViewData cancels it on every path.
		if(ConnectionUtil.getInstance().isConnected()){
			showProgressDialog();
		}
		
		RequestParameter params = new RequestParameter();
		params.addParam("id", mID);
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		// A GET for the shop list URL with "id" from the arguments and "uid" from the unique
		// config key, tagged "shop_list".
		RequestMessage message = new RequestMessage(Config.getInstance().getShopListUrl(), "GET", "data", params);
		message.setBelong("shop_list");
		message.setPriority(Constants.PRIORITY_NORMAL);
		
		RequestDataListener listener = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				boolean succ = false;
				JsonData jsonData = result.data;
				ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
				// Any exception while reading the array or a field drops the partial list and
				// reports code 1 instead.
				try{
					List<JsonElement> elements = jsonData.getArray("CategoryShops");
					for(Iterator<JsonElement> it = elements.iterator(); it.hasNext();){
						JsonElement element = it.next();
						
						ShopListData shop = new ShopListData();
						shop.id = element.get("ID").getValue();
						shop.name = element.get("Name").getValue();
						// Boolean.parseBoolean yields true only for "true" in any letter case; any
						// other text, including null, gives false.
						shop.hasOffers = Boolean.parseBoolean(element.get("HasOffers").getValue());
						shop.comment = element.get("Comment").getValue();
						shop.picUrlBase = element.get("PicUrlBase").getValue();
						shop.picture.setPicture(shop.picUrlBase, element.get("ImageUrl").getValue());
						lists.add(shop);
					}
					succ = true;
				}catch(Exception e){
					Log.e(TAG, "parse jsonData failed");
				}
				
				if(succ){
					
					// Posting to mHandler moves the view update off the listener's callback and
					// onto the handler's thread.
					mHandler.obtainMessage(GET_LIST_SUCC, lists).sendToTarget();
				}else{
					// Code 1 is positive, so it reaches the error branch of initViewData.
					mHandler.obtainMessage(GET_LIST_FAIL, 1).sendToTarget();
				}
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// The request's error code travels as an Integer, which the handler casts back
				// before calling initViewData.
				mHandler.obtainMessage(GET_LIST_FAIL, result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(message, listener);
	}
	
	/**
	 * 更新数据显示
	 * lists 数据列表
	 * errCode 错误编号
	 */
	private void initViewData(ArrayList<ShopListData> lists, int errCode){
		// A non-null list is appended to the adapter, and visibility follows the adapter's total
		// count, not the new list: an empty list with an empty adapter shows the no-data image. A
		// null list with errCode 0 or less only cancels the progress dialog.
		if(lists != null){
			mLists = lists;
			mAdapter.addData(mLists);
			if(mAdapter.getCount() > 0){
				mShopLv.setVisibility(View.VISIBLE);
				mNoDataView.setVisibility(View.INVISIBLE);
			}else{
				mShopLv.setVisibility(View.INVISIBLE);
				mNoDataView.setVisibility(View.VISIBLE);
			}
		}else if(errCode > 0){
			cancelProgressDialog();
			// Constants.NO_CACHE opens the back dialog; every other positive code opens the tips
			// dialog.
			if(errCode == Constants.NO_CACHE){
				// 网络不可用
				String alertMsg = getResources().getString(R.string.no_network_tips);
				showBackDialog(alertMsg, "shop_list");
			}else{
				// 解析失败、或者其它失败原因
				String alertMsg = getResources().getString(R.string.access_data_exception);
				showTipsDialog(alertMsg);
				
			}
		}

		// Runs on every path, including success, so the dialog from getShopList is always closed.
		cancelProgressDialog();
	}
	
	// 下载图片到本地，成功后刷新列表
	private void getShopListImage(final Picture picture){
		RequestParameter param = new RequestParameter();
		// Downloads picture.pictureUrl as an "image" request to the Picture's local path.
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image", param);
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("shop_list");
		RequestDataListener listener = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				// A refresh with no object makes the handler redraw the list so the stored image
				// can be shown.
				mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// 非404错误时发送带图片的刷新消息
				if(result.ex.getCode() != Constants.HTTP_RESPONSE_404){
					// The handler redraws only when obj is null, so this message carrying the
					// Picture leaves the list as it is.
					mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(message, listener);
	}
	
	// 错误对话框，只显示不需要做相关处理
	private void showTipsDialog(String msg){
		// The dialog is created once and reused; the isAdded check stops a second show while it is
		// already shown.
		if(mTipsDlg == null){
			mTipsDlg = MyTipsDialog.newInstance();
		}
		
		if(!mTipsDlg.isAdded()){
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}
	
	protected void cancelTipsDialog(){
		if(mTipsDlg != null){
			if(mTipsDlg.isAdded()){
				// dismissAllowingStateLoss still dismisses when the fragment state has already
				// been saved, as may happen around onPause.
				mTipsDlg.dismissAllowingStateLoss();
			}
		}
	}
	
	// 显示网络连接对话框
	private void showBackDialog(String msg, String name){
		if(mBackDlg == null){
			mBackDlg = MyBackDialog.newInstance();
		}
		
		if(!mBackDlg.isAdded()){
			mBackDlg.setTips(msg);
			// The back dialog receives the back controller and the calling fragment's name along
			// with the message.
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}
	
	private void cancelBackDialog(){
		if(mBackDlg != null){
			if(mBackDlg.isAdded()){
				mBackDlg.cancel();
			}
		}
	}
	
	/**
	 * A Handler built without a Looper binds to the thread creating the fragment, and every
	 * listener result is handled there.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case GET_LIST_SUCC:
					initViewData((ArrayList<ShopListData>)msg.obj, 0);
					break;
				case GET_LIST_FAIL:
					initViewData(null, (Integer)msg.obj);
					break;
				// A message whose what is the R.id.getshop_picture resource id and whose obj is a
				// Picture starts that picture's download.
				case R.id.getshop_picture:
					getShopListImage((Picture) msg.obj);
					break;
				case REFRESH_PICTURE:
					if(msg.obj == null){
						mAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	};
	
	// 设置Title接口
	public void setTitleController(TitleController c){
		// Must be set before onCreateView and onResume, which both call it without a null check.
		mTitleController = c;
	}
	
	// 设置Fragment替换接口
	public void setFragmentReplaceController(FragmentReplaceController c){
		mFragmentController = c;
	}
	
	// 设置Fragment返回接口
	public void setFragmentBackController(FragmentBackController c){
		mFragmentBackController = c;
	}
	
}
