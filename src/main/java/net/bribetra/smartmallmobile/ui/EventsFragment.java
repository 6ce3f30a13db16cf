/*
 * Shows the hospital events page: a title bar set up through an injected controller, two hospital
 * info entries that highlight their text while touched and answer taps with a toast, and an events
 * list filled from a server request. Network callbacks parse the JSON reply into Offers objects
 * and post the outcome to mHandler. The handler then fills the adapter and switches between the
 * list and the empty-state image, or shows a back dialog on error. Image downloads also post a
 * refresh message through the same handler. The title and back controllers must be set through
 * their setters before the fragment is shown, because onCreateView and onResume use them without a
 * null check.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.adapter.OffersAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

public class EventsFragment extends  FragmentBase {
    public static final String TAG = "EventsFragment";
    
    private TitleFragment.TitleController mTitleController = null;
    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
    private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
    
    /**
     * Codes in Message.what that the request callbacks post to mHandler; R.id.getoff_picture is
     * handled as a fourth code.
     */
    private static final int GET_LIST_SUCC = 1;
    private static final int GET_LIST_FAIL = 2;
    private static final int REFRESH_PICTURE = 3;
    private RelativeLayout mHospitalInt;
    private RelativeLayout mHospCha;
    private TextView mHospitalIntroduction,mDepartmentlIntroduction,mHospitalCharacteristic;
    private ListView mEventslv ;
    private OffersAdapter mAdapter;
    private List<Offers> mListEvents;
    private MyBackDialog mBackDlg = null;
    
    private ImageView mNoDataView;
    /**
     * Created on the thread that builds the fragment and bound to its looper, so request callbacks
     * reach the views only through messages handled here.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_LIST_SUCC:
                    // GET_LIST_SUCC always carries the parsed list and GET_LIST_FAIL an Integer
                    // error code, so these casts match what getEvents posts.
                    initViewData((ArrayList<Offers>)msg.obj,0);
                    break;
                case GET_LIST_FAIL:
                    initViewData(null,(Integer)msg.obj);
                    break;
                case REFRESH_PICTURE:
                    // The success path of getEventsImage posts without an object, so only it
                    // redraws the list; failure posts carry the Picture and change nothing here.
                    if (msg.obj == null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case R.id.getoff_picture:
                    getEventsImage((Picture)msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Each map entry becomes a string argument under the same key; a null map gives an empty
     * argument bundle.
     */
    public static EventsFragment newInstance(Map<String, String> paramsMap) {
        EventsFragment frag = new EventsFragment();
        Bundle bundle = new Bundle();
        if (paramsMap != null) {
            Iterator<String> it = paramsMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                bundle.putString(key, paramsMap.get(key));
            }
         }
         frag.setArguments(bundle);
         return frag;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same name is passed to the back controller, the request owner and the back dialog
        // below.
        setSelfName("events_list");
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        StatisticsAgent.onResume(StatisticsEnum.Page.Event_List.getValue());
        // Set again on each resume, so the left button always goes back from "events_list" even if
        // another page replaced the listener meanwhile.
        mTitleController.setLeftButton(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mFragmentBackController.replaceBack("events_list");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsAgent.onPause(StatisticsEnum.Page.Event_List.getValue());
        // Closes an open error dialog so it does not stay on screen after the page is left.
        cancelBackDialog();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = null;
        mTitleController.setTitleVisible(View.VISIBLE);
        mTitleController.setTitle((String) getResources().getText(R.string.home_evenname));
        mTitleController.setLeftButton(true);
        mTitleController.setRightButton(false);
        
        // When the fragment was detached, the cached view is reused instead of inflating a new
        // one, which keeps its current state.
        if (!isDetach()) {
            v = inflater.inflate(R.layout.hospital_info_layout, container, false);
            initView(v);
            setCustomView(v);
        } else {
            setDetach(false);
            v = getCustomView();
            // A view can have only one parent, so it is removed from its old container before
            // being returned for re-attachment.
            ViewGroup parent = (ViewGroup)v.getParent();
            if (parent != null) parent.removeView(v);
        }
        return v;
    }
    
    private void initView(View v) {
        mHospitalInt = (RelativeLayout)v.findViewById(R.id.redepartmentl_introduction);
        mHospCha = (RelativeLayout)v.findViewById(R.id.rehospital_characteristic);
        mHospitalIntroduction = (TextView)v.findViewById(R.id.hospital_introduction);
        mDepartmentlIntroduction = (TextView)v.findViewById(R.id.departmentl_introduction);
        mHospitalCharacteristic = (TextView)v.findViewById(R.id.hospital_characteristic);
        // Each row gets separate listener objects; tag 11 marks the introduction row and tag 12
        // the characteristic row.
        mHospitalInt.setOnClickListener(new Touchbtn(11));
        mHospCha.setOnClickListener(new Touchbtn(12));
        mHospitalInt.setOnTouchListener(new Touchbtn(11));
        mHospCha.setOnTouchListener(new Touchbtn(12));
    }
    
    private class Touchbtn implements View.OnClickListener, View.OnTouchListener
    {
    	int tag = 0;
    	public Touchbtn(int t) {
    		tag = t;
    	}
    	

		@Override
		public void onClick(View v) {
			// Both tags show the same not-yet-available toast.
			switch(tag)
    		{
    		case 11:
    			showToast("该功能暂未开放!");
    			break;
    		case 12:
    			showToast("该功能暂未开放!");
    			break;
    		}
		}
	

		// Highlights the pressed entry's text while touched and restores the default colors afterwards.
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			switch (e.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	// Example: pressing the tag 11 row gives mDepartmentlIntroduction the
	            	// hospitaltextbg color and the other two texts hospitaltext.
	            	if(tag == 11)
	            	{
			    		mHospitalIntroduction.setTextColor(getResources().getColor(R.color.hospitaltext));
			    		mDepartmentlIntroduction.setTextColor(getResources().getColor(R.color.hospitaltextbg));
			    		mHospitalCharacteristic.setTextColor(getResources().getColor(R.color.hospitaltext));
	            	}
	            	else if(tag == 12)
	            	{
			    		mHospitalIntroduction.setTextColor(getResources().getColor(R.color.hospitaltext));
			    		mDepartmentlIntroduction.setTextColor(getResources().getColor(R.color.hospitaltext));
			    		mHospitalCharacteristic.setTextColor(getResources().getColor(R.color.hospitaltextbg));
	                }
	                break;
	            case MotionEvent.ACTION_CANCEL:
	            // Both tags restore the same resting state, in which mHospitalIntroduction holds
	            // the hospitaltextbg color; CANCEL is included so a drag off the row also restores
	            // it.
	            case MotionEvent.ACTION_UP:
	            	if(tag == 11)
		    		{
			    		mHospitalIntroduction.setTextColor(getResources().getColor(R.color.hospitaltextbg));
			    		mDepartmentlIntroduction.setTextColor(getResources().getColor(R.color.hospitaltext));
			    		mHospitalCharacteristic.setTextColor(getResources().getColor(R.color.hospitaltext));
	            	}
	            	else if(tag == 12)
	            	{
			    		mHospitalIntroduction.setTextColor(getResources().getColor(R.color.hospitaltextbg));
			    		mDepartmentlIntroduction.setTextColor(getResources().getColor(R.color.hospitaltext));
			    		mHospitalCharacteristic.setTextColor(getResources().getColor(R.color.hospitaltext));
	                }
	                break;
	        }
			// Not consuming the event lets the view still deliver onClick after ACTION_UP.
			return false;
		}
    }
    /**
     * Requests the event list from the server.
     */
    private void getEvents() {
        // The request is sent even when offline, without a progress dialog, so a missing network
        // still ends in a failure callback and its dialog.
        if (ConnectionUtil.getInstance().isConnected()) {
            showProgressDialog();
        }
        
        RequestParameter param = new RequestParameter();
        param.addParam("mallId", Config.getInstance().getMallId());
        param.addParam("id", DataTypeEnum.EventBelongType.BOTH.getStringValue());
        param.addParam("eventType", DataTypeEnum.EventType.EVENTS.getStringValue());
        param.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        RequestMessage msg = new RequestMessage(Config.getInstance().getOffersListUrl(), "GET", "data", param);
        // Tags the request with this page's name.
        msg.setBelong("events_list");
        msg.setPriority(Constants.PRIORITY_NORMAL);
        
        RequestDataListener l = new RequestDataListener() {           
            @Override
            public void onSuccess(RequestSuccessResult result) {
                boolean isSuc = false;
                JsonData jsonData = result.data;
                List<Offers> listEvents = new ArrayList<Offers>();
                Offers events ;
                // Parsing is all or nothing: a missing field or any exception in one element drops
                // the whole list and reports error code 1.
                try{
                    List<JsonElement> jsonElement = jsonData.getArray("Events");
                    
                    for (JsonElement element : jsonElement) {
                        events = new Offers();
                        events.id = element.get("ID").getValue();
                        events.eventType = element.get("EventType").getValue();
                        events.startDate = element.get("StartDate").getValue();
                        events.endDate = element.get("EndDate").getValue();
                        events.subject = element.get("Subject").getValue();
                        events.hosterId = element.get("HosterId").getValue();
                            events.picUrlBase = element.get("PicUrlBase").getValue(); 
                            // The logo picture is built from the element's PicUrlBase plus
                            // LogoUrl.
                            events.picture.setPicture(events.picUrlBase, element.get("LogoUrl").getValue());
                        listEvents.add(events); 
                     }
                    isSuc = true;
                } catch (Exception e) {
                    Log.e(TAG, "parse EventsData failed");
                }
                
                // The result is posted rather than applied here, so the views are touched only on
                // the handler's thread.
                if (isSuc) {
                    mHandler.obtainMessage(GET_LIST_SUCC, listEvents).sendToTarget();
                } else {
                    mHandler.obtainMessage(GET_LIST_FAIL, 1).sendToTarget();
                }
            }
            
            @Override
            public void onFail(RequestFailResult fail) {
                // initViewData shows a dialog only for codes above zero.
                mHandler.obtainMessage(GET_LIST_FAIL, fail.ex.getCode()).sendToTarget();
            }
        };
        Net.getInstance().get(msg, l);
    }
    
    /**
     * Shows the loaded events, or an error dialog when loading failed.
     * @param errCode error code of the failed request, 0 on success
     */
    private void initViewData(List<Offers> listEvents, int errCode) {
        if (listEvents != null) {
            mListEvents = listEvents;
            mAdapter.setData((ArrayList<Offers>)mListEvents);
            // An empty but successful reply hides the list and shows the no-data image instead.
            if (mAdapter.getCount() > 0) {
                mEventslv.setVisibility(View.VISIBLE);
                mNoDataView.setVisibility(View.INVISIBLE);
            } else {
                mEventslv.setVisibility(View.INVISIBLE);
                mNoDataView.setVisibility(View.VISIBLE);
            } 
        } else {
            // A null list with code 0 shows nothing; the progress dialog is still closed below.
            if (errCode > 0) {
                cancelProgressDialog();
                String alertMsg = null;
                // NO_CACHE gets the no-network tip; any other positive code gets the generic data
                // error text.
                if (errCode == Constants.NO_CACHE) {
                    alertMsg = getResources().getString(R.string.no_network_tips);
                    showBackDialog(alertMsg, "events_list");
                } else {
                    alertMsg = getResources().getString(R.string.access_data_exception);
                    showBackDialog(alertMsg, "events_list");
                }
            }
        }
       // Runs on every path, so the progress dialog from getEvents always closes once the result
       // or error arrives.
       cancelProgressDialog();
    }
    
    private void getEventsImage(final Picture picture) {
        RequestMessage msg = new RequestMessage(picture.pictureUrl, "GET", "image",
                new RequestParameter());
        // The image is stored at the picture's local path.
        msg.setLocalFileWithTmp(picture.pictureLocal);
          msg.setBelong("events_list");
        RequestDataListener l = new RequestDataListener() {
            
            @Override
            public void onSuccess(RequestSuccessResult result) {
                mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();
            }
            
            @Override
            public void onFail(RequestFailResult fail) {
                // A 404 posts nothing; other failures post the picture, which the handler ignores
                // for REFRESH_PICTURE.
                if (fail.ex.getCode() != Constants.HTTP_RESPONSE_404) {
                    mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
                }
            }
        };
        Net.getInstance().get(msg, l);
    }
    
    private void showBackDialog(String msg, String currentFragment) {
        // One dialog instance is kept and reused across errors.
        if (mBackDlg == null) {
            mBackDlg = MyBackDialog.newInstance();
        }
        
        // If the dialog is already showing, a new message is dropped and the first text stays.
        if (!mBackDlg.isAdded()) {
            mBackDlg.setTips(msg);
            mBackDlg.setFragmentBackController(mFragmentBackController, currentFragment);
            mBackDlg.show(getFragmentManager(), "MyBackDialog");
        }
    }
    
    private void cancelBackDialog() {
        // Does nothing when no dialog was ever created or it is not currently added.
        if (mBackDlg != null) {
            if (mBackDlg.isAdded()) {
                mBackDlg.cancel();
            }
        }
    }
    
    /**
     * Must be called before the fragment's view is created; onCreateView and onResume call it
     * unchecked.
     */
    public void setTitleController(TitleFragment.TitleController c) {
        mTitleController = c;
    }
    
    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
        mFragmentController = c;
    }
    
    public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
        mFragmentBackController = c;
    }
}
