/*
 * Loads shop categories from the category URL and shows them in a ListView titled with the "name"
 * argument. The host injects the controllers through the setters before the view is built. The
 * first onCreateView inflates the layout and initView starts the request, while later calls reuse
 * the cached view without fetching again. Request and image listeners only post messages to
 * mHandler, which feeds parsed lists to the adapter, shows a back or tips dialog on failure, and
 * starts image downloads on request. onPause cancels both dialogs, and both lifecycle hooks report
 * the page to StatisticsAgent.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopCategory;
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
import net.bribetra.smartmallmobile.ui.adapter.ShopCategoryAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

public class ShopSecondCategory extends FragmentBase {
	public static final String TAG = "ShopSecondGategory";
	private ShopCategoryAdapter mAdapter = null;
	/**
	 * Message codes for mHandler, posted by the category and image listeners below.
	 */
	private static final int GET_CATEGORY_SUCC = 1;
	private static final int GET_CATEGORY_FAIL = 2;
	private static final int REFRESH_PICTURE = 3;
	
	// Title 控制句柄
	private TitleController mTitleController = null;
	// Fragment跳转控制句柄
	private FragmentReplaceController mFragmentController = null;
	// Fragment返回控制句柄
	private FragmentBackController mFragmentBackController = null;
	// 网络没有连接时显示的返回对话框
	private MyBackDialog mBackDlg = null;
	// 显示错误提示对话框
	private MyTipsDialog mTipsDlg = null;
	
	// 分类列表数据
	private ArrayList<ShopCategory> mLists = null;
	
	// 分类列表ListView
	private ListView mCategoryLv = null;
	
	// 获取传进来的参数
	private Bundle mBundle = null;
	/**
	 * Read from the "name" and "id" arguments on the first onCreateView only; mTitle becomes the
	 * page title and mID becomes the "level" request parameter.
	 */
	private String mTitle = null;
	private String mID = null;
	
	public static ShopSecondCategory newInstance(Map<String, String> param){
		ShopSecondCategory fragment = new ShopSecondCategory();
		Bundle args = new Bundle();
		
		// A null map yields an empty bundle, so the title and level are null; otherwise each entry
		// is copied as a string under its key.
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
		// The same "shop_second_category" name is used for replaceBack and the back dialog.
		setSelfName("shop_second_category");
	}
	
	// 暂停事件
	@Override
	public void onPause(){
		super.onPause();
		
		/** Update usage data */
        StatisticsAgent.onPause(StatisticsEnum.Page.Shop_Second_Category.getValue());
        
		// 取消所有对话框
		cancelTipsDialog();
		cancelBackDialog();
	}
	
	// 恢复事件
	@Override
	public void onResume(){
		super.onResume();
		
		/** Update usage data */
        StatisticsAgent.onResume(StatisticsEnum.Page.Shop_Second_Category.getValue());
        
		// Set again on every resume; the back controller must already be injected, since it is
		// called without a check.
		mTitleController.setLeftButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("shop_second_category");
			}
		});
	}
	
	// 创建视图
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// mTitleController is dereferenced directly, so setTitleController must run before the
		// view is created.
		mTitleController.setTitleVisible(View.VISIBLE);
		if(mBundle == null){
			mBundle = getArguments();
			mTitle = mBundle.getString("name");
			mID = mBundle.getString("id");
		}
		
		mTitleController.setTitle(mTitle);
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		
		View v = null;
		// First creation inflates, initialises and caches the view; after a detach the cached view
		// is detached from its old parent before being returned, because Android rejects adding a
		// View that still has a parent.
		if(!isDetach()){
			v = inflater.inflate(R.layout.shop_category_layout, container, false);
			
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
		mCategoryLv = (ListView) v.findViewById(R.id.category_list);
		// The adapter starts empty and receives mHandler and the replace controller.
		mAdapter = new ShopCategoryAdapter(v.getContext(), null, "shop_second_category", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		
		// 去掉阴影
		mCategoryLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mCategoryLv.setAdapter(mAdapter);
		mCategoryLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The request is started only on first inflation, so returning to a cached view keeps its
		// earlier rows.
		getShopCategory();
		
	}
	
	// 调用接口获取数据
	private void getShopCategory(){
		// The progress dialog is shown only when connected; initViewData closes it on every path.
		if(ConnectionUtil.getInstance().isConnected()){
			showProgressDialog();
		}
		
		RequestParameter params = new RequestParameter();
		
		// "id" is the mall id from Config, "level" is this fragment's id argument, and "uid" is
		// the unique config key.
		params.addParam("id", Config.getInstance().getMallId());
		params.addParam("level", mID);
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage message = new RequestMessage(Config.getInstance().getShopCategoryUrl(), "GET", "data", params);
		message.setBelong("shop_second_category");
		message.setPriority(Constants.PRIORITY_NORMAL);
		
		RequestDataListener listener = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				boolean succ = false;
				JsonData jsonData = result.data;
				ArrayList<ShopCategory> lists = new ArrayList<ShopCategory>();
				// An exception while reading the array or any field drops the partial list and
				// reports code 1.
				try{
					List<JsonElement> elements = jsonData.getArray("ShopCategories");
					for(Iterator<JsonElement> it = elements.iterator(); it.hasNext();){
						JsonElement element = it.next();
						
						ShopCategory category = new ShopCategory();
						category.id = element.get("ID").getValue();
						category.name = element.get("Name").getValue();
						// Only "true", ignoring letter case, sets hasChildCategory; any other text
						// gives false.
						category.hasChildCategory = Boolean.parseBoolean(element.get("HasChildCategory").getValue());
						category.picUrlBase = element.get("PicUrlBase").getValue();
						category.picture.setPicture(category.picUrlBase, element.get("ImageUrl").getValue());
						lists.add(category);
					}
					succ = true;
				}catch(Exception e){
					Log.e(TAG, "parse jsonData failed");
				}
				
				if(succ){
					
					// Posting to mHandler moves the adapter update onto the handler's thread.
					mHandler.obtainMessage(GET_CATEGORY_SUCC, lists).sendToTarget();
				}else{
					// Code 1 is positive, so it reaches the error branch of initViewData.
					mHandler.obtainMessage(GET_CATEGORY_FAIL, 1).sendToTarget();
				}
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// The request's error code travels as an Integer and is unboxed by the handler.
				mHandler.obtainMessage(GET_CATEGORY_FAIL, result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(message, listener);
	}
	
	/**
	 * 更新数据显示
	 * lists 数据列表
	 * errCode 错误编号
	 */
	private void initViewData(ArrayList<ShopCategory> lists, int errCode){
		// A non-null list is appended to the adapter with no empty-state handling; a null list
		// with errCode 0 or less only cancels the progress dialog.
		if(lists != null){
			mLists = lists;
			mAdapter.addData(mLists);
		}else if(errCode > 0){
			cancelProgressDialog();
			// Constants.NO_CACHE opens the back dialog; every other positive code opens the tips
			// dialog.
			if(errCode == Constants.NO_CACHE){
				// 网络不可用
				String alertMsg = getResources().getString(R.string.no_network_tips);
				showBackDialog(alertMsg, "shop_second_category");
			}else{
				// 解析失败、或者其它失败原因
				String alertMsg = getResources().getString(R.string.access_data_exception);
				showTipsDialog(alertMsg);
			}
		}

		// Runs on every path, so the dialog started by getShopCategory is always closed.
		cancelProgressDialog();
	}
	
	// 下载分类图片到本地，成功后刷新列表
	private void getShopCategoryImage(final Picture picture){
		RequestParameter param = new RequestParameter();
		// Downloads picture.pictureUrl as an "image" request to the Picture's local path.
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image", param);
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("shop_second_category");
		RequestDataListener listener = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// 非404错误时发送带图片的刷新消息
				if(result.ex.getCode() != Constants.HTTP_RESPONSE_404){
					// The handler redraws only when obj is null, so this refresh carrying the
					// Picture leaves the list as it is.
					mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(message, listener);
	}
	
	// 错误对话框，只显示不需要做相关处理
	private void showTipsDialog(String msg){
		// The dialog is created once and reused, and isAdded prevents showing it while it is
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
				// dismissAllowingStateLoss still dismisses when the state has already been saved.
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
	 * Built without a Looper, this Handler runs on the thread creating the fragment, which
	 * receives every listener result.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case GET_CATEGORY_SUCC:
					initViewData((ArrayList<ShopCategory>)msg.obj, 0);
					break;
				case GET_CATEGORY_FAIL:
					initViewData(null, (Integer)msg.obj);
					break;
				// A message whose what is the R.id.getcat_picture resource id and whose obj is a
				// Picture starts that picture's download.
				case R.id.getcat_picture:
					getShopCategoryImage((Picture) msg.obj);
					break;
				case REFRESH_PICTURE:
					// Only the null-object refresh from a successful download redraws the rows.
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
		// Must be set before onCreateView and onResume, which both use it without a null check.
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
