/*
 * Shows a list of categories in a ListView through ShopCategoryAdapter, filled with a fixed set of
 * entries when the view is first built. It also holds a request path that loads categories from
 * the server and a path that downloads a category picture; both network callbacks only post
 * messages to mHandler, which applies results to the adapter. The title, replace and back
 * controllers must be set through their setters before onCreateView and onResume run, because both
 * use mTitleController and onResume also uses mFragmentBackController without null checks.
 * Statistics page timing is opened in onResume and closed in onPause.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import net.bribetra.smartmallmobile.ui.adapter.ShopCategoryAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

public class ShopFirstCategory extends FragmentBase {
	
	public static final String TAG = "ShopFirstGategory";
	
	/**
	 * Message codes for mHandler; the success message carries the parsed list and the failure
	 * message carries an Integer error code.
	 */
	public static final int GET_CATEGORY_SUCC = 1;
	public static final int GET_CATEGORY_FAIL = 2;
	private static final int REFRESH_PICTURE = 3;

	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	
	private MyBackDialog mBackDlg = null;
	private ShopCategoryAdapter mAdapter;
	private ArrayList<ShopCategory> mLists;
	
	private ListView mCategoryLv;
	
	/**
	 * Bound to the looper of the thread that constructs the fragment, so network callbacks can
	 * post here from whatever thread they run on and the adapter is only touched on this handler's
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_CATEGORY_SUCC:
					initViewData((ArrayList<ShopCategory>)msg.obj, 0);
					break;
				case GET_CATEGORY_FAIL:
					initViewData(null, (Integer)msg.obj);
					break;
				case REFRESH_PICTURE:
					// Only a successful download posts this message without an object, so only a
					// success refreshes the list; a non-404 failure posts the Picture and nothing
					// is redrawn.
					if(msg.obj == null){
						mAdapter.notifyDataSetChanged();
					}
					break;
				// The adapter is given this handler in initView; a message with this id carries
				// the Picture whose image should be downloaded.
				case R.id.getcat_picture:
					getShopCategoryImage((Picture)msg.obj);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Each map entry becomes a string argument in the bundle; null params still give the fragment
	 * an empty bundle.
	 */
	public static ShopFirstCategory newInstance(Map<String, String> params) {
		
		ShopFirstCategory fragment = new ShopFirstCategory();
		
		Bundle bundle = new Bundle();
		if(params != null){
			Iterator<String> it = params.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				bundle.putString(key, params.get(key));
			}
		}
		fragment.setArguments(bundle);

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("shop_first_category");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatisticsAgent.onPause(StatisticsEnum.Page.Shop_First_Category.getValue());
		cancelBackDialog();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatisticsAgent.onResume(StatisticsEnum.Page.Shop_First_Category.getValue());
		// Reinstalled on each resume so the left title button always returns from this page
		// through the back controller.
		mTitleController.setLeftButton(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("shop_first_category");
			}		
		});  
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("预约挂号");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		
        View v = null;
        // On a fresh creation the layout is inflated and cached with setCustomView; after a detach
        // the cached view is reused instead, keeping its list and adapter state.
        if(!isDetach()){
        	v = inflater.inflate(R.layout.shop_category_layout, container, false);
        	initView(v);
        	setCustomView(v);
        } else {
        	setDetach(false);
        	v = getCustomView();
        	ViewParent parent = v.getParent();
        	// A view can only have one parent, so the cached view is removed from its old
        	// container before being returned; adding it again otherwise throws
        	// IllegalStateException.
        	if (parent != null) ((ViewGroup)parent).removeView(v);
        }
        return v;
	}
	
	private void initView(View v){
		mCategoryLv = (ListView) v.findViewById(R.id.category_list);
		// The adapter starts with no data and receives this fragment's handler, which it can use
		// to request picture downloads.
		mAdapter = new ShopCategoryAdapter(v.getContext(), null, "shop_first_category", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mCategoryLv.setAdapter(mAdapter);
		mCategoryLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// The list is filled with twelve hard-coded entries rather than server data; each gets
		// only an id and a name, so picture fields keep the defaults ShopCategory gives them.
		ArrayList<ShopCategory> lists = new ArrayList<ShopCategory>();
		
		ShopCategory sc = new ShopCategory();
		sc.id = "1";
		sc.name = "内科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "外科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "中医科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "儿科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "妇科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "男科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "五官科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "传染科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "肿瘤科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "病理科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "皮肤病科";
		lists.add(sc);
		
		sc = new ShopCategory();
		sc.id = "1";
		sc.name = "生殖健康科";
		lists.add(sc);
		
		initViewData(lists, 5);
	}
	
	private void getShopCategory(){
		// The progress dialog is only shown when a connection exists, but the request is still
		// sent either way; initViewData closes the dialog on both outcomes.
		if(ConnectionUtil.getInstance().isConnected()){
			showProgressDialog();
		}
		
		RequestParameter rp = new RequestParameter();
		// The query asks for level 0 categories of the configured mall, tagged with the device's
		// unique key.
		rp.addParam("id", Config.getInstance().getMallId());
		rp.addParam("level", "0");
		rp.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage message = new RequestMessage(Config.getInstance().getShopCategoryUrl(), "GET", "data", rp);
		// Tagging the request with this page name groups it with the picture requests made by this
		// fragment.
		message.setBelong("shop_first_category");
		message.setPriority(Constants.PRIORITY_NORMAL);
		RequestDataListener rdl = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				boolean succ = false;
				JsonData jd = result.data;
				
				ArrayList<ShopCategory> lists = new ArrayList<ShopCategory>();
				// Any exception while reading a field, such as a missing key, discards the whole
				// partial list and reports failure with code 1.
				try {
					List<JsonElement> list = jd.getArray("ShopCategories");
					
					for(JsonElement je : list){
						ShopCategory sc = new ShopCategory();
						sc.id = je.get("ID").getValue();
						sc.name = je.get("Name").getValue();
						sc.hasChildCategory = Boolean.parseBoolean(je.get("HasChildCategory").getValue());
						sc.picUrlBase = je.get("PicUrlBase").getValue();
						sc.picture.setPicture(sc.picUrlBase, je.get("ImageUrl").getValue());
                        // An entry with ID "8" is dropped only after all its fields have been
                        // read, so a malformed entry 8 still fails the whole parse.
                        if (sc.id.equals("8")) {
                            continue;
                        }
						lists.add(sc);
					}
					
					succ = true;
				} catch (Exception e) {
					Log.e(TAG, "parse jsonData failed");
				}
				
				if(succ){
					mHandler.obtainMessage(GET_CATEGORY_SUCC, lists).sendToTarget();
				}else{
					mHandler.obtainMessage(GET_CATEGORY_FAIL, Integer.valueOf(1)).sendToTarget();
				}
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// The server error code is boxed here and read back as an Integer in the
				// GET_CATEGORY_FAIL branch.
				mHandler.obtainMessage(GET_CATEGORY_FAIL, result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(message, rdl);
	}
	
	/**
	 * The list replaces mLists and goes to the adapter even when it is null, as on failure;
	 * closing the progress dialog here covers both request outcomes.
	 */
	private void initViewData(ArrayList<ShopCategory> lists, int errCode){
		mLists = lists; 
		mAdapter.addData(mLists);
		cancelProgressDialog();
	}
	
	private void getShopCategoryImage(final Picture picture){
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image", new RequestParameter());
		// The image is written to the picture's local path, using a temporary file during the
		// transfer.
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("shop_first_category");
		RequestDataListener rdl = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				// A 404 posts nothing, so a missing image ends the attempt quietly.
				if(result.ex.getCode() != Constants.HTTP_RESPONSE_404){
					mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(message, rdl);
	}
	
	/**
	 * The dialog is created once and reused; the isAdded check keeps a second show from adding the
	 * same fragment twice.
	 */
	private void showBackDialog(String tips, String name){
		if(mBackDlg == null){
			mBackDlg = MyBackDialog.newInstance();
		}
		
		if(!mBackDlg.isAdded()){
			mBackDlg.setTips(tips);
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}
	
	/**
	 * Called from onPause so the dialog is closed whenever the page stops being in the foreground.
	 */
	private void cancelBackDialog(){
		if(mBackDlg != null && mBackDlg.isAdded()){
			mBackDlg.cancel();
		}
	}
	
	public void setTitleController(TitleFragment.TitleController controller){
		mTitleController = controller;
	}
	
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController controller){
		mFragmentController = controller;
	}
	
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller){
		mFragmentBackController = controller;
	}
}
