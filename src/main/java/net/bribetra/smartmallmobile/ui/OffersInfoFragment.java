/*
 * Shows the detail page of one offer and lets the user share it. The fragment is built from a
 * string map via newInstance. onCreateView reads the id, subject and logo URL from its arguments
 * and inflates the layout once. initView then starts a network request whose listener parses the
 * JSON into an OffersInfo. The parsed result, or an error code, is posted to mHandler, so
 * initViewData fills the text views, the picture gallery and the associated-offers list on the
 * handler's thread. The title, replace and back controllers must be injected through the setters
 * before onCreateView and onResume run, because both call mTitleController unconditionally.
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

/** @brief Offers Detail Fragment
 *
 */

public class OffersInfoFragment extends FragmentBase
{
    // Tag for log system
    public static final String TAG = "OffersInfoFragment";

    /**
     * Message codes for mHandler: the parsed detail, a failure carrying an Integer error code, and
     * a finished picture download.
     */
    public static final int GET_OFFERS_INFO_SUCC = 1;
    public static final int GET_OFFERS_INFO_FAIL = 2;
    public static final int GET_PICTURE = 3;

    /**
     * Arguments read on the first onCreateView only, so a later recreation of the view keeps the
     * same id and title.
     */
    private Bundle mBundle;
    private String mTitle;
    private String mID;
    /**
     * Image URL passed to the share sheet; showShare refuses to share when it is blank.
     */
    private String mLogoUrl;
    private TextView mStartDate = null;
    private TextView mEndDate = null;
    private TextView mSubject = null;
    private TextView mDescription = null;
    private GalleryWithIndicatorView mGalleryLayout;

    /**
     * Last successfully parsed detail; it stays null until a success message arrives, and the
     * share button does nothing while it is null.
     */
    private OffersInfo mOffersInfo;

    private OffersAdapter mAdapter;
    private ListView mOffersLv;
    private ScrollView mScrollView;

    private TitleFragment.TitleController mTitleController = null;
    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
    private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

    private MyBackDialog mBackDlg = null;
    private MyTipsDialog mTipsDlg = null;

    /**
     * Creates a new {@link OffersInfoFragment} instance
     *
     * @return OffersInfoFragment new instance
     */
    public static OffersInfoFragment newInstance(Map<String, String> map)
    {
        // Every map entry becomes a string argument; onCreateView and initView later read the keys
        // "subject", "id" and "logoUrl".
        OffersInfoFragment f = new OffersInfoFragment();

        Bundle args = new Bundle();
        // A null map leaves the bundle empty, so those keys later read back as null.
        if (null != map)
        {
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();
                args.putString(key, map.get(key));
            }
        }
        f.setArguments(args);

        return f;
    }

    /**
     * Handler message from server
     *
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case GET_OFFERS_INFO_SUCC:
                    // Initialize view
                    initViewData((OffersInfo) msg.obj, 0);
                    break;
                case GET_OFFERS_INFO_FAIL:
                    // Initialize view with exception
                    initViewData(null, (Integer) msg.obj);
                    break;
                case GET_PICTURE:
                    // Only a successful download posts a null obj, which makes the gallery reload
                    // its images; failed downloads post the Picture and cause no refresh.
                    if (null == msg.obj)
                    {
                        mGalleryLayout.refreshResource();
                    }
                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set page name
        setSelfName("offers_info");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Statistics
        StatisticsAgent.onPause(StatisticsEnum.Page.Sales_Promotion_Detail
                .getValue());

        // Dialogs are closed when the page pauses so they do not outlive it.
        cancelTipsDialog();
        cancelBackDialog();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Statistics
        StatisticsAgent.onResume(StatisticsEnum.Page.Sales_Promotion_Detail
                .getValue());

        // Set left button listener(on return button click)
        mTitleController.setLeftButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mFragmentBackController.replaceBack("offers_info");
            }
        });

        // Set right button listener(on share button click)
        mTitleController.setRightButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The share button is ignored until the detail has loaded, since showShare reads
                // mOffersInfo's fields.
                if (null != mOffersInfo)
                {
                    // Statistics
                    StatisticsAgent
                            .onEvent(StatisticsEnum.Page.Sales_Promotion_Detail
                                            .getValue(),
                                    StatisticsEnum.Event.Sales_Promotion_Share_Button_Clicked
                                            .getValue());
                    showShare(false, null);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Show title
        mTitleController.setTitleVisible(View.VISIBLE);

        // Arguments are read only once; later calls reuse the cached title and id.
        if (null == mBundle)
        {
            mBundle = getArguments();
            mTitle = mBundle.getString("subject");
            mID = mBundle.getString("id");
        }
        mTitleController.setTitle(mTitle);

        // Show left button, hide right button
        mTitleController.setLeftButton(true);
        mTitleController.setRightButton(false);

        View v = null;
        // On a first creation the layout is inflated and loading starts; when isDetach() reports
        // true, the view saved by setCustomView is reused instead, so no new request is sent.
        if (!isDetach())
        {
            v = inflater.inflate(R.layout.offers_info, container, false);

            // Initialize view
            initView(v);

            setCustomView(v);
        }
        else
        {
            setDetach(false);

            v = getCustomView();
            // A View can have only one parent, so the cached view is detached from its old
            // container before it is returned for reattachment.
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        }

        // Init ShareSDK
        ShareSDK.initSDK(getCustomView().getContext());

        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Release ShareSDK
        ShareSDK.stopSDK(getCustomView().getContext());
    }

    /**
     * Initialize view
     */
    private void initView(View v)
    {
        // The logo URL comes from the arguments, not from the server response.
        mLogoUrl = mBundle.getString("logoUrl");
        mSubject = (TextView) v.findViewById(R.id.show_subject);
        mDescription = (TextView) v.findViewById(R.id.show_description);
        mStartDate = (TextView) v.findViewById(R.id.show_startdate);
        mEndDate = (TextView) v.findViewById(R.id.show_enddate);

        mScrollView = (ScrollView) v.findViewById(R.id.scrollview);
        mOffersLv = (ListView) v.findViewById(R.id.subenents_listview);
        mGalleryLayout = (GalleryWithIndicatorView) v
                .findViewById(R.id.offers_gallery);

        // The adapter starts with no data and receives the associated offers later from
        // initViewData; it also gets mHandler and the replace controller.
        mAdapter = new OffersAdapter(v.getContext(),
                null,
                "offers_info",
                mHandler);
        mAdapter.setFragmentReplaceController(mFragmentController);
        mOffersLv.setAdapter(mAdapter);

        // Get offers information
        getOffersInfo();
    }

    /**
     * Get offers information
     */
    private void getOffersInfo()
    {
        // The progress dialog is shown only when online, but the request is sent either way;
        // initViewData closes the dialog on every path.
        if (ConnectionUtil.getInstance().isConnected())
        {
            showProgressDialog();
        }

        RequestParameter params = new RequestParameter();
        params.addParam("id", mID);
        params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        RequestMessage message = new RequestMessage(Config
                .getInstance()
                .getOffersInfoUrl(), "GET", "data", params);
        message.setBelong("offers_info");
        message.setPriority(Constants.PRIORITY_NORMAL);
        RequestDataListener listener = new RequestDataListener()
        {
            @Override
            public void onSuccess(RequestSuccessResult result)
            {
                boolean succ = false;
                JsonData jsonData = result.data;
                OffersInfo offersInfo = new OffersInfo();
                // Any exception while reading a field, for example a missing key, drops the whole
                // result and reports failure with code 1 instead of a partial detail.
                try
                {
                    // Assembly entity from JsonData
                    offersInfo.id = jsonData.get("ID").getValue();
                    offersInfo.eventType = jsonData.get("EventType").getValue();
                    offersInfo.startDate = jsonData.get("StartDate").getValue();
                    offersInfo.endDate = jsonData.get("EndDate").getValue();
                    offersInfo.subject = jsonData.get("Subject").getValue();
                    offersInfo.description = jsonData.get("Description")
                            .getValue();
                    offersInfo.picUrlBase = jsonData.get("PicUrlBase")
                            .getValue();
                    List<JsonElement> elements = jsonData.getArray("Pictures");
                    for (JsonElement element : elements)
                    {
                        // Each picture is built from the shared PicUrlBase plus its own
                        // PictureUrl.
                        Picture picture = new Picture(Picture.PictureType.NORMAL);
                        picture.setPicture(offersInfo.picUrlBase,
                                element.get("PictureUrl")
                                        .getValue());
                        offersInfo.pictures.add(picture);
                    }

                    // Assembly associate offers
                    List<JsonElement> elementsub = jsonData
                            .getArray("AssoicateEvents");
                    for (JsonElement element : elementsub)
                    {
                        // Each associated offer gets its own PicUrlBase, combined with its LogoUrl
                        // for its picture.
                        Offers events = new Offers();

                        events.id = element.get("ID").getValue();
                        events.eventType = element.get("EventType")
                                .getValue();
                        events.startDate = element.get("StartDate")
                                .getValue();
                        events.endDate = element.get("EndDate")
                                .getValue();
                        events.subject = element.get("Subject")
                                .getValue();
                        events.hosterId = element.get("HosterId")
                                .getValue();
                        events.picUrlBase = element.get(
                                "PicUrlBase").getValue();
                        events.picture.setPicture(events.picUrlBase,
                                element.get("LogoUrl").getValue());

                        offersInfo.assoicateOffers.add(events);
                    }

                    succ = true;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Parse OffersInfo failed");
                }

                if (succ)
                {
                    mHandler.obtainMessage(GET_OFFERS_INFO_SUCC, offersInfo)
                            .sendToTarget();
                }
                else
                {
                    mHandler.obtainMessage(GET_OFFERS_INFO_FAIL, 1)
                            .sendToTarget();
                }
            }

            @Override
            public void onFail(RequestFailResult result)
            {
                // Network failures pass the request's own error code, which initViewData compares
                // against Constants.NO_CACHE.
                mHandler.obtainMessage(GET_OFFERS_INFO_FAIL,
                        result.ex.getCode()).sendToTarget();
            }
        };

        Net.getInstance().get(message, listener);
    }

    /**
     * Offers detail initialize view
     */
    private void initViewData(OffersInfo offersInfo, int errCode)
    {
        // A non-null detail always wins; with null, a positive code shows an error dialog and zero
        // only hides the progress dialog.
        if (null != offersInfo)
        {
            mOffersInfo = offersInfo;

            // Set view content
            mSubject.setText(mOffersInfo.subject);
            mDescription.setText(mOffersInfo.description);
            mStartDate.setText(mOffersInfo.startDate);
            mEndDate.setText(mOffersInfo.endDate);
            // Set offers image, get pictures from server
            List<Picture> pictures = mOffersInfo.pictures;
            int pictureSize = pictures.size();
            if (pictureSize > 0)
            {
                // Missing images are downloaded only when online and only for pictures that have a
                // non-blank local path whose file does not exist yet.
                if (ConnectionUtil.getInstance().isConnected())
                {
                    for (int i = 0; i < pictures.size(); ++i)
                    {
                        Picture picture = pictures.get(i);
                        String localPath = picture.pictureLocal;
                        if (!StringUtils.isBlank(localPath)
                                && !FileUtil.isFileExists(localPath))
                        {
                            getOffersImage(picture);
                        }
                    }
                }

                // The gallery gets every local path right away, even for files still downloading.
                // With three pictures, one already on disk, two requests start, and each
                // successful one refreshes the gallery.
                String[] images = new String[pictureSize];
                for (int i = 0; i < pictureSize; ++i)
                {
                    images[i] = pictures.get(i).pictureLocal;
                }
                mGalleryLayout.setResource(images);
            }

            // Set associate view
            List<Offers> assoicateOffers = mOffersInfo.assoicateOffers;
            int assoicateSize = assoicateOffers.size();
            if (assoicateSize > 0)
            {
                // The cast requires the list held by OffersInfo to be an ArrayList at runtime,
                // otherwise it throws ClassCastException.
                mAdapter.setData((ArrayList<Offers>) assoicateOffers);
                // A ListView inside a ScrollView would show only about one row, so its height is
                // set to the sum of the row heights. For example, three rows of 120 px give 360
                // px.
                int totalHeight = 0;
                for (int i = 0; i < assoicateSize; ++i)
                {
                    View listItem = mAdapter.getView(i, null, mOffersLv);
                    // measure(0, 0) passes an UNSPECIFIED spec for both axes, so each row reports
                    // its natural height.
                    listItem.measure(0, 0);
                    totalHeight = totalHeight + listItem.getMeasuredHeight();
                }
                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mOffersLv.getLayoutParams();
                ll.height = totalHeight;
                mOffersLv.setLayoutParams(ll);
            }

            // The scroll view is reset to the top after the list grows, because the new height can
            // move the scroll position.
            mScrollView.smoothScrollTo(0, 0);
            mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        else if (errCode > 0)
        {
            cancelProgressDialog();
            // A NO_CACHE code shows the back dialog, which returns from this page through the back
            // controller; other codes show a tips dialog and stay on the page.
            if (errCode == Constants.NO_CACHE)
            {
                String alertMsg = getResources().getString(R.string.no_network_tips);
                showBackDialog(alertMsg, "offers_info");
            }
            else
            {
                String alertMsg = getResources().getString(R.string.access_data_exception);
                showTipsDialog(alertMsg);
            }
        }

        cancelProgressDialog();
    }

    /**
     * Share offers information
     */
    private void showShare(boolean silent, String platform)
    {
        // Callers must have a loaded mOffersInfo, because the share text below reads its fields; a
        // blank logo URL gives only a toast.
        if (StringUtils.isBlank(mLogoUrl))
        {
            showToast(getCustomView()
                    .getContext()
                    .getString(R.string.get_offers_logo_failed));
        }
        else
        {
            OnekeyShare oks = new OnekeyShare();
            // Set custom notify icon and messages
            oks.setNotification(R.drawable.appicon,
                    getCustomView().getContext()
                            .getString(R.string.app_name));

            oks.setTitle(getCustomView().getContext().getString(R.string.share));
            // titleUrl is click link in the message
            oks.setTitleUrl("http://www.mall-share.example");

            oks.setImageUrl(mLogoUrl);
            oks.setUrl("http://www.mall-share.example");
            oks.setComment(getCustomView().getContext()
                    .getString(R.string.share));
            oks.setSite(getCustomView().getContext()
                    .getString(R.string.app_name));
            oks.setSiteUrl("http://www.mall-share.example");

            oks.setVenueName("Southeast in China");
            oks.setVenueDescription("This is a beautiful place!");

            // Set silent
            oks.setSilent(silent);

            // Set user message
            String sharestr = "\u4e3b\u9898\uff1a"
                    + mOffersInfo.subject
                    + "\n\u63cf\u8ff0\uff1a"
                    + mOffersInfo.description
                    + "\n\u5f00\u59cb\u65f6\u95f4\uff1a"
                    + mOffersInfo.startDate
                    + "\n\u7ed3\u675f\u65f6\u95f4:"
                    + mOffersInfo.endDate;

            oks.setText(sharestr);

            // Set share platform names
            if (platform != null)
            {
                oks.setPlatform("TencentWeibo");
                oks.setPlatform("SinaWeibo");
                oks.setPlatform("Wechat");
                oks.setPlatform("WechatMoments");

            }

            oks.show(getCustomView().getContext());
        }
    }

    /**
     * Get offers image information
     */
    private void getOffersImage(final Picture picture)
    {
        // The picture is fetched in "image" mode and written to its pictureLocal path, the same
        // path later shown by the gallery.
        RequestMessage message = new RequestMessage(picture.pictureUrl,
                "GET",
                "image",
                new RequestParameter());
        message.setLocalFileWithTmp(picture.pictureLocal);
        message.setBelong("offers_info");
        RequestDataListener listener = new RequestDataListener()
        {
            @Override
            public void onSuccess(RequestSuccessResult result)
            {
                // Process after getting picture
                mHandler.obtainMessage(GET_PICTURE).sendToTarget();
            }

            @Override
            public void onFail(RequestFailResult result)
            {
                // A 404 posts nothing at all; other failures post GET_PICTURE with the picture,
                // which the handler does not act on.
                if (result.ex.getCode() != Constants.HTTP_RESPONSE_404)
                {
                    // Except 404, process after getting picture failing
                    mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
                }
            }
        };
        Net.getInstance().get(message, listener);
    }

    /**
     * Show tip dialog
     */
    private void showTipsDialog(String msg)
    {
        // One dialog instance is kept and reused; the isAdded check stops it being shown twice,
        // since adding a fragment that is already added throws.
        if (null == mTipsDlg)
        {
            mTipsDlg = MyTipsDialog.newInstance();
        }

        if (!mTipsDlg.isAdded())
        {
            mTipsDlg.setTips(msg);
            mTipsDlg.show(getFragmentManager(), "MyTipsialog");
        }
    }

    protected void cancelTipsDialog()
    {
        if (null != mTipsDlg && mTipsDlg.isAdded())
        {
            // dismissAllowingStateLoss avoids the exception that a normal dismiss raises after the
            // activity's state has been saved.
            mTipsDlg.dismissAllowingStateLoss();
        }
    }

    /**
     * Show back dialog
     */
    private void showBackDialog(String msg, String name)
    {
        // One back dialog instance is reused the same way as the tips dialog, and the page name
        // tells the back controller which page to leave.
        if (null == mBackDlg)
        {
            mBackDlg = MyBackDialog.newInstance();
        }

        if (!mBackDlg.isAdded())
        {
            mBackDlg.setTips(msg);
            mBackDlg.setFragmentBackController(mFragmentBackController, name);
            mBackDlg.show(getFragmentManager(), "MyBackDialog");
        }
    }

    /**
     * Cancel back dialog
     */
    private void cancelBackDialog()
    {
        // Only an added dialog is cancelled, so calling this before any dialog was shown is
        // harmless.
        if (null != mBackDlg && mBackDlg.isAdded())
        {
            mBackDlg.cancel();
        }
    }

    /**
     * Set activity title controller
     */
    public void setTitleController(TitleFragment.TitleController c)
    {
        // Must be set before onCreateView, which calls the title controller without a null check.
        mTitleController = c;
    }

    /**
     * Set fragment replace controller
     */
    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c)
    {
        // Passed to the associated-offers adapter in initView, so it must be set before the view
        // is created.
        mFragmentController = c;
    }

    /**
     * Set fragment back controller.
     */
    public void setFragmentBackController(MainFragmentActivity.FragmentBackController c)
    {
        // Used by the title's left button and by the back dialog to leave this page.
        mFragmentBackController = c;
    }
}
