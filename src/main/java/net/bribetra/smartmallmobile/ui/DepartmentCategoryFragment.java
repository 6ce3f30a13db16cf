/*
 * Shows department categories in a ListView backed by DepartmentCategoryAdaper. Every result
 * reaches the UI through mHandler: the network listeners and the adapter send messages whose what
 * code selects list display, error handling, a list redraw or an image download. initView fills
 * the list with four fixed departments, while getShopList fetches "CategoryShops" for the "id"
 * argument from the shop-list URL. Errors appear as a back dialog (for NO_CACHE) or a tips dialog;
 * each is created once, reused, and closed in onPause. The title, replace and back controllers
 * must be injected before the view is created.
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
import java.util.Set;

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
import net.bribetra.smartmallmobile.ui.adapter.DepartmentCategoryAdaper;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobilehospital.R;

public class DepartmentCategoryFragment extends FragmentBase {       
    /**
     * Message codes for mHandler. R.id.getshop_picture is handled too; the adapter can send it
     * because it receives this Handler.
     */
    private final static int GET_LIST_SUCC = 1;
    private final static int GET_LIST_FAIL = 2;
    private final static int REFRESH_PICTURE = 3;
    public final static String TAG  = "DepartmentCategoryFragment";
    
    private ListView mShopLv;
    private ImageView           mNoDataView;

    /**
     * Holds the last list passed to initViewData.
     */
    private ArrayList<ShopListData> mLists;
    private DepartmentCategoryAdaper mAdapter;
    private String mID;
    /**
     * Arguments are cached on the first onCreateView, so later calls skip reading them again.
     */
    private Bundle     mBundler;
    private String mTitle;

    private TitleFragment.TitleController                 mTitleController = null;
    private MainFragmentActivity.FragmentReplaceController       mFragmentController = null;
    private MainFragmentActivity.FragmentBackController          mFragmentBackController = null;

    private MyBackDialog mBackDlg   = null;
    private MyTipsDialog        mTipsDlg = null;

    /**
     * Runs on the looper that created it, so listener results touch views there. The casts rely on
     * the senders: GET_LIST_SUCC carries an ArrayList<ShopListData>, GET_LIST_FAIL an Integer
     * error code, and getshop_picture a Picture.
     */
    private Handler           mHandler    = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_LIST_SUCC:
                initViewData((ArrayList<ShopListData>) msg.obj, 0);
                break;
            case GET_LIST_FAIL:
                initViewData(null, (Integer)msg.obj);
                break;
            case REFRESH_PICTURE:
                // Only a null obj causes a redraw. A successful image download sends none, while a
                // failed non-404 download sends the Picture, which this branch leaves alone.
                if (msg.obj == null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.getshop_picture:
                getShopListImage((Picture) msg.obj);
                break;
            }
        }
    };
    
    /**
     * Copies every map entry into the argument Bundle as a string; onCreateView later reads "name"
     * and "id" from it. A null map gives an empty Bundle.
     */
    public static DepartmentCategoryFragment newInstance(Map<String,String> data) {
        
        DepartmentCategoryFragment nf = new DepartmentCategoryFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        if (data != null) {
            Set<String> keys = data.keySet();
            Iterator<String> it = keys.iterator();
            while(it.hasNext()) {
                String key = it.next();
                args.putString(key, data.get(key));
            }
        }
        nf.setArguments(args);
        return nf;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfName("department_category");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = null;
        mTitleController.setTitleVisible(View.VISIBLE);
        // getArguments is non-null whenever the fragment came from newInstance, which always sets
        // a Bundle.
        if (mBundler == null) {
            mBundler = getArguments();
            mTitle = mBundler.getString("name");
            mID = mBundler.getString("id");
        }
        mTitleController.setTitle("科室分类");
        mTitleController.setLeftButton(true);
        mTitleController.setRightButton(false);
        // After a detach, the cached view is reused and must leave its old parent first, because
        // Android refuses to add a view that already has one.
        if (!isDetach()) {
            v = inflater.inflate(R.layout.department_category_layout, container, false);
            initView(v);
            setCustomView(v);
        } else {
            setDetach(false);
            v = getCustomView();
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both calls do nothing when the dialog was never created or is not currently added.
        cancelTipsDialog();
        cancelBackDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTitleController.setLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    mFragmentBackController.replaceBack("department_category");
            }
        });
    }
    
    private void initView(View v) {
        mShopLv         = (ListView) v.findViewById(R.id.shop_list);
        mNoDataView     = (ImageView) v.findViewById(R.id.nodata_view);
        
        // The adapter starts with no data. It gets the replace controller so its rows can switch
        // screens, and gets mHandler so it can request picture downloads.
        mAdapter = new DepartmentCategoryAdaper(v.getContext(), null, "department_category", mHandler);
        mAdapter.setFragmentReplaceController(mFragmentController);
        
        mShopLv.setAdapter(mAdapter);
        mShopLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Four fixed entries, each with id "1" and only a name. initViewData ignores the 5 because
        // the list is non-null, so four rows show and the no-data image is hidden.
        ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
        ShopListData department = new ShopListData();
        department.id = "1";
        department.name = "内科";
        lists.add(department);
        
        department = new ShopListData();
        department.id = "1";
        department.name = "外科";
        lists.add(department);
        
        department = new ShopListData();
        department.id = "1";
        department.name = "眼科";
        lists.add(department);
        
        department = new ShopListData();
        department.id = "1";
        department.name = "儿科";
        lists.add(department);
        
        initViewData(lists, 5);
    }
    
    private void getShopList() {
        // The progress dialog appears only when connected, but the request is sent either way;
        // initViewData cancels the dialog on every outcome.
        if(ConnectionUtil.getInstance().isConnected()) {
            showProgressDialog();
        }
        RequestParameter params = new RequestParameter();
        params.addParam("id", mID);
        params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        
        RequestMessage message = new RequestMessage(Config.getInstance().getShopListUrl(), "GET",
                                "data", params);
        message.setBelong("shop_list");
        message.setPriority(Constants.PRIORITY_NORMAL);
        
        RequestDataListener listener = new RequestDataListener() {
            @Override
            public void onSuccess(RequestSuccessResult result) {
                boolean succ = false;
                JsonData jsonData = result.data;
                ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
                // Any missing field, for example an element without "ImageUrl", throws and aborts
                // the whole parse, so one bad element yields the failure message and no partial
                // list. HasOffers is true only for "true", ignoring case.
                try {
                    List<JsonElement> elements = jsonData.getArray("CategoryShops");
                    Iterator<JsonElement> it = elements.iterator();
                    while(it.hasNext()) {
                        JsonElement element = it.next();
                        ShopListData shop = new ShopListData();
                        shop.id = element.get("ID").getValue();
                        shop.name = element.get("Name").getValue();
                        shop.hasOffers = Boolean.parseBoolean(element.get("HasOffers").getValue());
                        shop.comment = element.get("Comment").getValue();
                        shop.picUrlBase = element.get("PicUrlBase").getValue();
                        shop.picture.setPicture(shop.picUrlBase, element.get("ImageUrl").getValue());
                        lists.add(shop);
                    }
                    succ = true;
                } catch (Exception e) {
                    Log.e(TAG, "parse jsonData failed");
                }
                if (succ) {
                    mHandler.obtainMessage(GET_LIST_SUCC, lists).sendToTarget();
                }
                else {
                    mHandler.obtainMessage(GET_LIST_FAIL, 1).sendToTarget();//1表示，jsonData解析异常
                }
            }

            @Override
            public void onFail(RequestFailResult result) {
                // The exception's code becomes the message obj and decides which dialog
                // initViewData shows.
                mHandler.obtainMessage(GET_LIST_FAIL, result.ex.getCode()).sendToTarget();
            }
        };
        Net.getInstance().get(message, listener);
    }

    /**
     * A non-null list is shown and errCode is ignored. A null list with errCode > 0 shows a
     * dialog. A null list with 0 only cancels the progress dialog.
     */
    private void initViewData(ArrayList<ShopListData> lists, int errCode) {
        if (lists != null) {
            mLists = lists;
            mAdapter.addData(mLists);
            // Visibility follows the adapter's count after addData, so an empty list shows the
            // no-data image instead of the list.
            if (mAdapter.getCount() > 0) {
                mShopLv.setVisibility(View.VISIBLE);
                mNoDataView.setVisibility(View.INVISIBLE);
            }
            else {
                mShopLv.setVisibility(View.INVISIBLE);
                mNoDataView.setVisibility(View.VISIBLE);
            }
        }
        else if (errCode > 0) {
            cancelProgressDialog();
            // Constants.NO_CACHE opens the back dialog, which returns to "shop_list". Any other
            // code, such as 1 from a parse failure, shows the access-data-exception tips dialog.
            if (errCode == Constants.NO_CACHE) {
                String alertMsg = getResources().getString(R.string.no_network_tips);
                showBackDialog(alertMsg, "shop_list");
            }
            else {
                String alertMsg = getResources().getString(R.string.access_data_exception);
                showTipsDialog(alertMsg);
                 
            }
        }
        
        // Runs on every path, including the list path, where no dialog may have been opened.
        cancelProgressDialog();
    }
    
    /**
     * Fetches picture.pictureUrl as an image into picture.pictureLocal, grouped under "shop_list"
     * like the list request.
     */
    private void getShopListImage(final Picture picture) {
        RequestMessage message = new RequestMessage(picture.pictureUrl, "GET",
                                "image", new RequestParameter());
        message.setLocalFileWithTmp(picture.pictureLocal);
        message.setBelong("shop_list");
        
        RequestDataListener listener = new RequestDataListener() {
            @Override
            public void onSuccess(RequestSuccessResult result) {
                mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();
            }

            @Override
            public void onFail(RequestFailResult result) {
               // A 404 sends nothing, so the handler never sees that picture again.
               if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
                   mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
               }
            }
        };
        Net.getInstance().get(message, listener);
    }

    /**
     * One dialog instance is reused. The isAdded guard stops a second show while it is visible,
     * and in that case the text is not updated.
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
    
    /**
     * dismissAllowingStateLoss does not throw if the fragment state has already been saved.
     */
    protected void cancelTipsDialog() {
        if (mTipsDlg != null && mTipsDlg.isAdded()) {
            mTipsDlg.dismissAllowingStateLoss();
        }
    }
    
    /**
     * The dialog receives the back controller and the name to return to, so it can leave the
     * screen itself.
     */
    private void showBackDialog (String msg, String name) {
        if (mBackDlg == null) {
            mBackDlg = MyBackDialog.newInstance();
        }
        if (!mBackDlg.isAdded()) {
            mBackDlg.setTips(msg);
            mBackDlg.setFragmentBackController(mFragmentBackController, name);
            mBackDlg.show(getFragmentManager(), "MyBackDialog");
        }
    }
    
    private void cancelBackDialog() {
        if (mBackDlg != null && mBackDlg.isAdded()) {
            mBackDlg.cancel();
        }
    }
    /**
     * The host must call these setters before onCreateView runs, which uses mTitleController
     * without a null check.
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
