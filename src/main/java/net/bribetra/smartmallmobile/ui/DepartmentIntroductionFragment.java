/*
 * Shows a department screen with two tabs that share one container: an introduction view with
 * fixed text and a phone number, and an expert list built from a short in-code list. onCreateView
 * sets up the title bar, then either inflates and caches the layout or reuses the cached view
 * after a detach, so tab state and list contents survive. Each tab button swaps the container's
 * single child and records the chosen tab both in the container's tag and in mNowView. The title,
 * replace and back controllers must be injected through the setters before the view is created,
 * because onCreateView, initView and onResume use them. Picture downloads report back through
 * mHandler, which refreshes the gallery on the handler's thread.
 */
package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bribetra.smartmallmobile.entity.BusinessHours;
import net.bribetra.smartmallmobile.entity.Location;
import net.bribetra.smartmallmobile.entity.MallInfo;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopListData;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.adapter.DepartmentLIstAdaper;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyListDialog;
import net.bribetra.smartmallmobile.ui.view.GalleryWithIndicatorView;
import net.bribetra.smartmallmobilehospital.R;

/**
 * 科室介绍界面，内部包含“科室介绍”和“专家列表”两个不同的视图
 */
public class DepartmentIntroductionFragment extends FragmentBase {
    public static final String TAG = "DepartmentIntroductionFragment";

	/**
	 * Tab indices, stored in mNowView and as the Integer tag of mContainer; the click handlers
	 * compare against the tag to ignore a tap on the tab already shown.
	 */
	private static final int DEPARTMENTINT = 0; // 科室介绍视图
    private static final int EXPERTSLIST = 1;  // 专家列表视图

    /**
     * Message code posted by the picture download listener and handled in mHandler.
     */
    public static final int GET_PICTURE = 1; // 图片下载完成

    private boolean mDataInited = false;  // 标识对象内部数据是否已经初始化
    /**
     * These flags keep initViewData from filling a tab's views more than once; each is set only
     * after that tab's data has been written.
     */
    private boolean mDepIntInited = false;  // 标识科室介绍视图是否已经初始化
    private boolean mExpListInited = false;  // 标识专家列表视图是否已经初始化

	private int mNowView = DEPARTMENTINT;  // 当前视图索引

    /**
     * Assigned only through the setters below; onCreateView and onResume dereference the title and
     * back controllers without a null check.
     */
    private TitleFragment.TitleController mTitleController = null; // 标题栏控制器
    private MainFragmentActivity.FragmentReplaceController mFragmentController = null; // 界面替换控制器
    private MainFragmentActivity.FragmentBackController mFragmentBackController = null; // 界面返回控制器
    private MyListDialog mListDlg = null;
    private MyBackDialog mBackDlg = null;

    private LinearLayout mContainer = null;  // 视图容器控件
    private View mDepIntView = null; // “科室介绍”视图
    private View mExpListView = null; // “专家列表”视图
    private TextView mDepIntViewBtn = null;  // “科室介绍”按钮
    private TextView mExpListViewBtn = null; // “专家列表”按钮

    /**
     * initViewData fills the views only when this is non-null, and showListDialog reads its
     * customerCenter locations.
     */
    private MallInfo mMallInfo = null;  // 本类内部数据结构对象

    private ImageView mNoDataView = null; // “专家列表”视图无内容时的显示图片。
    private TextView mDepint = null;
    private TextView mPhoneNum = null;

	private ListView mShopLv = null;
    /**
     * Null until the expert tab is first opened; once set, it tells the tab handler the list is
     * already built.
     */
    private ArrayList<ShopListData> mLists = null;// 专家列表数据
	private DepartmentLIstAdaper mAdapter = null;  // "专家列表"Adapter

    private GalleryWithIndicatorView mGalleryLayout = null;

    /**
     * Handler对象用来处理界面相关事务
     */
    private Handler mHandler = new Handler(){
        // The no-argument Handler binds to the Looper of the thread that creates the fragment, so
        // handleMessage runs there, normally the UI thread.
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_PICTURE:  // 图片下载完成
                    mGalleryLayout.refreshResource();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     *  创建一个新的 DepartmentIntroductionFragment 对象
     * @param params 参数表
     * @return DepartmentIntroductionFragment
     */
    public static  DepartmentIntroductionFragment newInstance(Map<String, String> params) {
        // Each map entry is copied into the Bundle as a string argument; a null map gives an empty
        // Bundle. Example: {"id" -> "5"} lets getArguments().getString("id") return "5".
        DepartmentIntroductionFragment fragment = new  DepartmentIntroductionFragment();
        Bundle bundle = new Bundle();
        if (null != params) {
            Set<String> keySet = params.keySet();
            Iterator<String> iter = keySet.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                bundle.putString(key, params.get(key));
            }
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The same name string is passed to the back controller in onResume and to the list
        // adapter in initView.
        setSelfName("department_introduction");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both dialogs are dismissed here so neither stays attached while the fragment is paused.
        cancelBackDialog();
        cancelListDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The left button listener is registered again on every resume; a click asks the back
        // controller to leave this screen by its name.
        mTitleController.setLeftButton(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mFragmentBackController.replaceBack("department_introduction");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = null;
        // The title bar is configured on both paths below, including when a cached view is reused.
        mTitleController.setTitleVisible(View.VISIBLE);
        mTitleController.setTitle("科室介绍");
        mTitleController.setLeftButton(true);
        mTitleController.setRightButton(false);

        // The first creation inflates the layout and caches it with setCustomView; later creations
        // reuse the cached view so the tab shown and the loaded list are kept.
        if (!isDetach()) { // 没有销毁
            v = inflater.inflate(R.layout.departmentint_layout, container, false);

            initView(v);

            setCustomView(v);
        } else { // 曾经销毁过
            setDetach(false);

            // A View can have only one parent, so the cached view is detached from its old
            // container first; adding it while it still has a parent would throw
            // IllegalStateException.
            v = getCustomView();

            // 将视图从其父视图中删除
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        }

        return v;
    }

    /**
     * 初始化 Fragment 显示的视图
     */
    private void initView(View v) {
        // Both tab views are inflated without a parent and kept detached, so the tab handlers can
        // swap them in and out of mContainer.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        mDepIntView = inflater.inflate(R.layout.mallinfo_view_showoverview_layout, null);
		mExpListView = inflater.inflate(R.layout.mallinfo_view_showtime_layout, null);

        mDepint = (TextView)mDepIntView.findViewById(R.id.depint);
        mPhoneNum = (TextView)mDepIntView.findViewById(R.id.phonenum);

		mShopLv = (ListView)mExpListView.findViewById(R.id.shop_list);
 		mNoDataView = (ImageView)mExpListView.findViewById(R.id.nodata_view);
		// The adapter starts with no data and receives rows later through addData;
		// mFragmentController must already be set, or the adapter gets null.
		mAdapter = new DepartmentLIstAdaper(mExpListView.getContext(), null, "department_introduction", mHandler);
        mAdapter.setFragmentReplaceController(mFragmentController);
 		mShopLv.setAdapter(mAdapter);
        mShopLv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mContainer = (LinearLayout)v.findViewById(R.id.content_container);
        mDepIntViewBtn = (TextView)v.findViewById(R.id.btn_overview);
        mDepIntViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set before any click can arrive, so the Integer unboxing never meets
                // null; tapping the tab already shown does nothing.
                int nowViewIndex = (Integer) mContainer.getTag();
                if (nowViewIndex != DEPARTMENTINT) {
                    mContainer.removeAllViews();
                    mContainer.addView(mDepIntView);
                    mContainer.setTag(DEPARTMENTINT);
                    resetButtonBackground(DEPARTMENTINT);

                    mNowView = DEPARTMENTINT;
                    // With mNowView at DEPARTMENTINT this fills the introduction text at most once
                    // and only when mMallInfo is set, while the text and phone number below are
                    // written on every switch.
                    initViewData();

                    mDepint.setText("呼吸内科、呼吸疾病研究所是国家重点学科。病房建筑面积4000余平方米，拥有病床75张，其中内科ICU（MICU）床位9张、睡眠呼吸障碍诊治床位4张。实验室建筑面积700余平方米，下设6个研究室，专职科研人员8名。 科室在①疑难和重症呼吸疾病诊治、②间质性肺病和肺损伤、③慢阻肺-肺动脉高压及哮喘、 ④肺部感染和睡眠呼吸障碍等临床和科研领域居国内领先或先进地位，部分领域在亚洲及国际上有一定影响。近十年，承担国际性合作课题（牵头）2项、国家攻关课题（牵头）2项、国家自然科学基金课题13项； 发表国外SCI论文40余篇、国家级核心杂志论文500余篇；主编专著10余部；获省部级以上科技奖17项。");
                    mPhoneNum.setText("000-55501234");
                }
            }
        });

        mExpListViewBtn = (TextView)v.findViewById(R.id.btn_time);
        mExpListViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nowViewIndex = (Integer) mContainer.getTag();
                if (nowViewIndex != EXPERTSLIST) {

                    mContainer.removeAllViews();
                    mContainer.addView(mExpListView);
                    mContainer.setTag(EXPERTSLIST);
                    resetButtonBackground(EXPERTSLIST);

                    mNowView = EXPERTSLIST;
                    // The experts are listed once; showing the tab again keeps them.
                    if (mLists != null) {
                        return;
                    }

                    // Four entries are built, all with id "1". The error code 5 is ignored because
                    // the list is non-null.
                    ArrayList<ShopListData> expLists = new ArrayList<ShopListData>();
                    ShopListData expert = new ShopListData();
                    expert.id = "1";
                    expert.name = "王医生";
                    expLists.add(expert);

                    expert = new ShopListData();
                    expert.id = "1";
                    expert.name = "李医生";
                    expLists.add(expert);

                    expert = new ShopListData();
                    expert.id = "1";
                    expert.name = "孙医生";
                    expLists.add(expert);

                    expert = new ShopListData();
                    expert.id = "1";
                    expert.name = "刘医生";
                    expLists.add(expert);

                    // Trace: lists is non-null, so mLists is set, the adapter gets four rows, its
                    // count is above zero, the list becomes visible and the no-data image is
                    // hidden.
                    initViewData(expLists, 5);
                }
            }
        });

        // The initial state shows the introduction tab; the tag matches the default value of
        // mNowView.
        mContainer.addView(mDepIntView);
        mContainer.setTag(DEPARTMENTINT);
        mDepint.setText("呼吸内科、呼吸疾病研究所是国家重点学科。病房建筑面积4000余平方米，拥有病床75张，其中内科ICU（MICU）床位9张、睡眠呼吸障碍诊治床位4张。实验室建筑面积700余平方米，下设6个研究室，专职科研人员8名。 科室在①疑难和重症呼吸疾病诊治、②间质性肺病和肺损伤、③慢阻肺-肺动脉高压及哮喘、 ④肺部感染和睡眠呼吸障碍等临床和科研领域居国内领先或先进地位，部分领域在亚洲及国际上有一定影响。近十年，承担国际性合作课题（牵头）2项、国家攻关课题（牵头）2项、国家自然科学基金课题13项； 发表国外SCI论文40余篇、国家级核心杂志论文500余篇；主编专著10余部；获省部级以上科技奖17项。");
        mPhoneNum.setText("000-55501234");

        // initViewData runs for the default tab, so the introduction is filled at once if
        // mMallInfo is available.
        mDataInited = true;
        initViewData();
    }

    /**
     * 初始化视图数据
     */
    private void initViewData() {
        if (mNowView == DEPARTMENTINT) { // 科室介绍视图
            if (!mDepIntInited &&  mMallInfo != null) {

                TextView introduction = (TextView)mDepIntView.findViewById(R.id.text);

                introduction.setPadding(20, 6, 20, 20);
                introduction.setText(mMallInfo.introduction);

                mDepIntInited = true;
            }
        }
        else if (mNowView == EXPERTSLIST) { // 专家列表视图
            // The hours section is built once; on later visits the loop does not run again, which
            // prevents duplicate rows.
            if (!mExpListInited && mMallInfo != null) {

                LinearLayout timeContainer = (LinearLayout)mExpListView.findViewById(R.id.showtimell);
                timeContainer.setOrientation(LinearLayout.VERTICAL);

                List<BusinessHours> bhList = mMallInfo.businessList;

                for (int i = 0; i < bhList.size(); ++i) {
                    // Each opening-time string is split at its first colon, and the colon stays on
                    // the first line. Example: "Mon-Fri:9-17" gives "Mon-Fri:" and "9-17". With no
                    // colon, indexOf returns -1, so the first line is "" and the second holds the
                    // whole text.
                    int ind = bhList.get(i).opentime.indexOf(":");
                    // 以第一个“:”为界拆分为两行
                    String weekdayTime = bhList.get(i).opentime.substring(0, ind+1);
                    String weekendTime = bhList.get(i).opentime.substring(ind+1, bhList.get(i).opentime.length());

                    LinearLayout timeLayout = new LinearLayout(getActivity());
                    timeLayout.setOrientation(LinearLayout.VERTICAL);

                    TextView weekday = new TextView(getActivity());
                    // The first row gets no top padding; each later row gets 20 pixels to separate
                    // it from the one above.
                    if (i == 0)
                        weekday.setPadding(10, 0, 10, 0);
                    else
                        weekday.setPadding(10, 20, 10, 0);

                    weekday.setText(weekdayTime);
                    weekday.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    timeLayout.addView(weekday);

                    TextView weekend = new TextView(getActivity());
                    weekend.setPadding(0, 0, 0, 0);
                    weekend.setText(weekendTime);
                    weekend.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    timeLayout.addView(weekend);

                    timeContainer.addView(timeLayout);
                }

                mExpListInited = true;
            }
        }
    }

    /**
     * 初始化视图数据
     */
    private void initViewData(ArrayList<ShopListData> lists, int errCode) {
        // A non-null list takes priority. The error code is checked only when the list is null and
        // the code is positive, and only Constants.NO_CACHE opens the back dialog tagged
        // "shop_list". The progress dialog is cancelled on every path.
        if (lists != null) {
            mLists = lists;
            mAdapter.addData(mLists);

            // INVISIBLE rather than GONE keeps each view's layout space, so the list and the
            // no-data image occupy the same area.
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
            String alertMsg;
            if (errCode==Constants.NO_CACHE) {
                alertMsg = getResources().getString(R.string.no_network_tips);
                showBackDialog(alertMsg, "shop_list");
            } else {
                alertMsg = getResources().getString(R.string.access_data_exception);
            }
        }
        cancelProgressDialog();
    }

    /**
     * 请求下载图片
     *
     * @param picture 图片数据
     */
    private void getCustomerPicture(Picture picture) {
        // A GET request for the picture URL with type "image" and no parameters; the local file
        // path and the "mall_info" owner tag are set before it is sent.
        RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image", new RequestParameter());

        message.setLocalFileWithTmp(picture.pictureLocal);
        message.setBelong("mall_info");

        RequestDataListener listener = new RequestDataListener() {
            @Override
            public void onSuccess(RequestSuccessResult result) {
                // Routing through mHandler makes the gallery refresh run on the handler's thread,
                // whatever thread the listener is called on.
                mHandler.obtainMessage(GET_PICTURE).sendToTarget();  // 请求下载图片成功
            }

            @Override
            public void onFail(RequestFailResult result) {
                // A 404 failure sends nothing. Other failures send GET_PICTURE with the picture as
                // obj, but handleMessage does not read obj, so this also just refreshes the
                // gallery.
                if ( result.ex.getCode() != Constants.HTTP_RESPONSE_404)
                    mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();  // 请求下载图片失败
            }
        };

        Net.getInstance().get(message, listener);
    }

    /**
     * 重置按钮文字颜色，并且设置当前按钮文字颜色
     */
    private void resetButtonBackground(int index) {
        // Both buttons are first reset to the normal color and the selected one is then
        // highlighted; an index other than the two tab values leaves both normal.
        mDepIntViewBtn.setTextColor(getResources().getColor(R.color.btn_n));
        mExpListViewBtn.setTextColor(getResources().getColor(R.color.btn_n));

        if (index == DEPARTMENTINT) {
            mDepIntViewBtn.setTextColor(getResources().getColor(R.color.btn_p));
        }
        else if (index == EXPERTSLIST){
            mExpListViewBtn.setTextColor(getResources().getColor(R.color.btn_p));
        }
    }

    /**
     * 显示列表对话框
     * @param cmdType 命令类型
     */
    private void showListDialog(String cmdType) {
        // With no locations nothing happens, one location opens the map directly, and several open
        // a chooser dialog. The dialog is created once and reused, and its data and listener are
        // replaced on each call.
        List<Location> locations = mMallInfo.customerCenter.locations;
        if (locations == null || locations.size() == 0) {
            return;
        }

        if (locations.size() > 1) {
            if (mListDlg == null) {
                mListDlg = MyListDialog.newInstance();
            }

            String[] arrAddr = new String[locations.size()];
            for (int i = 0; i < locations.size(); i++) {
                arrAddr[i] = locations.get(i).address;
            }

            mListDlg.setDatas(arrAddr);
            mListDlg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyListDialog.MyListAdapter.ViewHolder vh = (MyListDialog.MyListAdapter.ViewHolder)view.getTag();
                    // Row i of the dialog was built from locations.get(i), so the holder's
                    // position indexes the same list.
                    Location location = mMallInfo.customerCenter.locations.get(vh.position);

                    // 创建一个命令，地图界面根据此命令进行操作
                    Map<String, String> params = new HashMap<String, String>();
                    // The map screen receives the command, an empty id, the coordinates as strings
                    // and the first u3d name; an empty u3dNames list would throw
                    // IndexOutOfBoundsException.
                    params.put("command", cmdType);
                    params.put("id", "");
                    params.put("locationX", String.valueOf(location.locationX));
                    params.put("locationY", String.valueOf(location.locationY));
                    params.put("locationZ", String.valueOf(location.locationZ));
                    params.put("u3dName", location.u3dNames.get(0));

                    mFragmentController.replace("mall_info", "map", params);
                    cancelListDialog();
                }
            });

            mListDlg.setTitle(this.getActivity().getString(R.string.shopinfo_address_list_title));
            mListDlg.show(getFragmentManager(), "MyListDialog");

        }
        else {
            // A single location skips the chooser and builds the same parameter map for the map
            // screen.
            Location location = locations.get(0);

            // 创建一个命令，地图界面根据此命令进行操作
            Map<String, String> params = new HashMap<String, String>();
            params.put("command", cmdType);
            params.put("id", "");
            params.put("locationX", String.valueOf(location.locationX));
            params.put("locationY", String.valueOf(location.locationY));
            params.put("locationZ", String.valueOf(location.locationZ));
            params.put("u3dName", location.u3dNames.get(0));

            mFragmentController.replace("mall_info", "map", params);
        }
    }

    /**
     * 取消列表对话框
     */
    protected void cancelListDialog() {
        // The dialog is dismissed only while it is attached. dismissAllowingStateLoss does not
        // throw if the activity state has already been saved.
        if (mListDlg != null && mListDlg.isAdded()) {
            mListDlg.dismissAllowingStateLoss();
        }
    }

    /**
     * 显示后退对话框
     * @param msg 对话框消息内容
     */
    private void showBackDialog(String msg, String name) {
        // The dialog is created lazily and reused. The isAdded check stops a second show while it
        // is visible, and the tips and back target are updated only when it is not showing.
        if (mBackDlg == null) {
            mBackDlg = MyBackDialog.newInstance();
        }

        if (!mBackDlg.isAdded()) {
            mBackDlg.setTips(msg);
            mBackDlg.setFragmentBackController(mFragmentBackController, name);

            mBackDlg.show(getFragmentManager(), "MyBackDialog");
        }
    }

    /**
     * 取消后退对话框
     */
    private void cancelBackDialog() {
        if (mBackDlg != null && mBackDlg.isAdded()) {
            mBackDlg.cancel();
        }
    }

    /**
     * 设置标题控制器
     * @param controller 标题控制器
     */
    public void setTitleController(TitleFragment.TitleController controller) {
        mTitleController = controller;
    }

    /**
     * 设置 FragmentReplaceController 对象，用来改变 Fragment
     * @param controller 界面替换控制器对象
     */
    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController controller) {
        // Must be called before onCreateView, because initView passes this controller to the list
        // adapter.
        mFragmentController = controller;
    }

    /**
     * 设置 FragmentBackController 对象，用来返回到上一级 Fragment
     * @param controller 界面返回控制器对象
     */
    public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller) {
        mFragmentBackController = controller;
    }
}
