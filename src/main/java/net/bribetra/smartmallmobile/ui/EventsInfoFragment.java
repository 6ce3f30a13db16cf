/*
 * Shows the details of one event. On first view creation it requests the event by id and parses
 * the JSON reply in the network callback. The result goes to a Handler, which fills the text
 * fields, the picture gallery and a list of associated events. Pictures missing on disk are
 * downloaded one request each, and each finished download refreshes the gallery. In onResume the
 * title buttons are wired to go back or to open a share menu built from the loaded event. The host
 * must call setTitleController before onCreateView, because onCreateView and onResume use that
 * controller with no null check.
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

public class EventsInfoFragment extends FragmentBase{
    public static final String TAG = "EventsInfoFragment";
    /**
     * Handler message codes. mHandler is also handed to OffersAdapter and additionally accepts
     * R.id.getoff_picture messages that carry a Picture.
     */
    private static final int GET_EVENT_INFO_SUCC = 1; // Get EventsInfo success.
    private static final int GET_EVENT_INFO_FAIL = 2; // Get EventsInfo fail.
    private static final int GET_PICTURE         = 3; // Get Picture.

    /**
     * Read once from the fragment arguments. The keys used are "subject" for the title, "id" for
     * the request and "logoUrl" for sharing.
     */
    private Bundle mBundle = null; // Save the parameter to launch this fragment.
    /**
     * Image used by the share menu. When it is blank, sharing shows a toast instead of the menu.
     */
    private String mLogoUrl = null;

    private TextView mStartDate = null;
    private TextView mEndDate   = null;
    private TextView mSubject     = null;
    private TextView mDescription = null;
    private ScrollView mScrollView = null;
    private ListView    mEventsLv = null;
    /**
     * Stays null until a request succeeds. While it is null the share button does nothing.
     */
    private OffersInfo mEventsInfo = null;
    private OffersAdapter mAdapter = null;
    private GalleryWithIndicatorView mGalleryLayout = null;

    private TitleFragment.TitleController mTitleController = null;
    private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

    private MyBackDialog mBackDlg = null; // BackDialog to show connect error or service error.
    private MyTipsDialog mTipsDlg = null; // TipsDialog to show tips message.

    /**
     * A no-argument Handler binds to the Looper of the thread that creates the fragment. The
     * network listeners post here, so views are only touched on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_EVENT_INFO_SUCC:
                // An error code of 0 marks the success path.
                initViewData((OffersInfo)msg.obj, 0);
                break;
            case GET_EVENT_INFO_FAIL:
                // msg.obj is an Integer: 1 for a parse failure, or the failed request's own error
                // code.
                initViewData(null, (Integer)msg.obj);
                break;
            case GET_PICTURE:
                // Only a successful download posts GET_PICTURE without an object. A failed
                // download posts the Picture, and this case does nothing with it.
                if (null == msg.obj) {
                    mGalleryLayout.refreshResource();
                }
                break;
            case R.id.getoff_picture:
                getEventsImage((Picture)msg.obj);
                break;
            default:
                break;
            }
        };
    };

    /**
     * Create the instance of EventsInfoFragment.
     * @param Map<String, String>
     * @return the instance of EventsInfoFragment
     */
    public static EventsInfoFragment newInstance(Map<String, String> param) {
        // Copies each map entry into a String argument. A null map gives an empty bundle, so
        // getString later returns null for "subject" and "id".
        EventsInfoFragment events_info = new EventsInfoFragment();

        Bundle bundle = new Bundle();
        if (param != null) {
            Iterator<String> iter = param.keySet() .iterator();
            while (iter.hasNext()) {
               String key   = iter.next();
               bundle.putString(key, param.get(key));
            }
        }
        events_info.setArguments(bundle);
        return events_info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setSelfName("events_info");
    }

    @Override
    public void onPause(){
        super.onPause();
        // Dialogs are dismissed on pause so none stays attached while the fragment is not in
        // front.
        StatisticsAgent.onPause(StatisticsEnum.Page.Event_Detail.getValue());
        cancelTipsDialog();
        cancelBackDialog();
    }

    @Override
    public void onResume(){
        super.onResume();
        StatisticsAgent.onResume(StatisticsEnum.Page.Event_Detail.getValue());
        // Click handlers are attached again on every resume. The left button returns from
        // "events_info" through the back controller.
        mTitleController.setLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentBackController.replaceBack("events_info");
            }
        });
        mTitleController.setRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs the loaded event, because the share text reads its fields.
                if (mEventsInfo != null) {
                    StatisticsAgent.onEvent(StatisticsEnum.Page.Event_Detail.getValue(),
                                            StatisticsEnum.Event.Event_Share_Button_Clicked.getValue());
                    // The platform is null, so showShare skips its setPlatform block.
                    showShare(false, null);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitleController.setTitleVisible(View.VISIBLE);
        // Kept from the first call, so later view recreations reuse the same arguments.
        if (null == mBundle) {
            mBundle = getArguments();
        }
        mTitleController.setTitle(mBundle.getString("subject"));
        mTitleController.setLeftButton(true);
        mTitleController.setRightButton(false);

        View v;
        // On the first creation the layout is inflated and the request starts. After a detach the
        // stored view is reused without a new request. It is first removed from its old parent,
        // because a View with a parent cannot be added to another one.
        if (!isDetach()) {
            v = inflater.inflate(R.layout.offers_info, container, false);
            initView(v);
            setCustomView(v);
        } else {
            setDetach(false);
            v = getCustomView();
            if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
        }

        // Init the SDK.
        ShareSDK.initSDK(getCustomView().getContext());
        return v;
    }

    @Override
    public void onDestroy() {
        // Stopping the share SDK reads getCustomView(), so a view must have been created before
        // destruction.
        super.onDestroy();
        // Stop the SDK.
        ShareSDK.stopSDK(getCustomView().getContext());
    }

    private void initView(View v) {
        // The share image comes from the launch arguments, not from the server reply.
        mLogoUrl = mBundle.getString("logoUrl");
        mSubject       = (TextView)v.findViewById(R.id.show_subject);
        mDescription = (TextView)v.findViewById(R.id.show_description);
        mStartDate = (TextView)v.findViewById(R.id.show_startdate);
        mEndDate = (TextView)v.findViewById(R.id.show_enddate);
        mScrollView  = (ScrollView)v.findViewById(R.id.scrollview);
        mEventsLv     = (ListView)v.findViewById(R.id.subenents_listview);
        mGalleryLayout = (GalleryWithIndicatorView)v.findViewById(R.id.offers_gallery);

        // The adapter starts without data; initViewData fills it. It gets mHandler so it can post
        // picture requests back to this fragment.
        mAdapter = new OffersAdapter(v.getContext(), null, "events_info", mHandler);
        mAdapter.setFragmentReplaceController(mFragmentController);
        mEventsLv.setAdapter(mAdapter);

        // The event request starts as soon as the views are found, so its reply can be applied to
        // them.
        getEventsInfo();
    }

    /**
     * Get EventsInfo from the server.
     */
    private void getEventsInfo() {
        // The progress dialog is shown only when connected. initViewData cancels it on every path.
        if (ConnectionUtil.getInstance().isConnected()) {
            showProgressDialog();
        }

        RequestParameter params = new RequestParameter();
        // The server gets the event id from the arguments and the device's unique config key as
        // "uid".
        params.addParam("id", mBundle.getString("id"));
        params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        // A "data" request: the listener receives the reply as JsonData in result.data.
        RequestMessage message = new RequestMessage(Config.getInstance().getOffersInfoUrl(), "GET", "data", params);
        message.setBelong("events_info");
        message.setPriority(Constants.PRIORITY_NORMAL);

        RequestDataListener listener = new RequestDataListener() {
            @Override
            public void onSuccess(RequestSuccessResult result) {
                // succ becomes true only after every field and both arrays are read. Any exception
                // along the way leaves it false and sends error code 1.
                boolean succ = false;
                JsonData jsonData = result.data;
                OffersInfo eventsInfo = new OffersInfo();
                try {
                    eventsInfo.id = mBundle.getString("id");
                    // The id is taken from the arguments; every other field comes from the reply.
                    eventsInfo.eventType = jsonData.get("EventType").getValue();
                    eventsInfo.startDate = jsonData.get("StartDate").getValue();
                    eventsInfo.endDate = jsonData.get("EndDate").getValue();
                    eventsInfo.subject = jsonData.get("Subject").getValue();
                    eventsInfo.description = jsonData.get("Description").getValue();
                    eventsInfo.picUrlBase = jsonData.get("PicUrlBase").getValue();
    
                    Picture picture;
                    List<JsonElement> elements = jsonData.getArray("Pictures");
    
                    // Each picture URL is combined with PicUrlBase through setPicture.
                    for(JsonElement element: elements) {
                        picture = new Picture(Picture.PictureType.NORMAL);
                        picture.setPicture(eventsInfo.picUrlBase, element.get("PictureUrl").getValue());
                        eventsInfo.pictures.add(picture);
                    }
    
                    Offers events;
                    // The key must match the server's spelling "AssoicateEvents" exactly.
                    List<JsonElement> elementsub = jsonData.getArray("AssoicateEvents");
                    for(JsonElement element: elementsub) {
                        events = new Offers();
    
                        events.id = element.get("ID").getValue();
                        events.eventType = element.get("EventType").getValue();
                        events.startDate = element.get("StartDate").getValue();
                        events.endDate = element.get("EndDate").getValue();
                        events.subject = element.get("Subject").getValue();
                        events.hosterId = element.get("HosterId").getValue();
                        events.picUrlBase = element.get("PicUrlBase").getValue();
                        // An associated event's image is its LogoUrl, set on the Picture object
                        // that Offers already holds.
                        events.picture.setPicture(events.picUrlBase, element.get("LogoUrl").getValue());
                        eventsInfo.assoicateOffers.add(events);
                    }
                    succ = true;
                    }catch(Exception e) {
                        Log.e(TAG, "Parse EventsInfo failed");
                    }
    
                if (succ) {
                    // Only the parsed object goes through the Handler; views are updated in
                    // handleMessage.
                    mHandler.obtainMessage(GET_EVENT_INFO_SUCC, eventsInfo).sendToTarget();
                } else {
                    mHandler.obtainMessage(GET_EVENT_INFO_FAIL, 1).sendToTarget();
                }
            }

            @Override
            public void onFail(RequestFailResult result) {
                // A request failure passes the exception's code to the error branch of
                // initViewData.
                mHandler.obtainMessage(GET_EVENT_INFO_FAIL, result.ex.getCode()).sendToTarget();
            }
        };

        Net.getInstance().get(message, listener);
    }

    /**
     * Init the view with data.
     * @param EventsInfo data. errCode error code.
     */
    private void initViewData(OffersInfo eventsInfo, int errCode) {
        // A null event means the request failed, and errCode selects which dialog to show.
        if (eventsInfo != null) {
            mEventsInfo = eventsInfo;
            
            mSubject.setText(mEventsInfo.subject);
            mDescription.setText(mEventsInfo.description);
            mStartDate.setText(mEventsInfo.startDate);
            mEndDate.setText(mEventsInfo.endDate);

            List<Picture> pictures = mEventsInfo.pictures;
            int pictureSize = pictures.size();
            int i;
            if (pictureSize > 0) {
                if (ConnectionUtil.getInstance().isConnected()) {
                    /* Get the picture from the server there is no local.*/
                    for (i = 0; i < pictures.size(); i++) {
                        Picture picture = pictures.get(i);
                        String localPath = picture.pictureLocal;
                        // A picture is downloaded only when it has a local path and no file exists
                        // there. A blank local path is skipped.
                        if (!StringUtils.isBlank(localPath) && !FileUtil.isFileExists(localPath)) {
                            getEventsImage(picture);
                        }
                    }
                }

                // The gallery gets every local path, including files still downloading.
                // GET_PICTURE refreshes it once each download succeeds.
                String[] images = new String[pictureSize];
                for (i = 0; i < pictureSize; i++) {
                    images[i] = pictures.get(i).pictureLocal;
                }
                mGalleryLayout.setResource(images);
            }

            List<Offers> assoicateOffers = mEventsInfo.assoicateOffers;
            int assoicateSize = assoicateOffers.size();
            if (assoicateSize > 0) {
                // The cast requires assoicateOffers to be an ArrayList, otherwise a
                // ClassCastException is thrown.
                mAdapter.setData((ArrayList<Offers>)assoicateOffers);
                // Each row is measured with spec 0 (unspecified) and the heights are summed,
                // giving the ListView a fixed height inside the ScrollView. For example, three
                // rows of 120 px give 360, plus 5, so the height is 365.
                int totalHeight = 0;
                for (i = 0; i < assoicateSize; i++) {
                    View listItem = mAdapter.getView(i, null, mEventsLv);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                // The cast requires the ListView's parent to be a LinearLayout.
                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mEventsLv.getLayoutParams();
                ll.height = totalHeight + 5;
                mEventsLv.setLayoutParams(ll);
            }

            // After the content changes, the page returns to the top and over-scroll is turned
            // off.
            mScrollView.smoothScrollTo(0, 0);
            mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        } else {
            // Code 0 shows nothing. Constants.NO_CACHE shows a dialog that leaves this fragment.
            // Any other positive code, including the parse failure 1, shows a tips dialog and
            // stays on the page.
            if (errCode > 0) {
                if (errCode == Constants.NO_CACHE) {
                    cancelProgressDialog();
                    String alertMsg = getResources().getString(R.string.no_network_tips);
                    showBackDialog(alertMsg, "events_info");
                } else {

                    String alertMsg = getResources().getString(R.string.access_data_exception);
                    showTipsDialog(alertMsg);
                }
            }
        }
        // Runs on every path, so the progress dialog never outlives the request.
        cancelProgressDialog();
    }

    /**
     * Get the pictures of EventsInfo from server.
     */
    private void getEventsImage(Picture picture) {
        // The image is saved to picture.pictureLocal through a temporary file set by
        // setLocalFileWithTmp.
        RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image", new RequestParameter());
        message.setLocalFileWithTmp(picture.pictureLocal);
        message.setBelong("events_info");

        RequestDataListener listener = new RequestDataListener() {
            @Override
            public void onSuccess(RequestSuccessResult result) {
                // A message with no object tells the Handler to refresh the gallery.
                mHandler.obtainMessage(GET_PICTURE).sendToTarget();
            }

            @Override
            public void onFail(RequestFailResult result) {
                // A 404 posts nothing. Other failures post the Picture.
                if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
                    /* pass the parameter.*/
                    mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
                }
            }
        };
        Net.getInstance().get(message, listener);
    }

    /**
     * Show the TipDialog.
     * @param msg showing message
     */
    private void showTipsDialog(String msg) {
        // The dialog is created once and reused. The isAdded check keeps it from being shown
        // twice.
        if(mTipsDlg == null) {
            mTipsDlg = MyTipsDialog.newInstance();
        }
        if(!mTipsDlg.isAdded()) {
            mTipsDlg.setTips(msg);
            mTipsDlg.show(getFragmentManager(), "MyTipsialog");
        }
    }

    /**
     * Cancel the MyTipsDialog.
     */
    protected void cancelTipsDialog() {
        if (mTipsDlg != null && mTipsDlg.isAdded()) {
            // dismissAllowingStateLoss avoids an IllegalStateException when the fragment state has
            // already been saved, as can happen in onPause.
            mTipsDlg.dismissAllowingStateLoss();
        }
      }

    /**
     * Show the BackDialog with a message.
     * @param name  Fragment for which setting.
     * @param msg   showing message
     */
    private void showBackDialog(String msg, String name) {
        if(mBackDlg == null) {
            mBackDlg = MyBackDialog.newInstance();
        }
        if(!mBackDlg.isAdded()) {
            mBackDlg.setTips(msg);
            // The controller and the name "events_info" let the dialog take the user back from
            // this fragment.
            mBackDlg.setFragmentBackController(mFragmentBackController, name);
            mBackDlg.show(getFragmentManager(), "MyBackDialog");
        }
    }

    /**
    * One Key Share
    */
    private void showShare(boolean silent, String platform) {
        // Without a logo URL the share menu is not built, and a toast reports it.
        if (StringUtils.isBlank(mLogoUrl)) {
            showToast(getCustomView().getContext().getString(R.string.get_event_logo_failed));
        } else {
            final OnekeyShare oks = new OnekeyShare();
            oks.setNotification(R.drawable.appicon, getCustomView().getContext().getString(R.string.app_name));
            oks.setTitle(getCustomView().getContext().getString(R.string.share));
            oks.setTitleUrl("http://www.mall.example");
            oks.setImageUrl(mLogoUrl);
            oks.setUrl("http://www.mall.example");
            oks.setComment(getCustomView().getContext().getString(R.string.share));
            oks.setSite(getCustomView().getContext().getString(R.string.app_name));
            oks.setSiteUrl("http://www.mall.example");
            oks.setVenueName("Southeast in China");
            oks.setVenueDescription("This is a beautiful place!");
            // Show the default set out directly interface.
            oks.setSilent(silent);
            // The share text lists subject, description, start and end date of the loaded event.
            // The only caller checks that mEventsInfo is not null before calling.
            String sharestr = "主题："+mEventsInfo.subject+ "\n"+"内容："+mEventsInfo.description+"\n"+"开始时间："+ mEventsInfo.startDate+"\n"+"结束时间"+mEventsInfo.endDate;
            oks.setText(sharestr);
            // Only whether the argument is null matters; its value is not passed on. The four
            // platform names are set in this order.
            if (platform != null) {
                oks.setPlatform("TencentWeibo");
                oks.setPlatform("SinaWeibo");
                oks.setPlatform("Wechat");
                oks.setPlatform("WechatMoments");
            }

            // Show share menu.
            oks.show(getCustomView().getContext());
        }
    }

    /**
     * Cancel the MyBackDialog.
     */
    private void cancelBackDialog() {
        if (mBackDlg != null && mBackDlg.isAdded()) {
            // Called from onPause, so an open back dialog does not stay shown after the fragment
            // leaves the screen.
            mBackDlg.cancel();
        }
    }

    /**
     * Set the interface to build menu.
     */
    public void setTitleController(TitleFragment.TitleController c) {
        // The host sets this before onCreateView, which uses it directly.
        mTitleController = c;
    }

    /**
     * Set the interface to manager the Fragment or Activity.
     */
    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
        // Passed on to the adapter in initView, so it must be set before the view is created.
        mFragmentController = c;
    }

    /**
     * Set the interface to control the Fragment or Activity, called by the Activity.
     */
    public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
        // Used by the left button and by the back dialog to leave this fragment.
        mFragmentBackController = c;
    }
}
