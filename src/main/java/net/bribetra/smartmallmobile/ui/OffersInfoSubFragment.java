/*
 * Shows the detail page of one promotion, with its subject, description, dates, a picture gallery,
 * a list of associated offers and a share button. The arguments supply the id, title and logo URL.
 * onCreateView runs initView, which calls getOffersInfo; its network callback parses the JSON off
 * the UI path and posts the result to mHandler, which calls initViewData to fill the views.
 * Missing gallery images are fetched by getOffersImage, and each success posts GET_PICTURE so the
 * gallery redraws. setTitleController and setFragmentBackController must be called before the
 * fragment is shown, because onCreateView and onResume use both controllers without null checks.
 */
package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.Offers;
import net.bribetra.smartmallmobile.entity.OffersInfo;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.adapter.OffersAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.ui.view.GalleryWithIndicatorView;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

public class OffersInfoSubFragment extends FragmentBase {

	public static final String TAG = "OffersInfoSubFragment";
	/**
	 * The three message codes below are the what values that mHandler dispatches on.
	 */
	public final static int GET_OFFERS_INFO_SUB_SUCC = 1;
	public final static int GET_OFFERS_INFO_SUB_FAIL = 2;

	public final static int GET_PICTURE = 3;

	private TextView mStartDate = null;
	private TextView mEndDate = null;
	private TextView mSubject = null;
	private TextView mDescription = null;
	
	private GalleryWithIndicatorView mGalleryLayout;
	private ListView mOffersSubLv;
	private ScrollView mScrollView;
	
	/**
	 * Image used when sharing; if it is blank, showShare refuses to open the share sheet.
	 */
	private String mLogoUrl;
	
	/**
	 * Stays null until a successful load reaches initViewData, so the share button does nothing
	 * before then.
	 */
	private OffersInfo mOffersInfo;
	private OffersAdapter mAdapter;
	
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;
	
    private TitleFragment.TitleController mTitleController = null;
    private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

    private Bundle mBundle;
    
    /**
     * Copies every map entry into the arguments Bundle as a string; a null map gives an empty
     * Bundle. The keys read later are "subject", "logoUrl" and "id".
     */
    public static OffersInfoSubFragment newInstance(Map<String, String> params) {
        OffersInfoSubFragment fragment = new OffersInfoSubFragment();
        Bundle bundle = new Bundle();
        if (params != null) {
        	Iterator<String> it = params.keySet().iterator();
        	while(it.hasNext()) {
        		String key = it.next();
        		bundle.putString(key, params.get(key));
        	}
        }
        fragment.setArguments(bundle);
        return fragment;
    }
	
    public OffersInfoSubFragment() {

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfName("offers_info_sub");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        StatisticsAgent.onPause(StatisticsEnum.Page.Sub_Sales_Promotion_Detail.getValue());
        cancelTipsDialog();
        cancelBackDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticsAgent.onResume(StatisticsEnum.Page.Sub_Sales_Promotion_Detail.getValue());

        // Both buttons are rebound on every resume; the back target name matches the name passed
        // to setSelfName.
        mTitleController.setLeftButton(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	mFragmentBackController.replaceBack("offers_info_sub");
            }
        });
        
        mTitleController.setRightButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sharing before the details have loaded would read fields of a null offer in
				// showShare, so clicks are ignored until then.
				if (mOffersInfo != null) {
    				StatisticsAgent.onEvent(StatisticsEnum.Page.Sub_Sales_Promotion_Detail.getValue(), StatisticsEnum.Event.Sub_Sales_Promotion_Share_Button_Clicked.getValue());
					showShare(false, null);
				};
			}
		});
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	mTitleController.setTitleVisible(View.VISIBLE);
    	
    	// The arguments are cached on first creation, and a later recreation of the view keeps
    	// using that same Bundle.
    	if (mBundle == null) {
    		mBundle = getArguments();
    	}
    	mTitleController.setTitle(mBundle.getString("subject"));
    	mTitleController.setLeftButton(true);
    	mTitleController.setRightButton(false);

    	View v;
        // A detached fragment reuses its earlier view instead of inflating again and reloading, so
        // no second request is made.
        if (!isDetach()) {
        	v = inflater.inflate(R.layout.offers_info, container, false);
            initView(v);
            setCustomView(v);
        }
        else {
        	setDetach(false);
        	v = getCustomView();
        	// A View can have only one parent, so it is removed from the old container before
        	// being returned for the new one.
        	if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
        }
        
		// Runs on every view creation, and onDestroy stops the SDK with the same view's context.
		ShareSDK.initSDK(getCustomView().getContext());
        return v;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(getCustomView().getContext());
    }

	private void initView(View v) {
		
		mLogoUrl = mBundle.getString("logoUrl");
		
		mSubject = (TextView) v.findViewById(R.id.show_subject);
		mDescription = (TextView) v.findViewById(R.id.show_description);
		mStartDate = (TextView) v.findViewById(R.id.show_startdate);
		mEndDate = (TextView) v.findViewById(R.id.show_enddate);
		mScrollView = (ScrollView) v.findViewById(R.id.scrollview);
		mOffersSubLv = (ListView) v.findViewById(R.id.subenents_listview);
		mGalleryLayout = (GalleryWithIndicatorView) v.findViewById(R.id.offers_gallery);
		
		mAdapter = new OffersAdapter(v.getContext(), null, "offers_info_sub", mHandler);
		mOffersSubLv.setAdapter(mAdapter);
		
		getOffersInfo();
	}
	
	/**
	 * The progress dialog is shown only when connected, but the request is sent either way; both
	 * outcomes reach initViewData through mHandler, which cancels the dialog.
	 */
	private void getOffersInfo() {

		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}
		RequestParameter params = new RequestParameter();
		params.addParam("id", mBundle.getString("id"));
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		
		RequestMessage message = new RequestMessage(Config.getInstance().getOffersInfoUrl(), "GET", "data", params);
		message.setBelong("offers_info_sub");
		message.setPriority(Constants.PRIORITY_NORMAL);
		RequestDataListener listener = new RequestDataListener() {
			
			// Any exception while reading a field, picture or associated event drops the partly
			// filled OffersInfo and reports failure with code 1 in place of a network error code.
			public void onSuccess(RequestSuccessResult result) {

				boolean succ = false;
				JsonData jsonData = result.data;
				
				OffersInfo offersInfo = new OffersInfo();
				
				try {
				
					offersInfo.id = jsonData.get("ID").getValue();
					offersInfo.eventType = jsonData.get("EventType").getValue();
					offersInfo.startDate = jsonData.get("StartDate").getValue();
					offersInfo.endDate = jsonData.get("EndDate").getValue();
					offersInfo.subject = jsonData.get("Subject").getValue();
					offersInfo.description = jsonData.get("Description").getValue();
					offersInfo.picUrlBase = jsonData.get("PicUrlBase").getValue();
					
					List<JsonElement> elements = jsonData.getArray("Pictures");
					Iterator<JsonElement> it = elements.iterator();
					 
					while (it.hasNext()) {
						JsonElement element = it.next();
						Picture picture = new Picture(Picture.PictureType.NORMAL);
						// Every picture gets the offer's PicUrlBase paired with its own
						// PictureUrl, and keeps the JSON order, which is the gallery order.
						picture.setPicture(offersInfo.picUrlBase, element.get("PictureUrl").getValue());
						offersInfo.pictures.add(picture);
					}
					
					// The key is read exactly as spelled here, so it must match the server's field
					// name character for character.
					List<JsonElement> elementsub = jsonData.getArray("AssoicateEvents");
					it = elementsub.iterator();
					 
					while (it.hasNext()) {
						JsonElement element = it.next();
						Offers events = new Offers();
						events.id = element.get("ID").getValue();
						events.eventType = element.get("EventType").getValue();
						events.startDate = element.get("StartDate").getValue();
						events.endDate = element.get("EndDate").getValue();
						events.subject = element.get("Subject").getValue();
						events.hosterId = element.get("HosterId").getValue();
						events.picUrlBase = element.get("PicUrlBase").getValue();
						events.picture.setPicture(events.picUrlBase, element.get("LogoUrl").getValue());
						offersInfo.assoicateOffers.add(events);
					}
				   
					succ = true;
				}
				catch (Exception ex) {
					
					Log.e(TAG, "Parse OffersInfo failed");
				}

				if (succ) {
					
					mHandler.obtainMessage(GET_OFFERS_INFO_SUB_SUCC, offersInfo).sendToTarget();
				}
				else {
					
					mHandler.obtainMessage(GET_OFFERS_INFO_SUB_FAIL, 1).sendToTarget();
				}
			}
			
			public void onFail(RequestFailResult result) {
				// The failure code is boxed to Integer here, and mHandler unboxes it with a cast.
				mHandler.obtainMessage(GET_OFFERS_INFO_SUB_FAIL, result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(message, listener);
	}
	
	/**
	 * Called with either a loaded offer and 0, or null and a positive error code; a null offer
	 * with code 0 or less only closes the progress dialog.
	 */
	private void initViewData(OffersInfo offersInfo, int errCode) {
		
		if (offersInfo != null) {
			mOffersInfo = offersInfo;
			mSubject.setText(mOffersInfo.subject);
			mDescription.setText(mOffersInfo.description);
			mStartDate.setText(mOffersInfo.startDate);
			mEndDate.setText(mOffersInfo.endDate);
			
			List<Picture> pictures = mOffersInfo.pictures;
			int pictureSize = pictures.size();
			if (pictureSize > 0) {
				
				int i;
				// Downloads are started only when online, and only for pictures whose local path
				// is set and whose file is missing. The gallery is still built at once from the
				// local paths, and each finished download refreshes it later.
				if (ConnectionUtil.getInstance().isConnected()) {
					for (i = 0; i < pictures.size(); i ++) {
						Picture picture = pictures.get(i);
						
						String localPath = picture.pictureLocal;
						if (!StringUtils.isBlank(localPath) && !FileUtil.isFileExists(localPath)) {
							getOffersImage(picture);
						}
					}
				}
				String[] images = new String[pictureSize];
				for (i = 0; i < pictureSize; i ++) {
					images[i] = pictures.get(i).pictureLocal;
				}
				mGalleryLayout.setResource(images);
			}
			
			
			List<Offers> assoicateOffers = mOffersInfo.assoicateOffers;
			int assoicateSize = assoicateOffers.size();
			// The list sits inside the ScrollView, so its height is set to the sum of its rows,
			// which shows every row without the list scrolling on its own. For example, three rows
			// measured at 120 px each give a height of 360.
			if (assoicateSize > 0) {
				mAdapter.setData((ArrayList<Offers>)assoicateOffers);
				
				int totalHeight = 0;

				for (int i = 0; i < assoicateSize; i++) {
					View listItem = mAdapter.getView(i, null, mOffersSubLv);
					// measure(0, 0) passes an UNSPECIFIED spec in both directions, so each row
					// reports its natural height.
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}

			    // The cast assumes the ListView's parent in the layout is a LinearLayout.
			    LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mOffersSubLv.getLayoutParams();

			    ll.height = totalHeight;   

			    mOffersSubLv.setLayoutParams(ll);
			}
			
			// Returns to the top after the content changes height, and stops the over-scroll glow.
			mScrollView.smoothScrollTo(0, 0);
			mScrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		}
		// A page already removed has no activity to show a dialog in.
		else if (errCode > 0 && getActivity() != null) {
			
			cancelProgressDialog();
			
			if (errCode == Constants.NO_CACHE) {
			
				String alertMsg = getResources().getString(R.string.no_network_tips);
				showBackDialog(alertMsg, "offers_info_sub");
			}
			else {
				
				String alertMsg = getResources().getString(R.string.access_data_exception);
				showTipsDialog(alertMsg);
			}
			
		}

		// Runs for every outcome, including the success path, which has no other place that closes
		// the progress dialog.
		cancelProgressDialog();
	}
	
	/**
	 * The platform argument only decides whether the four setPlatform calls run; onResume passes
	 * false and null, so the full share sheet opens.
	 */
	private void showShare(boolean silent, String platform) {
		if (StringUtils.isBlank(mLogoUrl)) {
			showToast(getCustomView().getContext().getString(R.string.get_offers_logo_failed));
			return;
		}
		
        OnekeyShare oks = new OnekeyShare();
        
        // 分享时Notification的图标和文字
        oks.setNotification(R.drawable.appicon, getCustomView().getContext().getString(R.string.app_name));
        // title标题，在印象笔记、邮箱、信息、微信、人人网、QQ空间和wans等分享时会使用到
		oks.setTitle(getCustomView().getContext().getString(R.string.share));
        // titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl("http://www.sample-shop.example");
        // imageUrl：网络图片的url地址
        oks.setImageUrl(mLogoUrl);
		oks.setUrl("http://www.sample-shop.example");
        // comment是对分享内容的评论信息，仅在人人网和QQ空间使用
		oks.setComment(getCustomView().getContext().getString(R.string.share));
        // site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(getCustomView().getContext().getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl("http://www.sample-shop.example");

        // venueName是分享社区名称，仅在FourSquare中使用
		oks.setVenueName("Southeast in China");
        // venueDescription是地址的简单说明，仅在FourSquare中使用
		oks.setVenueDescription("This is a beautiful place!");

		oks.setSilent(silent);
		
		// The shared text is the subject, description, start date and end date, one per line with
		// a label before each.
		String sharestr = "主题：" + mOffersInfo.subject + "\n" + "描述：" + mOffersInfo.description + "\n"
						+ "开始时间：" + mOffersInfo.startDate + "\n" + "结束时间:" + mOffersInfo.endDate;
		oks.setText(sharestr);
		
		if (platform != null) {
			oks.setPlatform("TencentWeibo");
			oks.setPlatform("SinaWeibo");
			oks.setPlatform("Wechat");
			oks.setPlatform("WechatMoments");
		}


		// 启动分享GUI
        oks.show(getCustomView().getContext());
	}

	private void getOffersImage(final Picture picture) {

		// The image is requested without parameters and written to the picture's local path.
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image", new RequestParameter());
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("offers_info_sub");
		RequestDataListener listener = new RequestDataListener() {
			
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}
			
			// A 404 posts nothing, while other failures post the picture itself; only the success
			// message, which has no object, makes the handler refresh the gallery.
			public void onFail(RequestFailResult result) {
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(message, listener);
	}
	
	/**
	 * One dialog instance is reused, and the isAdded check keeps it from being shown twice while
	 * it is already up.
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
			// dismissAllowingStateLoss does not throw if the fragment's state has already been
			// saved when onPause runs.
			mTipsDlg.dismissAllowingStateLoss();
		}
	}
	
	private void showBackDialog(String msg, String name) {
        if (mBackDlg == null) {
        	mBackDlg = MyBackDialog.newInstance();
        }
        if (!mBackDlg.isAdded()) {
            mBackDlg.setTips(msg);
            // The back dialog gets the same back controller and page name, so confirming it can
            // leave this page.
            mBackDlg.setFragmentBackController(mFragmentBackController, name);
            mBackDlg.show(getFragmentManager(), "MyBackDialog");
        }
	}
	
	private void cancelBackDialog() {
        if (mBackDlg != null && mBackDlg.isAdded()) {
            mBackDlg.cancel();
        }
	}
    
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_OFFERS_INFO_SUB_SUCC:
            	initViewData((OffersInfo)msg.obj, 0);
            	break;
            case GET_OFFERS_INFO_SUB_FAIL:
            	initViewData(null, (Integer)msg.obj);
            	break;
            case GET_PICTURE:
            	if (msg.obj == null) {
            		mGalleryLayout.refreshResource();
            	}
            	break;
            }
        }
    };
    
    public void setTitleController(TitleFragment.TitleController c) {
    	mTitleController = c;
    }
    
    public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
    	mFragmentBackController = c;
    }
}
