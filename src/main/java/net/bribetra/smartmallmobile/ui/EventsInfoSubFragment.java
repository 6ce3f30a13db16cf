/*
 * Shows the detail page of one event, with its dates, text, picture gallery and list of associated
 * events, loaded from the server by the id passed in the arguments. newInstance stores the id, the
 * title subject and the logo URL as string arguments. onCreateView sets up the title bar and
 * inflates the layout, and initView then starts the request. Network callbacks never touch views:
 * they post messages to mHandler, which calls initViewData to fill the page or show an error
 * dialog. Pictures missing on disk are downloaded one by one, and each finished download makes the
 * gallery reload. Both controllers must be injected through their setters before the view is
 * created.
 */
package net.bribetra.smartmallmobile.ui;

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

public class EventsInfoSubFragment extends FragmentBase {

	/**
	 * Log tag, also used when parsing the server reply fails.
	 */
	public static final String TAG = "EventsInfoSubFragment";
	private TextView mStartDate = null;
	private TextView mEndDate = null;
	private TextView mSubject = null;
	private TextView mDescription = null;
	private ListView mEventsSubLv;
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private OffersInfo mEventsInfo;
	private OffersAdapter mAdapter;
	private Bundle mBundler;
	private GalleryWithIndicatorView mGalleryLayout;
	private ScrollView mScrollView;
	private String mLogoUrl;
	

	/**
	 * Message codes for mHandler; the network callbacks carry results back to the handler's thread
	 * through them.
	 */
	private static final int GET_EVENTS_INFO_SUB_SUCC = 1;
	private static final int GET_EVENTS_INFO_SUB_FAIL = 2;
	private static final int GET_PICTURE = 3;

	private TitleFragment.TitleController mTitleController = null;

	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;



	/**
	 * Copies each map entry into the argument Bundle as a string. The keys read later are
	 * "subject", "id" and "logoUrl". A null map still yields an empty Bundle, so getArguments() is
	 * non-null in onCreateView.
	 */
	public static EventsInfoSubFragment newInstance(Map<String, String> parameters) {
		EventsInfoSubFragment eventsInfoSubFragment = new EventsInfoSubFragment();
		Bundle args = new Bundle();
		if (null != parameters){
			Iterator<String> iter = parameters.keySet().iterator();
			while(iter.hasNext()){
				String key  = iter.next();
				args.putString(key, parameters.get(key));
			}			
		}

		eventsInfoSubFragment.setArguments(args);
		return eventsInfoSubFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same name is used for the back navigation, the request owner tag and the adapter, so
		// they must stay equal.
		this.setSelfName("events_info_sub");
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mTitleController is dereferenced without a check, so setTitleController must be called
		// before the fragment's view is created.
		mTitleController.setTitleVisible(View.VISIBLE);
		mBundler = this.getArguments();
		mTitleController.setTitle(mBundler.getString("subject"));
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v = inflater.inflate(R.layout.offers_info, container, false);
		initView(v);
		this.setCustomView(v);
		// Share SDK setup is tied to the custom view's context; onDestroy stops it with the same
		// context, which relies on setCustomView having run.
		ShareSDK.initSDK(this.getCustomView().getContext());
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		StatisticsAgent.onPause(StatisticsEnum.Page.Sub_Event_Detail.getValue());
		// Dialogs are closed when the page pauses so none is left open over another page.
		this.cancelTipsDialog();
		this.cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatisticsAgent.onResume(StatisticsEnum.Page.Sub_Event_Detail.getValue());
		// Listeners are installed on every resume, so they replace whatever another page set on
		// the shared title bar.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EventsInfoSubFragment.this.mFragmentBackController.replaceBack("events_info_sub");
			}

		});


		mTitleController.setRightButton(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Sharing needs the loaded event text, so the click does nothing until a
				// successful reply has set mEventsInfo.
				if (mEventsInfo != null) {
					StatisticsAgent.onEvent(StatisticsEnum.Page.Sub_Event_Detail.getValue(),
							StatisticsEnum.Event.Sub_Event_Share_Button_Clicked.getValue());
					showShare(false, null);
				}
			}
		});

	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		 ShareSDK.stopSDK(this.getCustomView().getContext());
	}

	private void initView(View v) {
		mLogoUrl = mBundler.getString("logoUrl");
		mSubject = (TextView)v.findViewById(R.id.show_subject);
		mDescription = (TextView)v.findViewById(R.id.show_description);
		mStartDate = (TextView)v.findViewById(R.id.show_startdate);
		mEndDate = (TextView)v.findViewById(R.id.show_enddate);
		mScrollView = (ScrollView)v.findViewById(R.id.scrollview);
		mEventsSubLv = (ListView)v.findViewById(R.id.subenents_listview);
		mGalleryLayout = (GalleryWithIndicatorView)v.findViewById(R.id.offers_gallery);
		// The adapter starts with no data; initViewData supplies the associated events once the
		// request succeeds.
		mAdapter = new OffersAdapter(v.getContext(), null, "events_info_sub",mHandler);
		mEventsSubLv.setAdapter(mAdapter);		
		// The request starts only after every view field is bound, because its handler messages
		// write into those views.
		getEventsInfo();
	}

	/**
	 * A Handler built with no Looper binds to the thread that creates the fragment, so
	 * handleMessage and the view updates it makes run there, not on the network threads.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_EVENTS_INFO_SUB_SUCC:
				initViewData((OffersInfo) msg.obj,0);
				break;
			case GET_EVENTS_INFO_SUB_FAIL:
				initViewData(null, (Integer) msg.obj);
				break;
			// A successful download posts a null obj and triggers a reload. A failed one posts the
			// Picture and is ignored here, so the gallery changes only after real downloads.
			case GET_PICTURE:				
				if (null == msg.obj){					
					mGalleryLayout.refreshResource();
				}				
				break;
			default:
				break;
			}
		}

	};

	private void getEventsInfo() {
		// The progress dialog opens only when a connection exists; initViewData always calls
		// cancelProgressDialog at the end either way.
		if (ConnectionUtil.getInstance().isConnected())
			this.showProgressDialog();
		RequestParameter queryParams = new RequestParameter();
		queryParams.addParam("id", mBundler.getString("id"));
		// The device's unique key is sent as uid alongside the event id.
		queryParams.addParam("uid", Config.getInstance().getUniqueConfig().getKey());

		RequestMessage eventsInfoMessage = new RequestMessage(Config
				.getInstance().getOffersInfoUrl(), "GET", "data", queryParams);

		// Tags the request with this page's name, the same one passed to setSelfName.
		eventsInfoMessage.setBelong("events_info_sub");
		eventsInfoMessage.setPriority(Constants.PRIORITY_NORMAL);	

		RequestDataListener eventInfoListener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				// succ turns true only after every field and both arrays parse, so a half-filled
				// OffersInfo is never shown.
				boolean succ = false;
				JsonData jsonData = result.data;				
				OffersInfo eventsInfo = new OffersInfo();
				try {
					eventsInfo.id = jsonData.get("ID").getValue();
					eventsInfo.eventType = jsonData.get("EventType").getValue();
					eventsInfo.startDate = jsonData.get("StartDate").getValue();
					eventsInfo.endDate = jsonData.get("EndDate").getValue();
					eventsInfo.subject = jsonData.get("Subject").getValue();
					eventsInfo.description = jsonData.get("Description").getValue();
					eventsInfo.picUrlBase = jsonData.get("PicUrlBase").getValue();

					List<JsonElement> elements;
					Iterator<JsonElement> iter;
					JsonElement currentObject;
					elements = jsonData.getArray("Pictures");
					iter = elements.iterator();

					while(iter.hasNext()){
						currentObject = iter.next();						
						Picture picture = new Picture(Picture.PictureType.NORMAL);
						picture.setPicture(eventsInfo.picUrlBase, currentObject.get("PictureUrl").getValue());
						eventsInfo.pictures.add(picture);						
					}

					elements = jsonData.getArray("AssoicateEvents");
					iter = elements.iterator();
					while(iter.hasNext()){
						currentObject = iter.next();						
						Offers assoicateEvent = new Offers();
						assoicateEvent.id = currentObject.get("ID").getValue();
						assoicateEvent.eventType = currentObject.get("EventType").getValue();
						assoicateEvent.startDate = currentObject.get("StartDate").getValue();
						assoicateEvent.endDate = currentObject.get("EndDate").getValue();
						assoicateEvent.subject = currentObject.get("Subject").getValue();
						assoicateEvent.hosterId = currentObject.get("HosterId").getValue();
						assoicateEvent.picUrlBase = currentObject.get("PicUrlBase").getValue();
						assoicateEvent.picture.setPicture(assoicateEvent.picUrlBase, currentObject.get("LogoUrl").getValue());
						eventsInfo.assoicateOffers.add(assoicateEvent);						
					}
					succ = true;
				} catch (Exception e) {
					Log.e(TAG, "Parse EventsInfo failed");
				}
				
				if (succ) {
					mHandler.obtainMessage(GET_EVENTS_INFO_SUB_SUCC, eventsInfo).sendToTarget();					
				}else {
					// Parse failures report code 1, a positive value, so initViewData shows an
					// error dialog for them.
					mHandler.obtainMessage(GET_EVENTS_INFO_SUB_FAIL, 1).sendToTarget();
				} 
			}

			@Override
			public void onFail(RequestFailResult result) {
				// The network error code goes straight to initViewData, where Constants.NO_CACHE
				// picks the back dialog and any other positive code picks the tips dialog.
				mHandler.obtainMessage(GET_EVENTS_INFO_SUB_FAIL,
						result.ex.getCode()).sendToTarget();
			}
		};

		Net.getInstance().get(eventsInfoMessage, eventInfoListener);
	}

	/**
	 * Fills the page from a parsed event, or shows an error dialog when eventsInfo is null and
	 * errCode is positive.
	 */
	private void initViewData(OffersInfo eventsInfo, int errCode) {
		if (eventsInfo != null) {
			
			mEventsInfo = eventsInfo;
			mSubject.setText(mEventsInfo.subject);
			mDescription.setText(mEventsInfo.description);
			mStartDate.setText(mEventsInfo.startDate);
			mEndDate.setText(mEventsInfo.endDate);
			List<Picture> pictures = mEventsInfo.pictures;
			
			//set offers pictures.		
			final int pictureSize = pictures.size();
			// With no pictures the gallery is left untouched.
			if (pictureSize > 0){
				//download pictures that are not cached locally yet.
				if (ConnectionUtil.getInstance().isConnected()){
					for (int i = 0;i<pictures.size();++i){
						Picture picture = pictures.get(i);
						String localPath = picture.pictureLocal;
						// A picture is fetched only if it has a local path and no file exists
						// there yet; blank paths are never downloaded.
						if (!StringUtils.isBlank(localPath) &&
								!FileUtil.isFileExists(localPath)){
							getEventsImage(picture);
						}
					}
				}

				//set it to gallery.
				String[] images = new String[pictureSize];
				// The gallery gets local paths in the same order as pictures, including files
				// still downloading; GET_PICTURE later makes it reload them.
				for (int i = 0;i<pictureSize;++i){
					images[i] = pictures.get(i).pictureLocal;
				}
				
				mGalleryLayout.setResource(images);

			}



			//set assoicateEvents
			List<Offers> assoicateOffers = mEventsInfo.assoicateOffers;
			int assoicateSize = assoicateOffers.size();

			if (assoicateSize > 0){
				// Replaces the adapter's data with the associated events before the rows are
				// measured.
				mAdapter.setData((ArrayList<Offers>) assoicateOffers);
				//size the list to its full content height inside the scroll view.
				int totalHeight = 0;
				// Measures each row with unspecified specs and adds the heights, e.g. three rows
				// of 120 px give 360 px. The ListView sits inside a ScrollView, so it is given its
				// full content height and every row shows without its own scrolling.
				for (int i = 0; i < assoicateSize; i++){					
					View listItem = mAdapter.getView(i, null, mEventsSubLv);
					listItem.measure(0, 0);
					totalHeight +=listItem.getMeasuredHeight();
				}

				// The cast assumes the ListView's parent in the layout is a LinearLayout.
				LinearLayout.LayoutParams ll =(LinearLayout.LayoutParams)mEventsSubLv.getLayoutParams();		
				ll.height = totalHeight;
				mEventsSubLv.setLayoutParams(ll);
			}

			//reset the scroll bar to top.
			mScrollView.smoothScrollTo(0, 0);
			// Over-scroll glow and bounce are turned off for the page's scroll view.
			mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			
		} else {

			// Only positive codes show a dialog, and only while the page has its activity (a removed
			// page has none). errCode is 0 only when eventsInfo is non-null, so it never reaches
			// this branch.
			if (errCode > 0 && getActivity() != null) {
				//Fail tips
				this.cancelProgressDialog();
				if (errCode == Constants.NO_CACHE) {
					String alertMsg = getResources().getString(R.string.no_network_tips);
					showBackDialog(alertMsg, "events_info_sub");
				} else {
					String alertMsg = getResources().getString(R.string.access_data_exception);
					showTipsDialog(alertMsg);
				}
			}	
		}

		this.cancelProgressDialog();
	}

	/**
	 * Downloads one picture to its local path. The request is given that path through
	 * setLocalFileWithTmp.
	 */
	private void getEventsImage(Picture picture) {		
		RequestParameter queryParams = new RequestParameter();
		RequestMessage eventsInfoMessage = new RequestMessage(picture.pictureUrl,"GET", "image", queryParams);
		eventsInfoMessage.setLocalFileWithTmp(picture.pictureLocal);
		eventsInfoMessage.setBelong("events_info_sub");

		RequestDataListener eventInfoListener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				// A 404 posts nothing, while other failures post the Picture, which mHandler
				// ignores.
				if (result.ex.getCode()!= Constants.HTTP_RESPONSE_404){
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}
		};

		Net.getInstance().get(eventsInfoMessage, eventInfoListener);
	}

	/**
	 * One dialog instance is reused, and the isAdded check keeps a second show from being called
	 * while it is already on screen.
	 */
	private void showTipsDialog(String msg) {
		if (this.mTipsDlg == null) {
			this.mTipsDlg = MyTipsDialog.newInstance();
		}

		if (!this.mTipsDlg.isAdded()) {
			this.mTipsDlg.setTips(msg);
			this.mTipsDlg.show(this.getFragmentManager(), "MyTipsialog");
		}
	}

	protected void cancelTipsDialog() {
		if (null != this.mTipsDlg) {
			if (this.mTipsDlg.isAdded()) {
				// dismissAllowingStateLoss closes the dialog even after the fragment's state has
				// been saved, where a plain dismiss would throw.
				this.mTipsDlg.dismissAllowingStateLoss();
			}
		}
	}

	private void showShare(boolean silent, String platform) {
		// Sharing requires the logo URL from the arguments as the share image; without it the user
		// only sees a toast.
		if (StringUtils.isBlank(mLogoUrl)) {
			this.showToast(this.getCustomView().getContext().getString(R.string.get_event_logo_failed));
		} else {
			OnekeyShare oks = new OnekeyShare();
			oks.setNotification(R.drawable.appicon, this.getCustomView().getContext().getString(R.string.app_name));
			oks.setTitle(this.getCustomView().getContext().getString(R.string.share));
			oks.setTitleUrl("http://www.vendor.example");
			oks.setImageUrl(mLogoUrl);
			oks.setUrl("http://www.vendor.example");
			oks.setComment(this.getCustomView().getContext().getString(R.string.share));
			oks.setSite(this.getCustomView().getContext().getString(R.string.app_name));
			oks.setSiteUrl("http://www.vendor.example");
			oks.setVenueName("Southeast in China");
			oks.setVenueDescription("This is a beautiful place!");
			oks.setSilent(silent);
			// Builds the share text from the loaded event's subject, description and dates;
			// callers reach this only with mEventsInfo set.
			String sharestr = "主题："+ mEventsInfo.subject + "\n内容：" + mEventsInfo.description+
					"\n开始时间："+ mEventsInfo.startDate + "\n结束时间" + mEventsInfo.endDate ;
			oks.setText(sharestr);
			if (platform != null) {
				oks.setPlatform("TencentWeibo");
				oks.setPlatform("SinaWeibo");
				oks.setPlatform("Wechat");
				oks.setPlatform("WechatMoments");
			}
			oks.show(this.getCustomView().getContext());
		}
	}

	/**
	 * The back dialog gets the controller and page name so that, when acted on, it can navigate
	 * back from this page.
	 */
	private void showBackDialog(String msg, String name){
		if (this.mBackDlg == null) {
			this.mBackDlg = MyBackDialog.newInstance();
		}

		if (!this.mBackDlg.isAdded()) {
			this.mBackDlg.setTips(msg);
			this.mBackDlg.setFragmentBackController(mFragmentBackController, name);
			this.mBackDlg.show(this.getFragmentManager(), "MyBackDialog");
		}
	}

	private void cancelBackDialog(){
		if (null != this.mBackDlg){
			if (mBackDlg.isAdded()){
				this.mBackDlg.cancel();
			}
		}
	}


	/**
	 * Must be called before the view is created and resumed, since onCreateView and onResume use
	 * the controller without a null check.
	 */
	public void setTitleController(TitleFragment.TitleController controller){
		this.mTitleController = controller;
	}

	/**
	 * Needed before the back button or back dialog is used; both pass this controller the page
	 * name.
	 */
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller) {
		this.mFragmentBackController = controller;
	} 

}
