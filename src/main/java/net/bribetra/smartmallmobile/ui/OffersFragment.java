/*
 * Shows the mall's offers list: building the view fresh sends a request for offer events, the
 * listener parses them into Offers objects and posts the result to mHandler, and the handler then
 * fills the adapter or shows a no-data image or an error dialog. mHandler is also given to the
 * adapter and takes getoff_picture messages carrying a Picture, which start an image download
 * whose success refreshes the list. The title, replace and back controllers must be set before
 * onCreateView, which uses them at once. A view kept from an earlier detach is reused without
 * sending the request again.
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
import net.bribetra.smartmallmobile.datatype.DataTypeEnum;
import net.bribetra.smartmallmobile.entity.Offers;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.adapter.OffersAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

public class OffersFragment extends FragmentBase {

	/**
	 * Handler message codes; they share one switch with the resource id R.id.getoff_picture.
	 */
	private final static int GET_LIST_SUCC = 1;
	private final static int GET_LIST_FAIL = 2;
	private final static int GET_PICTURE = 3;
	private List<Offers> mListOffers;
	private ListView mOffersFirstlv;
	private ImageView mNoDataView;
	private OffersAdapter mAdapter;
	
	public final static String TAG = "OffersFragment";
	
	private MyBackDialog mBackDlg = null;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
    private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
    
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * listener callbacks reach the views only through these messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case R.id.getoff_picture:
				getOffersImage((Picture)msg.obj);
				break;
			case GET_PICTURE:
				// A message with no object means a download succeeded. One carrying a Picture
				// comes from a failed download and is dropped here.
				if (msg.obj == null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case GET_LIST_SUCC:
				// GET_LIST_SUCC is only posted from onSuccess, always with an ArrayList of Offers.
				initViewData((ArrayList<Offers>)msg.obj, 0);
				break;
			case GET_LIST_FAIL:
				// The object is the error code: 1 for a parse failure, or the request exception's
				// code.
				initViewData(null, (Integer)msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Each map entry is copied into the arguments Bundle as a string. A null map leaves the Bundle
	 * empty.
	 */
	public static OffersFragment newInstance(Map<String, String> args) {
	    OffersFragment f = new OffersFragment();
	    Bundle bundle = new Bundle();
	    if (args != null) {
	        Iterator<String> iterator = args.keySet().iterator();
	        while (iterator.hasNext()) {
	            String key = iterator.next();
	            bundle.putString(key, args.get(key));
	        }
	    }
	    f.setArguments(bundle);
	    return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("offers");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// A null mTitleController throws here, so setTitleController must run before the view is
		// built.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle((String)getResources().getText(R.string.offers_title));
		mTitleController.setLeftButton(false);
		mTitleController.setRightButton(false);
		
        View view = null;
		// The first build inflates, wires and loads. Later builds after a detach only return the
		// stored view.
		if (!isDetach()) {
			view = inflater.inflate(R.layout.offers_layout, container, false);
			initView(view);
			setCustomView(view);
		} else {
		    // reuse the cached view, detaching it from its old parent first
		    setDetach(false);
		    view = getCustomView();
		    // The framework throws if a view that still has a parent is added to another
		    // container.
		    ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
		}
        return view;
    }
	
	@Override
    public void onResume() {
        super.onResume();
        StatisticsAgent.onResume(net.bribetra.smartmallmobile.statistics.StatisticsEnum.Page.Sales_Promotion_List.getValue());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        StatisticsAgent.onPause(net.bribetra.smartmallmobile.statistics.StatisticsEnum.Page.Sales_Promotion_List.getValue());
        // Closing the error dialog on pause keeps it from staying up while the page is not shown.
        cancelBackDialog();
    }
	
	private void initView(View view){
		mOffersFirstlv = (ListView) view.findViewById(R.id.offers_list);
		mNoDataView = (ImageView)view.findViewById(R.id.nodata_view);
		// The adapter starts with no data and gets the handler. mFragmentController is read here,
		// so it must already be set.
		mAdapter = new OffersAdapter(view.getContext(), null, "offers", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mOffersFirstlv.setAdapter(mAdapter);
		mOffersFirstlv.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		getOffers();
	}
	
	private void getOffers() {
        // The progress dialog is shown only when online, but the request is sent either way.
        // Offline, it comes back through onFail.
        if (ConnectionUtil.getInstance().isConnected()) {
            showProgressDialog();
        }
        
        RequestParameter rp = new RequestParameter();
        rp.addParam("mallId", Config.getInstance().getMallId());
        // The query asks for offer-type events of the BOTH belong type for the configured mall and
        // this device's unique key.
        rp.addParam("id", DataTypeEnum.EventBelongType.BOTH.getStringValue());
        rp.addParam("eventType", DataTypeEnum.EventType.OFFERS.getStringValue());
        rp.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        
        RequestMessage msg = new RequestMessage(Config.getInstance().getOffersListUrl(),
                "GET", "data", rp);
        msg.setBelong("offers");
        msg.setPriority(Constants.PRIORITY_NORMAL);
        RequestDataListener listener = new RequestDataListener(){

            @Override
            public void onSuccess(RequestSuccessResult result) {
                // Any exception while parsing drops the whole list and reports code 1.
                boolean isSuccess = false;
                JsonData jsonData = result.data;
                ArrayList<Offers> listOffers = new ArrayList<Offers>();
                try {
                    List<JsonElement> listElement = jsonData.getArray("Events");
                    Iterator<JsonElement> it = listElement.iterator();
                    Offers offers = null;
                    while (it.hasNext()) {
                        JsonElement element = it.next();
                        offers = new Offers();
                        offers.id = element.get("ID").getValue();
                        offers.eventType = element.get("EventType").getValue();
                        offers.startDate = element.get("StartDate").getValue();
                        offers.endDate = element.get("EndDate").getValue();
                        offers.subject = element.get("Subject").getValue();
                        offers.hosterId = element.get("HosterId").getValue();
                        offers.picUrlBase = element.get("PicUrlBase").getValue();
                        // The offer's picture is built from the base URL and the event's LogoUrl.
                        offers.picture.setPicture(offers.picUrlBase, element.get("LogoUrl").getValue());
                        listOffers.add(offers);
                    }
                    isSuccess = true;
                } catch (Exception e) {
                    Log.e(TAG, "parse jsonData failed");
                }
                if (isSuccess) {
                    mHandler.obtainMessage(GET_LIST_SUCC, listOffers).sendToTarget();
                } else {
                    // Code 1 is positive, so initViewData shows the error dialog.
                    mHandler.obtainMessage(GET_LIST_FAIL, 1).sendToTarget();
                }
            }

            @Override
            public void onFail(RequestFailResult result) {
                mHandler.obtainMessage(GET_LIST_FAIL, result.ex.getCode()).sendToTarget();
            }
            
        };
        Net.getInstance().get(msg, listener);
    }
	
	private void initViewData(ArrayList<Offers> listOffers, int errCode) {
	    if (listOffers != null) {
	        mListOffers = listOffers;
            mAdapter.setData((ArrayList) mListOffers);
            // An empty but valid list hides the list view and shows the no-data image.
            if(mAdapter.getCount() > 0) {
                mOffersFirstlv.setVisibility(View.VISIBLE);
                mNoDataView.setVisibility(View.INVISIBLE);
            } else {
                mOffersFirstlv.setVisibility(View.INVISIBLE);
                mNoDataView.setVisibility(View.VISIBLE);
            }
	    } else {
	        // With no list and a code of zero or less, or once the page was removed (it has no
	        // activity then), no dialog is shown and only the progress dialog is closed.
	        if (errCode > 0 && getActivity() != null) {
	            cancelProgressDialog();
	            String alertMsg = null;
	            // 501: no network connection
	            if (errCode == Constants.NO_CACHE) {
	                // NO_CACHE picks the no-network tip. Every other positive code gets the
	                // generic data error text.
	                alertMsg = getResources().getString(R.string.no_network_tips);
	            } else {
	                alertMsg = getResources().getString(R.string.access_data_exception);
	            }
	            showBackDialog(alertMsg, "offers");
	        }
	    }
		// The progress dialog is closed on every path, including a successful load.
		cancelProgressDialog();
	}
	
	// get picture
	private void getOffersImage(final Picture picture) {
	    // Image requests carry no parameters. The result is written to the picture's local path
	    // through a temporary file.
	    RequestMessage msg = new RequestMessage(picture.pictureUrl,
                "GET", "image", new RequestParameter());
	    msg.setLocalFileWithTmp(picture.pictureLocal);
	    msg.setBelong("offers");
	    
	    RequestDataListener listener = new RequestDataListener(){
            
	        @Override
            public void onSuccess(RequestSuccessResult result) {
                // Posting no object makes the handler call notifyDataSetChanged, so the list
                // redraws with the saved image.
                mHandler.obtainMessage(GET_PICTURE).sendToTarget();
            }

            @Override
            public void onFail(RequestFailResult result) {
                // A 404 posts nothing. Any other failure posts the picture, which the handler
                // ignores because the object is not null.
                if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
                    mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
                }
            }
            
        };
        Net.getInstance().get(msg, listener);
	}
	
	private void showBackDialog(String message, String initiator) {
	    // One dialog instance is created lazily and reused. The isAdded check keeps a second show
	    // from being called while it is still displayed.
	    if (mBackDlg == null) {
	        mBackDlg = MyBackDialog.newInstance();
	    } 
	    if (!mBackDlg.isAdded()) {
	        mBackDlg.setTips(message);
	        // The back controller and initiator go to the dialog so that closing it can act for
	        // the "offers" page.
	        mBackDlg.setFragmentBackController(mFragmentBackController, initiator);
	        mBackDlg.show(getFragmentManager(), "MyBackDialog"); 
	    }
	}
	
	private void cancelBackDialog() {
	    // Only a dialog that is currently added is cancelled. A null or hidden one is left alone.
	    if (mBackDlg != null && mBackDlg.isAdded()) {
	        mBackDlg.cancel();
	    }
	}
	
	/**
	 * These setters store controllers the fragment uses while it builds its view, so the caller
	 * has to set them before the fragment is shown.
	 */
	public void setTitleController(TitleFragment.TitleController controller) {
	    mTitleController = controller;
	}
    
    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController controller) {
        mFragmentController = controller;
    }
    
    public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller) {
        mFragmentBackController = controller;
    }
}
