/*
 * Hosts a bottom menu of four tabs and one content container, R.id.content, into which many page
 * fragments are swapped by string tag. Pages navigate through two callbacks. mFragmentController
 * handles forward moves keyed by a (currentTag, replacedTag) pair, and mFragmentBackController
 * handles back moves keyed by the current tag; both dispatch to the replace* and backTo* methods.
 * Each of those methods builds one FragmentTransaction that detaches or removes the outgoing page
 * and attaches or adds the incoming one. Shared int and String fields record which page is showing
 * and which branch (Home shelf, search shelf or offers shelf) led there, and dispatchKeyEvent
 * reads them to pick the step for the hardware back key. onCreate sets up statistics, the layout,
 * initView, the connectivity listener and the push service, in that order.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.exception.AppExceptionHandler;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.notification.ClientSocketHandler;
import net.bribetra.smartmallmobile.notification.PushService;
import net.bribetra.smartmallmobile.ui.base.FragmentActivityBase;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.ui.unity.UnityInterface;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;
import net.bribetra.statistics.exception.ExceptionCallbackHandler;

/**
 * All navigation state lives in instance fields of this activity. Only doChangeTab synchronizes on
 * mSync; the replace and back methods read and write the same fields without taking it, so callers
 * are expected to use them from one thread.
 */
public class MainFragmentActivity extends FragmentActivityBase {
	public final static String TAG = MainFragmentActivity.class.getSimpleName();
	// Button
	private ImageView mHomeBtn, mSearchBtn, mOffersBtn, mMapBtn;

	// TabHost（底部選項卡）
	private TabHost mTabHost;

	// FrameLayout
	private FrameLayout mBottomMenu;

	/**
	 * Holds the indicator views built by requestTabWidgetView; switchBottomIcon reads its children
	 * at positions 0 to 3 to swap their images.
	 */
	private TabWidget mTabWidget;

	// Fragment
	private TitleFragment mTitleFt;
	/**
	 * Obtained from the title fragment in initView and passed to each page fragment this activity
	 * creates, both in the replace methods and in the fallback instances the back methods add.
	 */
	private TitleFragment.TitleController mTitleController;
	/**
	 * Support fragment manager through which every page is found by tag, so a tag string must
	 * match exactly between the ft.add call and every findFragmentByTag for that page; for
	 * example, "appointment_reninder" is used with that spelling in all places.
	 */
	private FragmentManager mFragmentMn;

	// MyTipsDialog
	private MyTipsDialog mTipsDlg = null;
	// 处理异步线程请求之后消息的回传
	private android.os.Handler mHandler = new android.os.Handler();

	/**
	 * Lock object used only by doChangeTab.
	 */
	private Object mSync = new Object();

	// TabCount
	public static final int TAB_COUNT = 4;
	/**
	 * Tab indices. They equal the add order of the tab specs in initView, the child indices
	 * switchBottomIcon reads, and the OnClickbtn arguments.
	 */
	public static final int HOME_TAB_IDX = 0;
	public static final int SEARCH_TAB_IDX = 1;
	public static final int OFFERS_TAB_IDX = 2;
	public static final int MAP_TAB_IDX = 3;

	/**
	 * The value mHomeShelf takes when the current shop, e-commerce, food or map chain began from
	 * Home. The shop and map methods then use the plain tags such as "shop_list"; any other
	 * mHomeShelf value makes them use the "_search" tags such as "shop_list_search".
	 */
	public static final int HOMESHELF_IDX = 1000;
	/**
	 * Stored in mSubTab and mMapSubTab while the map page is showing. For this value
	 * dispatchKeyEvent first asks the map fragment about back before leaving it.
	 */
	public static final int MAP_SUB_IDX = 41;

	// 这个是为了加入购物中心信息
	public static final int MALL_INFO_IDX = 131;

	// 这个是为了加入停车场信息
	public static final int PARK_INFO_IDX = 1311;

	// 这个是为了加入选择停车位信息
	public static final int SELECTION_PARKING_IDX = 1312;

	// 这个是为了加入停车位信息
	public static final int PARKING_SPACE_IDX = 1313;

	/**
	 * mSubTab value while the "stoprecording_a_pay" page is up; back from it goes to
	 * backToParkingSpaceFragment.
	 */
	public static final int STOPRECODINGAPAY_IDX = 1314;

	/**
	 * mSubTab value while the "stoprecording_n_pay" page is up; it shares the back route of
	 * STOPRECODINGAPAY_IDX.
	 */
	public static final int STOPRECODINGPAY_LIST_IDX = 1315;

	// 这个是为了加入二维码信息
	public static final int QR_INFO_IDX = 151;

	// 这个是为了加入会员信息
	public static final int MEMBERSHIP_INFO_IDX = 161;

	// 这个是为了加入个人信息
	public static final int PERSONAL_INFO_IDX = 1211;

	// 这个是为了加入更变密码信息
	public static final int CHANGE_PWD_IDX = 1214;
	// 这个是为了加入预约提醒信息
	public static final int APPOINTMENT_REMINDER_IDX = 1212;

	/**
	 * mSubTab value for the "boche" page, which opens from the membership page; back returns there
	 * through backToMemberShipFragment.
	 */
	public static final int BOCHE_INFO_IDX = 1611;

	// LoadingPage
	public static final int LOADING_PAGE_IDX = 101;

	// REGISTRATION
	public static final int REGISTRATION_PAGE_IDX = 102;

	/**
	 * Values mSearchSubTab takes while the search branch shows the second category, the shop list
	 * or the shop info page.
	 */
	public static final int SEARCH_SECOND_IDX = 22;
	public static final int SEARCH_LIST_IDX = 23;

	public static final int SEARCH_SHOPINFO_IDX = 21;

	/*
	 * Home Tab 111：Shop第一级别 112：Shop第二级别 113：Shop商铺列表 114：Shop商铺信息
	 * 115：Shop电子购物
	 */
	public static final int SHOP_FIRST_CATEGORY_IDX = 111;
	public static final int SHOP_SECOND_CATEGORY_IDX = 112;
	public static final int SHOP_LIST_IDX = 113;
	public static final int SHOP_INFO_IDX = 114;
	public static final int ELECTRONIC_COMMERCE_IDX = 115;
	/**
	 * mSubTab value for the e-commerce page opened from a food info page; back from it runs
	 * backToFoodInfoFragment.
	 */
	public static final int FOOD_ELECTRONIC_COMMERCE_IDX = 116;
	// 餐饮清单
	public static final int FOOD_CATEGORY_IDX = 121;
	// 餐饮清单指定的商铺列表
	public static final int FOOD_LIST_IDX = 122;
	// 餐饮清单指定的商铺信息
	public static final int FOOD_INFO_IDX = 123;

	/**
	 * Offers Tab 31：Offers Info 32：Offers SUBInfo
	 */
	public static final int OFFERS_INFO_IDX = 31;
	/**
	 * mSubTab value for the offers sub info page, whose tag is "offers_info_sub" or
	 * "offers_info_search_sub" depending on moffersTab.
	 */
	public static final int OFFERS_INFO_SUB_IDX = 32;
	/**
	 * mOffersSubTab values set on the offers shelf path. dispatchKeyEvent reads them only when
	 * mSubTab equals OFFERS_TAB_IDX, to choose between one step back and going Home.
	 */
	public static final int OFFERS_INFO_TAB_IDX = 91;
	public static final int OFFERS_SUBINFO_TAB_IDX = 92;
	/**
	 * When moffersTab equals this, the offers info methods use the plain "offers_info" and
	 * "offers_info_sub" lookups. Any other value, including the reset value 9, sends them to their
	 * search branch.
	 */
	public static final int OFFERS_SHELF_TAB_IDX = 99;

	/**
	 * Events Tab 141：Events列表
	 */
	public static final int EVENTS_LIST_IDX = 141;
	/**
	 * These mSubTab values also mark the department pages: EVENTS_INFO_IDX for
	 * "department_category", EVENTS_INFO_SUB_IDX for "department_list" (and for
	 * "events_info_sub"), DEPARTMENT_INT_IDX for "department_introduction", and EXPERTINFO_IDX for
	 * "expert_info".
	 */
	public static final int EVENTS_INFO_IDX = 142;
	public static final int EVENTS_INFO_SUB_IDX = 143;
	public static final int DEPARTMENT_INT_IDX = 144;

	public static final int EXPERTINFO_IDX = 145;
	/**
	 * The tab that was current at the last switch. When no sub page is open, dispatchKeyEvent
	 * compares it with HOME_TAB_IDX to choose between going Home and the two-press exit.
	 */
	private int mBeforeTab = -1;
	/**
	 * Tab index from 0 to 3, or -1 before the first switch. isSameFragment compares a requested
	 * tag against it, and switchBottomIcon is called with it.
	 */
	private int mCurrentTab = -1;
	/**
	 * Main navigation key. It holds the *_IDX of the page now in the content area, or -1 when a
	 * top-level tab page is showing. Most replace and back methods set it, and dispatchKeyEvent
	 * and several back methods branch on it before changing it.
	 */
	private int mSubTab = -1;
	/**
	 * Holds MAP_SUB_IDX once the map has been opened by replaceMapFragment or the Map tab, and -1
	 * after leaving it. The map branch of doChangeTab reads it to see whether the map was already
	 * opened.
	 */
	private int mMapSubTab = -1;
	/**
	 * Kept equal to mSubTab on most Home-branch transitions and reset to -1 when returning Home.
	 */
	private int mHomeSubTab = -1;
	/**
	 * 9 is the reset value that doChangeTab and backToHomeFragment restore. Because it is not
	 * OFFERS_SHELF_TAB_IDX, offers info pages opened while it holds go through the search-shelf
	 * branches.
	 */
	private int moffersTab = 9;
	// Offers
	private int mOffersSubTab = -1;

	/**
	 * Starts at -100, which is not HOMESHELF_IDX, so before any Home shop entry the shop methods
	 * take their search branch. Example: home → shop_first_category sets it to 1000, so the next
	 * second category, list and info pages use the plain tags; backToHomeFragment then sets it to
	 * 0, which again means search branch.
	 */
	private int mHomeShelf = -100;
	/**
	 * mSearchShelfTab == SEARCH_TAB_IDX marks that the search page was entered through
	 * replaceHomeToSearchFragment or replaceSearchFragment. doChangeTab (on Home, Offers and Map)
	 * and backToHomeFragment clear it.
	 */
	private int mSearchSubTab = -1;
	private int mSearchShelfTab = -1;
	/**
	 * Set to SHOP_LIST_IDX when a search-branch shop info page came from a shop list, and to
	 * SEARCH_TAB_IDX when it came straight from the search page. Back uses it to choose between
	 * backToShopListFragment and replaceSearchFragment.
	 */
	private int mSearchShopInfoBackWho = -1;
	/**
	 * Set to SHOP_SECOND_CATEGORY_IDX when a search-branch shop list opens directly from the
	 * search page. Back from the list then calls replaceSearchFragment instead of
	 * backToShopSecondFragment.
	 */
	private int mSearchShopListBackWho = -1;

	/**
	 * Tag of the page the map was opened from: "shop_info", "food_info", "mall_info" or "home".
	 * Back from the map returns to the first three; "" or "home" lead to backToHomeFragment in
	 * receiveIsBackKeyConsumed.
	 */
	private String mMapBefTag = "";
	/**
	 * Origin tag of a shop list, either "shop_first_category" or "shop_second_category"; it is not
	 * updated when the list comes from "search". Back from the list on the Home shelf reads it.
	 */
	private String mShopListBackwho = "";
	/**
	 * Set to "map" by replaceMapToShopInfoFragment, which lets back from that shop info page
	 * reopen the map; the other replace methods overwrite it with "search", "shop_list" or
	 * "shop_first_category".
	 */
	private String mShopinfoBackwho = "";
	/**
	 * Records which page a second category page was opened from: "shop_first_category" or
	 * "search".
	 */
	private String mSaveShopSecBackName = "";
	private String mSaveOffersBackName = "";
	/**
	 * Set by the first back press at the Home top level; a second press while it is still true
	 * exits. Tab switches and every handled back press on a sub page clear it, so the two presses
	 * must come with nothing in between.
	 */
	private boolean mOnceBackDown = false;
	/**
	 * Set on the back key ACTION_DOWN. Custom back handling runs only on an ACTION_UP that follows
	 * a DOWN seen here; an UP without one is passed to super.
	 */
	private boolean mIsKeyBackDown = false;

	/**
	 * Must run after setContentView, because every lookup here reads the inflated layout; onCreate
	 * calls it once. It binds the title controller, the menu buttons and the TabHost, shows Home
	 * through doChangeTab, and then checks connectivity.
	 */
	private void initView() {
		mFragmentMn = getSupportFragmentManager();

		// The title fragment is found by id, not by tag. Its controller is read right away and
		// shared with all pages.
		mTitleFt = (TitleFragment) mFragmentMn.findFragmentById(R.id.title);

		mTitleController = mTitleFt.getTitleController();

		mHomeBtn = (ImageView) findViewById(R.id.home_btn);
		mSearchBtn = (ImageView) findViewById(R.id.search_btn);
		mOffersBtn = (ImageView) (findViewById(R.id.offers_btn));
		mMapBtn = (ImageView) findViewById(R.id.map_btn);

		LinearLayout homeMenu = (LinearLayout) (findViewById(R.id.menu1));
		LinearLayout searchMenu = (LinearLayout) findViewById(R.id.menu2);
		LinearLayout offersMenu = (LinearLayout) (findViewById(R.id.menu3));
		LinearLayout mapMenu = (LinearLayout) findViewById(R.id.menu4);

		// Highlights the Home button before any click, so the menu matches the Home page that
		// doChangeTab adds below.
		resetButtonBackground(HOME_TAB_IDX);

		// Each listener stores its tab index, and OnClickbtn.onClick turns it into a doChangeTab
		// tag. The indices therefore have to stay equal to the *_TAB_IDX constants.
		homeMenu.setOnClickListener(new OnClickbtn(HOME_TAB_IDX));
		searchMenu.setOnClickListener(new OnClickbtn(SEARCH_TAB_IDX));
		offersMenu.setOnClickListener(new OnClickbtn(OFFERS_TAB_IDX));
		mapMenu.setOnClickListener(new OnClickbtn(MAP_TAB_IDX));

		// 選項卡
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() is required before getTabWidget and addTab when a TabHost is found by id rather
		// than hosted by a TabActivity.
		mTabHost.setup();
		// Made visible again by most forward transitions in mFragmentController.
		mBottomMenu = (FrameLayout) findViewById(R.id.bottom_menu);
		mTabWidget = mTabHost.getTabWidget();

		// Runs before the tab specs exist; switchBottomIcon's null checks cover the empty widget.
		doChangeTab("home");
		{
			// Pages are shown by the fragment transactions on R.id.content. These specs carry the
			// indicator views, which switchBottomIcon finds by the "image" tag, in the index order
			// 0..3.
			TabHost.TabSpec spec = mTabHost.newTabSpec("home");
			spec.setIndicator(requestTabWidgetView(R.drawable.bottom_home_btn_n));
			spec.setContent(new DummyTabContent(getBaseContext()));
			mTabHost.addTab(spec);
			spec = mTabHost.newTabSpec("search");
			spec.setIndicator(requestTabWidgetView(R.drawable.bottom_search_btn_n));
			spec.setContent(new DummyTabContent(getBaseContext()));
			mTabHost.addTab(spec);
			spec = mTabHost.newTabSpec("offers");
			spec.setIndicator(requestTabWidgetView(R.drawable.bottom_offers_btn_n));
			spec.setContent(new DummyTabContent(getBaseContext()));
			mTabHost.addTab(spec);
			spec = mTabHost.newTabSpec("map");
			spec.setIndicator(requestTabWidgetView(R.drawable.bottom_map_btn_n));
			spec.setContent(new DummyTabContent(getBaseContext()));
			mTabHost.addTab(spec);
		}

		// Connectivity is checked once at start. Later changes go to the receiver that onCreate
		// registers with mHandler after initView returns.
		if (!ConnectionUtil.getInstance().isConnected()) {
			// 网络未连接
			String alertMsg = getString(R.string.no_network_tips);
			showTipsDialog(alertMsg);
		}
	}

	/**
	 * Switches to a top-level tab by tag, under mSync. It clears the exit flag, returns early when
	 * the tab is already current and no sub page is open, detaches every known page in one
	 * transaction, attaches or adds the target, resets the navigation fields for that tab,
	 * commits, and updates the tab indicator icons.
	 */
	private void doChangeTab(String tabTag) {
		synchronized (mSync) {
			mOnceBackDown = false;
			// Example: tapping Home while on Home with mSubTab -1 returns here. With mSubTab 113
			// (a shop list) it continues, so the list is detached and Home is shown again.
			if (isSameFragment(tabTag) && mSubTab == -1) {
				return;
			}

			// All the detaches and the attach or add go into this one transaction and are applied
			// together when it is committed.
			FragmentTransaction ft = mFragmentMn.beginTransaction();

			// Every page tag this activity adds is looked up here. A null result means that page
			// was never added or has already been removed.
			HomeFragment homeFt = (HomeFragment) mFragmentMn
					.findFragmentByTag("home");
			SearchFragment searchFt = (SearchFragment) mFragmentMn
					.findFragmentByTag("search");
			OffersFragment offersFt = (OffersFragment) mFragmentMn
					.findFragmentByTag("offers");
			MapFragment mapFt = (MapFragment) mFragmentMn
					.findFragmentByTag("map");

			OffersInfoFragment offersInfoFt = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info");

			OffersInfoFragment offersInfosearchFt = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info_search");

			OffersInfoSubFragment offersInfoSubFt = (OffersInfoSubFragment) mFragmentMn
					.findFragmentByTag("offers_info_sub");

			OffersInfoSubFragment offersInfoSearchSubFt = (OffersInfoSubFragment) mFragmentMn
					.findFragmentByTag("offers_info_search_sub");

			MallInfoFragment mallInfoFt = (MallInfoFragment) mFragmentMn
					.findFragmentByTag("mall_info");

			ParkInfoFragment parkInfoFt = (ParkInfoFragment) mFragmentMn
					.findFragmentByTag("park_info");

			QrCodeFragment qrInfoFt = (QrCodeFragment) mFragmentMn
					.findFragmentByTag("qr_info");

			MembershipFragment membershipInfoFt = (MembershipFragment) mFragmentMn
					.findFragmentByTag("membership_info");

			ShopFirstCategory shopFirstFt = (ShopFirstCategory) mFragmentMn
					.findFragmentByTag("shop_first_category");

			ShopSecondCategory shopSecondFt = (ShopSecondCategory) mFragmentMn
					.findFragmentByTag("shop_second_category");

			ShopSecondCategory shopSecondSearchFt = (ShopSecondCategory) mFragmentMn
					.findFragmentByTag("shop_second_category_search");

			ShopListFragment shopListFt = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list");

			ShopListFragment shopListSearchFt = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list_search");

			ShopInfoFragment shopInfoFt = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info");

			ElectronicCommerceFragment electronicCommerce = (ElectronicCommerceFragment) mFragmentMn
					.findFragmentByTag("electronic_commerce");

			ElectronicCommerceFragment electronicCommercesearch = (ElectronicCommerceFragment) mFragmentMn
					.findFragmentByTag("electronic_commerce_search");

			FoodElectronicCommerceFragment foodelectronicCommerce = (FoodElectronicCommerceFragment) mFragmentMn
					.findFragmentByTag("food_electronic_commerce");

			ShopInfoFragment shopInfo_searchFt = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info_search");

			EventsFragment eventsFt = (EventsFragment) mFragmentMn
					.findFragmentByTag("events_list");
			EventsInfoFragment eventsInfoFt = (EventsInfoFragment) mFragmentMn
					.findFragmentByTag("events_info");

			EventsInfoSubFragment eventsInfoSubFt = (EventsInfoSubFragment) mFragmentMn
					.findFragmentByTag("events_info_sub");

			FoodCategoaryFragment foodCategoryFt = (FoodCategoaryFragment) mFragmentMn
					.findFragmentByTag("food_category");

			FoodListFragment foodListFt = (FoodListFragment) mFragmentMn
					.findFragmentByTag("food_list");

			FoodInfoFragment foodInfoFt = (FoodInfoFragment) mFragmentMn
					.findFragmentByTag("food_info");

			LoadingFragment loadInfoFt = (LoadingFragment) mFragmentMn
					.findFragmentByTag("loading_page");

			BoCheFeagment bocheFt = (BoCheFeagment) mFragmentMn
					.findFragmentByTag("boche");

			RegistrationFragment reg = (RegistrationFragment) mFragmentMn
					.findFragmentByTag("Registration_page");

			DepartmentCategoryFragment departCategory = (DepartmentCategoryFragment) mFragmentMn
					.findFragmentByTag("department_category");

			DepartmentListFragment departmentList = (DepartmentListFragment) mFragmentMn
					.findFragmentByTag("department_list");

			DepartmentIntroductionFragment departmentIntroduction = (DepartmentIntroductionFragment) mFragmentMn
					.findFragmentByTag("department_introduction");

			ExpertInfoFragment expertInfoFragment = (ExpertInfoFragment) mFragmentMn
					.findFragmentByTag("expert_info");

			PersonalInfoFragment personalInfoFragment = (PersonalInfoFragment) mFragmentMn
					.findFragmentByTag("personal_info");

			ChangePwdFragment changePwdFragment = (ChangePwdFragment) mFragmentMn
					.findFragmentByTag("change_password");

			AppointmentReminderFragment appointmentReminderFragment = (AppointmentReminderFragment) mFragmentMn
					.findFragmentByTag("appointment_reninder");

			SelectionParkspaceFragment selectionParkSpaceFt = (SelectionParkspaceFragment) mFragmentMn
					.findFragmentByTag("selection_park_space");

			ParkingSpaceFragment parkingSpaceFt = (ParkingSpaceFragment) mFragmentMn
					.findFragmentByTag("parking_space");

			StoprecodingAPayFragment stoprecodingAPayFt = (StoprecodingAPayFragment) mFragmentMn
					.findFragmentByTag("stoprecording_a_pay");

			StoprecodingPayListFragment stoprecodingPayListFt = (StoprecodingPayListFragment) mFragmentMn
					.findFragmentByTag("stoprecording_n_pay");
			// Detach, unlike remove, keeps the fragment in the manager with its instance, so later
			// findFragmentByTag calls still return it and an attach can show it again.
			if (homeFt != null) {
				ft.detach(homeFt);
				homeFt.setDetach(true);
			}
			if (searchFt != null) {
				ft.detach(searchFt);
				searchFt.setDetach(true);
			}

			if (offersFt != null) {
				ft.detach(offersFt);
				offersFt.setDetach(true);
			}

			if (mapFt != null) {
				ft.detach(mapFt);
				mapFt.setDetach(true);
			}
			if (mallInfoFt != null) {
				ft.detach(mallInfoFt);
				mallInfoFt.setDetach(true);
			}
			if (parkInfoFt != null) {
				ft.detach(parkInfoFt);
				parkInfoFt.setDetach(true);
			}
			if (qrInfoFt != null) {
				ft.detach(qrInfoFt);
				qrInfoFt.setDetach(true);
			}
			if (membershipInfoFt != null) {
				ft.detach(membershipInfoFt);
				membershipInfoFt.setDetach(true);
			}

			if (shopFirstFt != null) {
				ft.detach(shopFirstFt);
				shopFirstFt.setDetach(true);
			}

			if (shopSecondFt != null) {
				ft.detach(shopSecondFt);
				shopSecondFt.setDetach(true);
			}
			if (shopSecondSearchFt != null) {
				ft.detach(shopSecondSearchFt);
				shopSecondSearchFt.setDetach(true);
			}

			if (shopListFt != null) {
				ft.detach(shopListFt);
				shopListFt.setDetach(true);
			}

			if (shopListSearchFt != null) {
				ft.detach(shopListSearchFt);
				shopListSearchFt.setDetach(true);
			}

			if (shopInfoFt != null) {
				ft.detach(shopInfoFt);
				shopInfoFt.setDetach(true);
			}
			if (electronicCommerce != null) {
				ft.detach(electronicCommerce);
				electronicCommerce.setDetach(true);
			}
			if (electronicCommercesearch != null) {
				ft.detach(electronicCommercesearch);
				electronicCommercesearch.setDetach(true);
			}

			if (foodelectronicCommerce != null) {
				ft.detach(foodelectronicCommerce);
				foodelectronicCommerce.setDetach(true);
			}

			if (shopInfo_searchFt != null) {
				ft.detach(shopInfo_searchFt);
				shopInfo_searchFt.setDetach(true);
			}

			if (eventsFt != null) {
				ft.detach(eventsFt);
				eventsFt.setDetach(true);
			}
			if (eventsInfoFt != null) {
				ft.detach(eventsInfoFt);
				eventsInfoFt.setDetach(true);
			}

			if (eventsInfoSubFt != null) {
				ft.detach(eventsInfoSubFt);
				eventsInfoSubFt.setDetach(true);
			}
			if (foodCategoryFt != null) {
				ft.detach(foodCategoryFt);
				foodCategoryFt.setDetach(true);
			}
			if (foodListFt != null) {
				ft.detach(foodListFt);
				foodListFt.setDetach(true);
			}
			if (foodInfoFt != null) {
				ft.detach(foodInfoFt);
				foodInfoFt.setDetach(true);
			}
			if (loadInfoFt != null) {
				ft.detach(loadInfoFt);
				loadInfoFt.setDetach(true);
			}
			if (bocheFt != null) {
				ft.detach(bocheFt);
				bocheFt.setDetach(true);
			}

			if (reg != null) {
				ft.detach(reg);
				reg.setDetach(true);
			}
			if (departCategory != null) {
				ft.detach(departCategory);
				departCategory.setDetach(true);
			}
			if (departmentList != null) {
				ft.detach(departmentList);
				departmentList.setDetach(true);
			}
			if (departmentIntroduction != null) {
				ft.detach(departmentIntroduction);
				departmentIntroduction.setDetach(true);
			}
			if (expertInfoFragment != null) {
				ft.detach(expertInfoFragment);
				expertInfoFragment.setDetach(true);
			}

			if (personalInfoFragment != null) {
				ft.detach(personalInfoFragment);
				personalInfoFragment.setDetach(true);
			}
			if (changePwdFragment != null) {
				ft.detach(changePwdFragment);
				changePwdFragment.setDetach(true);
			}
			if (appointmentReminderFragment != null) {
				ft.detach(appointmentReminderFragment);
				appointmentReminderFragment.setDetach(true);
			}
			if (selectionParkSpaceFt != null) {
				ft.detach(selectionParkSpaceFt);
				selectionParkSpaceFt.setDetach(true);
			}
			if (parkingSpaceFt != null) {
				ft.detach(parkingSpaceFt);
				parkingSpaceFt.setDetach(true);
			}
			if (stoprecodingAPayFt != null) {
				ft.detach(stoprecodingAPayFt);
				stoprecodingAPayFt.setDetach(true);
			}
			if (stoprecodingPayListFt != null) {
				ft.detach(stoprecodingPayListFt);
				stoprecodingPayListFt.setDetach(true);
			}

			if (offersInfoFt != null) {
				ft.detach(offersInfoFt);
				offersInfoFt.setDetach(true);
			}
			if (offersInfosearchFt != null) {
				ft.detach(offersInfosearchFt);
				offersInfosearchFt.setDetach(true);
			}
			if (offersInfoSubFt != null) {
				ft.detach(offersInfoSubFt);
				offersInfoSubFt.setDetach(true);
			}
			if (offersInfoSearchSubFt != null) {
				ft.detach(offersInfoSearchSubFt);
				offersInfoSearchSubFt.setDetach(true);
			}

			// The Home branch reuses the existing Home fragment by attach and resets every shelf
			// marker, so later shop, offers and map pages start from their default branches.
			if (tabTag.equalsIgnoreCase("home")) {
				mCurrentTab = HOME_TAB_IDX;
				if (homeFt == null) {
					HomeFragment f = new HomeFragment();
					f.setTitleController(mTitleController);
					f.setFragmentReplaceController(mFragmentController);
					f.setFragmentReplaceController(mFragmentController);
					ft.add(R.id.content, f, "home");
				} else {
					ft.attach(homeFt);
				}
				mSubTab = -1;
				mHomeSubTab = -1;
				moffersTab = 9;
				mMapSubTab = -1;
				mSearchShelfTab = -1;

			} else if (tabTag.equalsIgnoreCase("search")) {
				// The Search tab shows the events list, not SearchFragment. It is removed and
				// re-added each time so it starts fresh. Back from it goes to Home. mCurrentTab is
				// left as OnClickbtn set it.
				mSubTab = EVENTS_LIST_IDX;
				mHomeSubTab = EVENTS_LIST_IDX;
				EventsFragment events = (EventsFragment) mFragmentMn
						.findFragmentByTag("events_list");
				if (events != null) {
					ft.remove(events);
					events.setDetach(true);
				}
				events = EventsFragment.newInstance(null);
				events.setTitleController(mTitleController);
				events.setFragmentReplaceController(mFragmentController);
				events.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, events, "events_list");
				resetButtonBackground(SEARCH_TAB_IDX);
				mMapSubTab = -1;

			} else if (tabTag.equalsIgnoreCase("offers")) {
				// The Offers tab does not open the offers page. It shows a toast and then does the
				// same as the Home branch, so mCurrentTab ends as HOME_TAB_IDX and the Home icon
				// is highlighted.
				showToast("该功能暂未开放!");
				mCurrentTab = HOME_TAB_IDX;
				if (homeFt == null) {
					HomeFragment f = new HomeFragment();
					f.setTitleController(mTitleController);
					f.setFragmentReplaceController(mFragmentController);
					f.setFragmentReplaceController(mFragmentController);
					ft.add(R.id.content, f, "home");
				} else {
					ft.attach(homeFt);
				}
				mSubTab = -1;
				mHomeSubTab = -1;
				moffersTab = 9;
				mMapSubTab = -1;
				mSearchShelfTab = -1;

			} else if (tabTag.equalsIgnoreCase("map")) {
				// MAP_SUB_IDX is the value replaceMapFragment leaves in mMapSubTab.
				if (mMapSubTab == MAP_SUB_IDX) {
					mCurrentTab = MAP_TAB_IDX;
					// When the map was already opened and its fragment still exists, this returns
					// before ft.commit(). None of the detaches queued above are applied, and
					// switchBottomIcon and mBeforeTab are left unchanged.
					if (mapFt != null) {
						return;
					} else {
						MapFragment f = MapFragment.newInstance(null);
						f.setFragmentReplaceController(mFragmentController);
						f.setTitleController(mTitleController);
						ft.add(R.id.content, f, "map");
					}
					mHomeShelf = -100;
					moffersTab = 9;
					mMapSubTab = MAP_SUB_IDX;
				} else {
					// First visit, or the map was left since its last opening: attach or create
					// the map and mark it opened with MAP_SUB_IDX.
					mCurrentTab = MAP_TAB_IDX;
					if (mapFt == null) {
						MapFragment f = MapFragment.newInstance(null);
						f.setFragmentReplaceController(mFragmentController);
						f.setTitleController(mTitleController);
						ft.add(R.id.content, f, "map");
					} else {
						ft.attach(mapFt);
					}
					mHomeShelf = -100;
					moffersTab = 9;
					mMapSubTab = MAP_SUB_IDX;
				}
				// mSubTab becomes MAP_SUB_IDX rather than -1, so back on the Map tab takes the
				// MAP_SUB_IDX case of dispatchKeyEvent instead of the Home or exit logic.
				mSubTab = MAP_SUB_IDX;

				mSearchShelfTab = -1;
			}

			// commit() schedules the transaction for a later pass of the main loop. The icon and
			// field updates below take effect immediately, before the fragments actually change.
			ft.commit();
			// 图标内容发生改变
			switchBottomIcon(mCurrentTab);
			// Recorded after the switch, so dispatchKeyEvent sees the tab that is now showing.
			mBeforeTab = mCurrentTab;
		}
	}

	/**
	 * Sets all four indicator images to their unselected drawable, then sets the one at tabIndex
	 * to its selected drawable. An index outside 0 to 3, such as -1, leaves all four unselected.
	 * The views are found by the "image" tag that requestTabWidgetView sets.
	 */
	private void switchBottomIcon(int tabIndex) {
		View v = mTabWidget.getChildAt(0);
		if (v != null) {
			((ImageView) v.findViewWithTag("image"))
					.setImageResource(R.drawable.bottom_home_btn_n);
		}
		v = mTabWidget.getChildAt(1);
		if (v != null) {
			((ImageView) v.findViewWithTag("image"))
					.setImageResource(R.drawable.bottom_search_btn_n);
		}
		v = mTabWidget.getChildAt(2);
		if (v != null) {
			((ImageView) v.findViewWithTag("image"))
					.setImageResource(R.drawable.bottom_offers_btn_n);
		}
		v = mTabWidget.getChildAt(3);
		if (v != null) {
			((ImageView) v.findViewWithTag("image"))
					.setImageResource(R.drawable.bottom_map_btn_n);
		}
		if (tabIndex == HOME_TAB_IDX) {
			v = mTabWidget.getChildAt(0);
			if (v != null) {
				((ImageView) v.findViewWithTag("image"))
						.setImageResource(R.drawable.bottom_home_btn_s);
			}

		} else if (tabIndex == SEARCH_TAB_IDX) {
			v = mTabWidget.getChildAt(1);
			if (v != null) {
				((ImageView) v.findViewWithTag("image"))
						.setImageResource(R.drawable.bottom_search_btn_s);
			}

		} else if (tabIndex == OFFERS_TAB_IDX) {
			v = mTabWidget.getChildAt(2);
			if (v != null) {
				((ImageView) v.findViewWithTag("image"))
						.setImageResource(R.drawable.bottom_offers_btn_s);
			}

		} else if (tabIndex == MAP_TAB_IDX) {
			v = mTabWidget.getChildAt(3);
			if (v != null) {
				((ImageView) v.findViewWithTag("image"))
						.setImageResource(R.drawable.bottom_map_btn_s);
			}
		}
	}

	/**
	 * Returns true when the tag names the tab held in mCurrentTab. Example: "map" with mCurrentTab
	 * 3 gives true. The offers case gives false even on a match, so a repeated Offers tap is never
	 * skipped.
	 */
	private boolean isSameFragment(String tabTag) {
		boolean isSame = false;

		if (tabTag.equalsIgnoreCase("home") && mCurrentTab == HOME_TAB_IDX) {
			isSame = true;
		} else if (tabTag.equalsIgnoreCase("search")
				&& mCurrentTab == SEARCH_TAB_IDX) {
			isSame = true;
		} else if (tabTag.equalsIgnoreCase("offers")
				&& mCurrentTab == OFFERS_TAB_IDX) {
			isSame = false;
		} else if (tabTag.equalsIgnoreCase("map") && mCurrentTab == MAP_TAB_IDX) {
			isSame = true;
		}

		return isSame;
	}

	/**
	 * Same unselect-then-select pattern as switchBottomIcon, applied to the backgrounds of the
	 * four menu ImageViews. Any index other than 0, 1 or 2 highlights Map, including -1.
	 */
	private void resetButtonBackground(int index) {
		mHomeBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bottom_home_btn_n));
		mSearchBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bottom_search_btn_n));
		mOffersBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bottom_offers_btn_n));
		mMapBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bottom_map_btn_n));

		if (index == HOME_TAB_IDX) {
			mHomeBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_home_btn_s));
		} else if (index == SEARCH_TAB_IDX) {
			mSearchBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_search_btn_s));
		} else if (index == OFFERS_TAB_IDX) {
			mOffersBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_offers_btn_s));
		} else {
			mMapBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bottom_map_btn_s));
		}
	}

	/**
	 * Home → mall info. An existing mall_info fragment is reattached, so params only reach the
	 * page when it is first created; later visits show the earlier instance.
	 */
	private void replaceMallinfoFragment(Map<String, String> params) {
		mSubTab = MALL_INFO_IDX;
		mHomeSubTab = MALL_INFO_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		MallInfoFragment mallInfo = (MallInfoFragment) mFragmentMn
				.findFragmentByTag("mall_info");
		if (mallInfo != null) {
			ft.attach(mallInfo);
		} else {
			mallInfo = MallInfoFragment.newInstance(params);
			mallInfo.setTitleController(mTitleController);
			mallInfo.setFragmentReplaceController(mFragmentController);
			mallInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, mallInfo, "mall_info");
		}
		ft.commit();
	}

	/**
	 * Home → loading page. The controller passes null params, and an existing instance is
	 * reattached.
	 */
	private void replaceLoadingPageFragment(Map<String, String> params) {
		mSubTab = LOADING_PAGE_IDX;
		mHomeSubTab = LOADING_PAGE_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		LoadingFragment loading = (LoadingFragment) mFragmentMn
				.findFragmentByTag("loading_page");
		if (loading != null) {
			ft.attach(loading);
		} else {
			loading = LoadingFragment.newInstance(params);
			loading.setTitleController(mTitleController);
			loading.setFragmentReplaceController(mFragmentController);
			loading.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, loading, "loading_page");
		}
		ft.commit();
	}

	/**
	 * Loading → registration. Both pages are detached rather than removed, so
	 * replaceRegToLoadFragment can switch back to the same loading instance.
	 */
	private void replaceLoadToRegFragment(Map<String, String> params) {
		mSubTab = REGISTRATION_PAGE_IDX;
		mHomeSubTab = REGISTRATION_PAGE_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		LoadingFragment loading = (LoadingFragment) mFragmentMn
				.findFragmentByTag("loading_page");
		if (loading != null) {
			ft.detach(loading);
			loading.setDetach(true);
		}
		RegistrationFragment reg = (RegistrationFragment) mFragmentMn
				.findFragmentByTag("Registration_page");
		if (reg != null) {
			ft.attach(reg);
		} else {
			reg = RegistrationFragment.newInstance(params);
			reg.setTitleController(mTitleController);
			reg.setFragmentReplaceController(mFragmentController);
			reg.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, reg, "Registration_page");
		}
		ft.commit();
	}

	/**
	 * Registration → loading. It serves both the forward move and the back route from registration
	 * in dispatchKeyEvent and mFragmentBackController.
	 */
	private void replaceRegToLoadFragment(Map<String, String> params) {
		mSubTab = LOADING_PAGE_IDX;
		mHomeSubTab = LOADING_PAGE_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		RegistrationFragment reg = (RegistrationFragment) mFragmentMn
				.findFragmentByTag("Registration_page");
		if (reg != null) {
			ft.detach(reg);
			reg.setDetach(true);
		}
		LoadingFragment loading = (LoadingFragment) mFragmentMn
				.findFragmentByTag("loading_page");
		if (loading != null) {
			ft.attach(loading);
		} else {
			loading = LoadingFragment.newInstance(params);
			loading.setTitleController(mTitleController);
			loading.setFragmentReplaceController(mFragmentController);
			loading.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, loading, "loading_page");
		}
		ft.commit();
	}

	/**
	 * Home → park info. An existing park_info page is reattached; backToParkInfoFragment returns
	 * to the same instance later.
	 */
	private void replaceParkinfoFragment(Map<String, String> params) {

		mSubTab = PARK_INFO_IDX;
		mHomeSubTab = PARK_INFO_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		ParkInfoFragment parkInfo = (ParkInfoFragment) mFragmentMn
				.findFragmentByTag("park_info");
		if (parkInfo != null) {
			ft.attach(parkInfo);
		} else {
			parkInfo = ParkInfoFragment.newInstance(params);
			parkInfo.setTitleController(mTitleController);
			parkInfo.setFragmentReplaceController(mFragmentController);
			parkInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, parkInfo, "park_info");
		}
		ft.commit();
	}

	/**
	 * Space selection → parking space. The selection page is detached so
	 * backToSelectionParkingSpaceFragment can attach it again; an existing parking_space page is
	 * reused.
	 */
	private void replaceParkingSpaceFragment(Map<String, String> params) {

		mSubTab = PARKING_SPACE_IDX;
		mHomeSubTab = PARKING_SPACE_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		SelectionParkspaceFragment selectionParkSpace = (SelectionParkspaceFragment) mFragmentMn
				.findFragmentByTag("selection_park_space");
		if (selectionParkSpace != null) {
			ft.detach(selectionParkSpace);
			selectionParkSpace.setDetach(true);
		}
		ParkingSpaceFragment parkingSpace = (ParkingSpaceFragment) mFragmentMn
				.findFragmentByTag("parking_space");
		if (parkingSpace != null) {
			ft.attach(parkingSpace);
		} else {
			parkingSpace = ParkingSpaceFragment.newInstance(params);
			parkingSpace.setTitleController(mTitleController);
			parkingSpace.setFragmentReplaceController(mFragmentController);
			parkingSpace.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, parkingSpace, "parking_space");
		}
		ft.commit();
	}

	/**
	 * Returns to the search page from the search-branch page that mSubTab names, detaching that
	 * page by its "_search" tag. When mSubTab matches none of the cases, for example
	 * EVENTS_LIST_IDX, nothing is detached and mSubTab keeps its value.
	 */
	private void replaceSearchFragment() {
		mShopinfoBackwho = "search";
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		// The outgoing page is chosen from mSubTab's value before it changes. Each matching case
		// then sets mSubTab to SEARCH_TAB_IDX, whose back route is backToHomeFragment.
		if (mSubTab == SHOP_INFO_IDX) {
			mSubTab = SEARCH_TAB_IDX;
			ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info_search");
			if (shopinfo != null) {
				ft.detach(shopinfo);
				shopinfo.setDetach(true);
			}
		} else if (mSubTab == SHOP_SECOND_CATEGORY_IDX) {
			mSubTab = SEARCH_TAB_IDX;
			ShopSecondCategory shopSecond = (ShopSecondCategory) mFragmentMn
					.findFragmentByTag("shop_second_category_search");
			if (shopSecond != null) {
				ft.detach(shopSecond);
				shopSecond.setDetach(true);
			}
		} else if (mSubTab == SHOP_LIST_IDX) {
			mSubTab = SEARCH_TAB_IDX;
			ShopListFragment shoplist = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list_search");
			if (shoplist != null) {
				ft.detach(shoplist);
				shoplist.setDetach(true);
			}
		} else if (mSubTab == OFFERS_INFO_SUB_IDX) {
			mSubTab = SEARCH_TAB_IDX;
			OffersInfoSubFragment offersinfosubsearch = (OffersInfoSubFragment) mFragmentMn
					.findFragmentByTag("offers_info_search_sub");
			if (offersinfosubsearch != null) {
				ft.detach(offersinfosubsearch);
				offersinfosubsearch.setDetach(true);
			}
		} else if (mSubTab == OFFERS_INFO_IDX) {
			mSubTab = SEARCH_TAB_IDX;
			OffersInfoFragment offersinfo = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info_search");
			if (offersinfo != null) {
				ft.detach(offersinfo);
				offersinfo.setDetach(true);
			}
		} else if (mSubTab == HOME_TAB_IDX) {
			mSubTab = SEARCH_TAB_IDX;
			HomeFragment homeFt = (HomeFragment) mFragmentMn
					.findFragmentByTag("home");
			if (homeFt != null) {
				ft.detach(homeFt);
				homeFt.setDetach(true);
			}
		}
		// An existing search page is reattached, and its onResume is called directly on the
		// instance; only a newly created one is wired with the controllers.
		SearchFragment search = (SearchFragment) mFragmentMn
				.findFragmentByTag("search");
		if (search != null) {
			ft.attach(search);
			search.setDetach(true);
			search.onResume();
		} else {
			SearchFragment newSearch = SearchFragment.newInstance(null);
			newSearch.setTitleController(mTitleController);
			newSearch.setFragmentReplaceController(mFragmentController);
			newSearch.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, newSearch, "search");
		}
		// Marks the search shelf. Back presses from later shop or offers pages see mSearchShelfTab
		// == SEARCH_TAB_IDX and route back here.
		ft.commit();
		resetButtonBackground(SEARCH_TAB_IDX);
		mSearchShelfTab = SEARCH_TAB_IDX;
		mSearchSubTab = -1;

	}

	/**
	 * Opens search from Home. params are used only when the search fragment is first created.
	 * It marks the search shelf, so back from the result pages returns here; Home stays highlighted.
	 */
	private void replaceHomeToSearchFragment(Map<String, String> params) {

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		mSubTab = SEARCH_TAB_IDX;
		mSearchShelfTab = SEARCH_TAB_IDX;
		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}

		SearchFragment search = (SearchFragment) mFragmentMn
				.findFragmentByTag("search");
		if (search != null) {
			ft.attach(search);
			search.setDetach(true);
			search.onResume();
		} else {
			search = SearchFragment.newInstance(params);
			search.setTitleController(mTitleController);
			search.setFragmentReplaceController(mFragmentController);
			search.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, search, "search");
		}

		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);
		mSearchSubTab = -1;
	}

	/**
	 * Home → first category. Any existing instance is removed and a new one is built from
	 * newInstance(null), so the page starts fresh on each visit. The controller sets mHomeShelf to
	 * HOMESHELF_IDX after this returns.
	 */
	private void replaceShopFirstCategoryFragment() {
		mSubTab = SHOP_FIRST_CATEGORY_IDX;
		mHomeSubTab = SHOP_FIRST_CATEGORY_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}

		ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
				.findFragmentByTag("shop_first_category");
		// remove, unlike detach, drops the old instance from the manager, so the add below can
		// reuse the same tag without finding the old page later.
		if (shopFirst != null) {
			ft.remove(shopFirst);
			shopFirst.setDetach(true);
		}
		shopFirst = ShopFirstCategory.newInstance(null);
		shopFirst.setTitleController(mTitleController);
		shopFirst.setFragmentReplaceController(mFragmentController);
		shopFirst.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, shopFirst, "shop_first_category");

		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);
	}

	/**
	 * Opens a second category page built from params. With mHomeShelf equal to HOMESHELF_IDX it
	 * uses the "shop_second_category" tag and highlights Home; with any other value it uses
	 * "shop_second_category_search" and highlights Search. Example: home → shop_first_category
	 * sets 1000, so a category tap lands in the else branch.
	 */
	private void replaceShopSecondCategoryFragment(Map<String, String> params) {
		if (mHomeShelf != HOMESHELF_IDX) {
			mSubTab = SHOP_SECOND_CATEGORY_IDX;

			mShopinfoBackwho = "shop_first_category";
			// The search branch updates mSearchSubTab and leaves mHomeSubTab unchanged.
			mSearchSubTab = SEARCH_SECOND_IDX;
			mSaveShopSecBackName = "shop_first_category";

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
					.findFragmentByTag("shop_first_category");
			if (shopFirst != null) {
				ft.detach(shopFirst);
				shopFirst.setDetach(true);
			}
			ShopSecondCategory shopSecond = (ShopSecondCategory) mFragmentMn
					.findFragmentByTag("shop_second_category_search");
			if (shopSecond != null) {
				ft.remove(shopSecond);
				shopSecond.setDetach(true);
			}
			shopSecond = ShopSecondCategory.newInstance(params);
			shopSecond.setTitleController(mTitleController);
			shopSecond.setFragmentReplaceController(mFragmentController);
			shopSecond.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopSecond, "shop_second_category_search");

			ft.commit();
			resetButtonBackground(SEARCH_TAB_IDX);
		} else {
			mHomeShelf = HOMESHELF_IDX;
			mSubTab = SHOP_SECOND_CATEGORY_IDX;
			mHomeSubTab = SHOP_SECOND_CATEGORY_IDX;

			mShopinfoBackwho = "shop_first_category";
			mSaveShopSecBackName = "shop_first_category";

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
					.findFragmentByTag("shop_first_category");
			if (shopFirst != null) {
				ft.detach(shopFirst);
				shopFirst.setDetach(true);
			}
			ShopSecondCategory shopSecond = (ShopSecondCategory) mFragmentMn
					.findFragmentByTag("shop_second_category");
			if (shopSecond != null) {
				ft.remove(shopSecond);
				shopSecond.setDetach(true);
			}
			shopSecond = ShopSecondCategory.newInstance(params);
			shopSecond.setTitleController(mTitleController);
			shopSecond.setFragmentReplaceController(mFragmentController);
			shopSecond.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopSecond, "shop_second_category");

			ft.commit();
			resetButtonBackground(HOME_TAB_IDX);
		}
	}

	/**
	 * Opens a shop list from currentTag, which is expected to be "shop_first_category",
	 * "shop_second_category" or "search"; any other tag detaches nothing. The branch depends on
	 * mHomeShelf, and the list is rebuilt from params each time.
	 */
	private void replaceShopListFragment(String currentTag,
			Map<String, String> params) {

		if (mHomeShelf != HOMESHELF_IDX) {
			mSubTab = SHOP_LIST_IDX;
			mSearchSubTab = SEARCH_LIST_IDX;
			// "search" is not stored as the list's origin. Back from a list opened from search is
			// routed by mSearchShopListBackWho instead.
			if (!currentTag.equals("search")) {
				mShopListBackwho = currentTag;
			}

			FragmentTransaction ft = mFragmentMn.beginTransaction();
			if (currentTag.equals("shop_first_category")) {
				ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
						.findFragmentByTag("shop_first_category");
				if (shopFirst != null) {
					ft.detach(shopFirst);
					shopFirst.setDetach(true);
				}
			} else if (currentTag.equals("shop_second_category")) {
				ShopSecondCategory shopSecond = (ShopSecondCategory) mFragmentMn
						.findFragmentByTag("shop_second_category_search");
				if (shopSecond != null) {
					ft.detach(shopSecond);
					shopSecond.setDetach(true);
				}
			} else if (currentTag.equals("search")) {
				SearchFragment search = (SearchFragment) mFragmentMn
						.findFragmentByTag("search");
				if (search != null) {
					ft.detach(search);
					search.setDetach(true);
				}
				// Marks that this list came straight from search, so the shop_list back route
				// calls replaceSearchFragment rather than backToShopSecondFragment.
				mSearchShopListBackWho = SHOP_SECOND_CATEGORY_IDX;
			}

			// Any previous list is removed, not reused, so each visit shows the list for the new
			// params.
			ShopListFragment shopList = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list_search");
			if (shopList != null) {
				ft.remove(shopList);
				shopList.setDetach(true);
			}
			shopList = ShopListFragment.newInstance(params);
			shopList.setTitleController(mTitleController);
			shopList.setFragmentReplaceController(mFragmentController);
			shopList.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopList, "shop_list_search");

			ft.commit();
			resetButtonBackground(SEARCH_TAB_IDX);
		} else {
			mSubTab = SHOP_LIST_IDX;
			mHomeSubTab = SHOP_LIST_IDX;
			if (!currentTag.equals("search")) {
				mShopListBackwho = currentTag;
			}

			FragmentTransaction ft = mFragmentMn.beginTransaction();
			if (currentTag.equals("shop_first_category")) {
				ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
						.findFragmentByTag("shop_first_category");
				if (shopFirst != null) {
					ft.detach(shopFirst);
					shopFirst.setDetach(true);
				}
			} else if (currentTag.equals("shop_second_category")) {
				ShopSecondCategory shopSecond = (ShopSecondCategory) mFragmentMn
						.findFragmentByTag("shop_second_category");
				if (shopSecond != null) {
					ft.detach(shopSecond);
					shopSecond.setDetach(true);
				}
			}
			ShopListFragment shopList = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list");
			if (shopList != null) {
				ft.remove(shopList);
				shopList.setDetach(true);
			}
			shopList = ShopListFragment.newInstance(params);
			shopList.setTitleController(mTitleController);
			shopList.setFragmentReplaceController(mFragmentController);
			shopList.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopList, "shop_list");

			ft.commit();
			resetButtonBackground(SEARCH_TAB_IDX);

		}
	}

	/**
	 * Shop list → shop info on either shelf. The list is detached so back can reattach it, and the
	 * info page is rebuilt from params.
	 */
	private void replaceShopInfoFragment(Map<String, String> params) {

		if (mHomeShelf != HOMESHELF_IDX) {
			// SHOP_LIST_IDX makes the back handlers call backToShopListFragment instead of
			// replaceSearchFragment.
			mSearchShopInfoBackWho = SHOP_LIST_IDX;
			mSubTab = SHOP_INFO_IDX;
			mSearchSubTab = SEARCH_SHOPINFO_IDX;
			mShopinfoBackwho = "shop_list";
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			ShopListFragment shopList = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list_search");
			if (shopList != null) {
				ft.detach(shopList);
				shopList.setDetach(true);
			}
			ShopInfoFragment shopInfo = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info_search");
			if (shopInfo != null) {
				ft.remove(shopInfo);
				shopInfo.setDetach(true);
			}
			shopInfo = ShopInfoFragment.newInstance(params);
			shopInfo.setTitleController(mTitleController);
			shopInfo.setFragmentReplaceController(mFragmentController);
			shopInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopInfo, "shop_info_search");

			ft.commit();
			resetButtonBackground(SEARCH_TAB_IDX);
		} else {
			mSubTab = SHOP_INFO_IDX;
			mHomeSubTab = SHOP_INFO_IDX;
			mHomeShelf = HOMESHELF_IDX;
			mShopinfoBackwho = "shop_list";
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			ShopListFragment shopList = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list");
			if (shopList != null) {
				ft.detach(shopList);
				shopList.setDetach(true);
			}
			ShopInfoFragment shopInfo = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info");
			if (shopInfo != null) {
				ft.remove(shopInfo);
				shopInfo.setDetach(true);
			}
			shopInfo = ShopInfoFragment.newInstance(params);
			shopInfo.setTitleController(mTitleController);
			shopInfo.setFragmentReplaceController(mFragmentController);
			shopInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopInfo, "shop_info");

			ft.commit();
			resetButtonBackground(HOME_TAB_IDX);
		}
	}

	/**
	 * Shop info → e-commerce page. It detaches shop info under the current shelf's tag and
	 * rebuilds the e-commerce page. On back, backToShopInfoFragment reads mSubTab ==
	 * ELECTRONIC_COMMERCE_IDX to know which page to detach.
	 */
	private void replaceElectronicCommerceFragment(Map<String, String> params) {
		if (mHomeShelf != HOMESHELF_IDX) {
			mSubTab = ELECTRONIC_COMMERCE_IDX;

			mSearchSubTab = ELECTRONIC_COMMERCE_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();
			ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info_search");
			if (shopinfo != null) {
				ft.detach(shopinfo);
				shopinfo.setDetach(true);
			}
			ElectronicCommerceFragment electronicCommerce = (ElectronicCommerceFragment) mFragmentMn
					.findFragmentByTag("electronic_commerce_search");
			if (electronicCommerce != null) {
				ft.remove(electronicCommerce);
				electronicCommerce.setDetach(true);
			}
			electronicCommerce = ElectronicCommerceFragment.newInstance(params);
			electronicCommerce.setTitleController(mTitleController);
			electronicCommerce.setFragmentReplaceController(mFragmentController);
			electronicCommerce.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, electronicCommerce, "electronic_commerce_search");

			ft.commit();
			resetButtonBackground(SEARCH_TAB_IDX);
		} else {
			mSubTab = ELECTRONIC_COMMERCE_IDX;
			mHomeSubTab = ELECTRONIC_COMMERCE_IDX;
			mHomeShelf = HOMESHELF_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();
			ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info");
			if (shopinfo != null) {
				ft.detach(shopinfo);
				shopinfo.setDetach(true);
			}

			ElectronicCommerceFragment electronicCommerce = (ElectronicCommerceFragment) mFragmentMn
					.findFragmentByTag("electronic_commerce");
			if (electronicCommerce != null) {
				ft.remove(electronicCommerce);
				electronicCommerce.setDetach(true);
			}
			electronicCommerce = ElectronicCommerceFragment.newInstance(params);
			electronicCommerce.setTitleController(mTitleController);
			electronicCommerce.setFragmentReplaceController(mFragmentController);
			electronicCommerce.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, electronicCommerce, "electronic_commerce");

			ft.commit();
			resetButtonBackground(HOME_TAB_IDX);

		}

	}

	/**
	 * Food info → its e-commerce page. There is a single branch, and it sets mHomeShelf to
	 * HOMESHELF_IDX; on back, backToFoodInfoFragment detaches this page by the mSubTab
	 * FOOD_ELECTRONIC_COMMERCE_IDX.
	 */
	private void replaceFoodToElectronicCommerceFragment(
			Map<String, String> params) {

		mSubTab = FOOD_ELECTRONIC_COMMERCE_IDX;
		mHomeSubTab = FOOD_ELECTRONIC_COMMERCE_IDX;
		mHomeShelf = HOMESHELF_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		FoodInfoFragment foodinfo = (FoodInfoFragment) mFragmentMn
				.findFragmentByTag("food_info");
		if (foodinfo != null) {
			ft.detach(foodinfo);
			foodinfo.setDetach(true);
		}
		FoodElectronicCommerceFragment foodelectronicCommerce = (FoodElectronicCommerceFragment) mFragmentMn
				.findFragmentByTag("food_electronic_commerce");
		if (foodelectronicCommerce != null) {
			ft.remove(foodelectronicCommerce);
			foodelectronicCommerce.setDetach(true);
		}
		foodelectronicCommerce = FoodElectronicCommerceFragment
				.newInstance(params);
		foodelectronicCommerce.setTitleController(mTitleController);
		foodelectronicCommerce.setFragmentReplaceController(mFragmentController);
		foodelectronicCommerce.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, foodelectronicCommerce, "food_electronic_commerce");

		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);

	}

	/**
	 * Park info → space selection. Park info is detached so backToParkInfoFragment can attach it
	 * again, and any earlier selection page is removed before a new one is added.
	 */
	private void replaceSelectionParkSpaceFragment(Map<String, String> params) {
		mSubTab = SELECTION_PARKING_IDX;
		mHomeSubTab = SELECTION_PARKING_IDX;
		mHomeShelf = HOMESHELF_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		ParkInfoFragment parkInfoFragment = (ParkInfoFragment) mFragmentMn
				.findFragmentByTag("park_info");
		if (parkInfoFragment != null) {
			ft.detach(parkInfoFragment);
			parkInfoFragment.setDetach(true);
		}
		SelectionParkspaceFragment selectionParkspaceFragment = (SelectionParkspaceFragment) mFragmentMn
				.findFragmentByTag("selection_park_space");
		if (selectionParkspaceFragment != null) {
			ft.remove(selectionParkspaceFragment);
			selectionParkspaceFragment.setDetach(true);
		}
		selectionParkspaceFragment = SelectionParkspaceFragment
				.newInstance(params);
		selectionParkspaceFragment.setTitleController(mTitleController);
		selectionParkspaceFragment.setFragmentReplaceController(mFragmentController);
		selectionParkspaceFragment.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, selectionParkspaceFragment, "selection_park_space");

		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);

	}

	/**
	 * Parking space → parking records list with the "stoprecording_n_pay" tag. The parking space
	 * page is detached for backToParkingSpaceFragment to reattach.
	 */
	private void replaceStopRecodingListFragment(Map<String, String> params) {
		mSubTab = STOPRECODINGPAY_LIST_IDX;
		mHomeSubTab = STOPRECODINGPAY_LIST_IDX;
		mHomeShelf = HOMESHELF_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		ParkingSpaceFragment parkingSpaceFragment = (ParkingSpaceFragment) mFragmentMn
				.findFragmentByTag("parking_space");
		if (parkingSpaceFragment != null) {
			ft.detach(parkingSpaceFragment);
			parkingSpaceFragment.setDetach(true);
		}
		StoprecodingPayListFragment stoprecodingPayListFragment = (StoprecodingPayListFragment) mFragmentMn
				.findFragmentByTag("stoprecording_n_pay");
		if (stoprecodingPayListFragment != null) {
			ft.remove(stoprecodingPayListFragment);
			stoprecodingPayListFragment.setDetach(true);
		}
		stoprecodingPayListFragment = StoprecodingPayListFragment
				.newInstance(params);
		stoprecodingPayListFragment.setTitleController(mTitleController);
		stoprecodingPayListFragment.setFragmentReplaceController(mFragmentController);
		stoprecodingPayListFragment.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, stoprecodingPayListFragment, "stoprecording_n_pay");

		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);

	}

	/**
	 * Parking space → pay page. It follows the same detach, remove and add pattern as the records
	 * list.
	 */
	private void replaceStoprecodingAPayFragment(Map<String, String> params) {
		mSubTab = STOPRECODINGAPAY_IDX;
		mHomeSubTab = STOPRECODINGAPAY_IDX;
		mHomeShelf = HOMESHELF_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		ParkingSpaceFragment parkingSpaceFragment = (ParkingSpaceFragment) mFragmentMn
				.findFragmentByTag("parking_space");
		if (parkingSpaceFragment != null) {
			ft.detach(parkingSpaceFragment);
			parkingSpaceFragment.setDetach(true);
		}
		StoprecodingAPayFragment stoprecodingAPayFragment = (StoprecodingAPayFragment) mFragmentMn
				.findFragmentByTag("stoprecording_a_pay");
		if (stoprecodingAPayFragment != null) {
			ft.remove(stoprecodingAPayFragment);
			stoprecodingAPayFragment.setDetach(true);
		}
		stoprecodingAPayFragment = StoprecodingAPayFragment.newInstance(params);
		stoprecodingAPayFragment.setTitleController(mTitleController);
		stoprecodingAPayFragment.setFragmentReplaceController(mFragmentController);
		stoprecodingAPayFragment.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, stoprecodingAPayFragment, "stoprecording_a_pay");

		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);

	}

	/**
	 * Loading page → food category, rebuilt each time, with the Offers button highlighted. The
	 * food category is also the parent page for the personal info, password and appointment pages.
	 */
	private void replaceFoodCategoryFragment() {
		mSubTab = FOOD_CATEGORY_IDX;
		mHomeSubTab = FOOD_CATEGORY_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		LoadingFragment loading = (LoadingFragment) mFragmentMn
				.findFragmentByTag("loading_page");
		if (loading != null) {
			ft.detach(loading);
			loading.setDetach(true);
		}

		FoodCategoaryFragment foodFirst = (FoodCategoaryFragment) mFragmentMn
				.findFragmentByTag("food_category");
		if (foodFirst != null) {
			ft.remove(foodFirst);
			foodFirst.setDetach(true);
		}
		foodFirst = FoodCategoaryFragment.newInstance(null);
		foodFirst.setTitleController(mTitleController);
		foodFirst.setFragmentReplaceController(mFragmentController);
		foodFirst.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, foodFirst, "food_category");

		ft.commit();
		// The menu highlight is set here, but switchBottomIcon is not called, so the tab indicator
		// keeps its previous state.
		resetButtonBackground(OFFERS_TAB_IDX);
	}

	/**
	 * Food category → food list. The category is detached so backToFoodCategoryFragment can
	 * reattach it; the menu highlight is left unchanged.
	 */
	private void replaceFoodListFragment(Map<String, String> params) {
		mSubTab = FOOD_LIST_IDX;
		mHomeShelf = HOMESHELF_IDX;
		mHomeSubTab = FOOD_LIST_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		FoodCategoaryFragment foodFirst = (FoodCategoaryFragment) mFragmentMn
				.findFragmentByTag("food_category");
		if (foodFirst != null) {
			ft.detach(foodFirst);
			foodFirst.setDetach(true);
		}
		FoodListFragment foodList = (FoodListFragment) mFragmentMn
				.findFragmentByTag("food_list");
		if (foodList != null) {
			ft.remove(foodList);
			foodList.setDetach(true);
		}
		foodList = FoodListFragment.newInstance(params);
		foodList.setTitleController(mTitleController);
		foodList.setFragmentReplaceController(mFragmentController);
		foodList.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, foodList, "food_list");

		ft.commit();

	}

	/**
	 * Food list → food info, rebuilt from params. The list is detached for backToFoodListFragment.
	 */
	private void replaceFoodInfoFragment(Map<String, String> params) {
		mSubTab = FOOD_INFO_IDX;
		mHomeSubTab = FOOD_INFO_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		FoodListFragment foodList = (FoodListFragment) mFragmentMn
				.findFragmentByTag("food_list");
		if (foodList != null) {
			ft.detach(foodList);
			foodList.setDetach(true);
		}
		FoodInfoFragment foodInfo = (FoodInfoFragment) mFragmentMn
				.findFragmentByTag("food_info");
		if (foodInfo != null) {
			ft.remove(foodInfo);
			foodInfo.setDetach(true);
		}
		foodInfo = FoodInfoFragment.newInstance(params);
		foodInfo.setTitleController(mTitleController);
		foodInfo.setFragmentReplaceController(mFragmentController);
		foodInfo.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, foodInfo, "food_info");

		ft.commit();

	}

	/**
	 * Home or map → QR page. Both Home and the map are detached, since either can be the current
	 * page; an existing QR page is reattached.
	 */
	private void replaceQRInfoFragment(Map<String, String> params) {
		mSubTab = QR_INFO_IDX;
		mHomeSubTab = QR_INFO_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		// The map fragment is looked up under its single tag "map".
		MapFragment map = (MapFragment) mFragmentMn.findFragmentByTag("map");
		if (map != null) {
			ft.detach(map);
			map.setDetach(true);
		}
		QrCodeFragment qrInfo = (QrCodeFragment) mFragmentMn
				.findFragmentByTag("qr_info");
		if (qrInfo == null) {
			qrInfo = QrCodeFragment.newInstance(params);
			qrInfo.setTitleController(mTitleController);
			qrInfo.setFragmentReplaceController(mFragmentController);
			qrInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, qrInfo, "qr_info");
		} else {
			ft.attach(qrInfo);
		}
		ft.commit();
	}

	/**
	 * Home → membership. An existing instance is reattached, so params only affect a newly created
	 * page.
	 */
	private void replaceMembershipFragment(Map<String, String> params) {
		mSubTab = MEMBERSHIP_INFO_IDX;
		mHomeSubTab = MEMBERSHIP_INFO_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		MembershipFragment membershipInfo = (MembershipFragment) mFragmentMn
				.findFragmentByTag("membership_info");
		if (membershipInfo != null) {
			ft.attach(membershipInfo);
		} else {
			membershipInfo = MembershipFragment.newInstance(params);
			membershipInfo.setTitleController(mTitleController);
			membershipInfo.setFragmentReplaceController(mFragmentController);
			membershipInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, membershipInfo, "membership_info");
		}
		ft.commit();
	}

	/**
	 * Membership → boche. Membership is detached, not removed, so backToMemberShipFragment can
	 * attach the same instance.
	 */
	private void replaceBoCheFragment(Map<String, String> params) {
		mSubTab = BOCHE_INFO_IDX;
		mHomeSubTab = BOCHE_INFO_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		MembershipFragment membership = (MembershipFragment) mFragmentMn
				.findFragmentByTag("membership_info");
		if (membership != null) {
			ft.detach(membership);
			membership.setDetach(true);
		}
		BoCheFeagment boche = (BoCheFeagment) mFragmentMn
				.findFragmentByTag("boche");
		if (boche != null) {
			ft.remove(boche);
			boche.setDetach(true);
		}
		boche = BoCheFeagment.newInstance(params);
		boche.setTitleController(mTitleController);
		boche.setFragmentReplaceController(mFragmentController);
		boche.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, boche, "boche");

		ft.commit();
	}

	/**
	 * Boche → membership. It sets mSubTab back to MEMBERSHIP_INFO_IDX so the next back goes Home.
	 */
	private void backToMemberShipFragment() {
		mSubTab = MEMBERSHIP_INFO_IDX;
		mHomeSubTab = MEMBERSHIP_INFO_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		BoCheFeagment boche = (BoCheFeagment) mFragmentMn
				.findFragmentByTag("boche");
		if (boche != null) {
			ft.detach(boche);
			boche.setDetach(true);
		}
		MembershipFragment membership = (MembershipFragment) mFragmentMn
				.findFragmentByTag("membership_info");
		if (membership == null) {
			FoodListFragment f = new FoodListFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "membership_info");
		} else {
			ft.attach(membership);
		}
		ft.commit();
	}

	/**
	 * Home → events list, rebuilt from params. The Search button is highlighted, matching
	 * doChangeTab's search branch, which shows the same page.
	 */
	private void replaceEventsFragment(Map<String, String> params) {
		mSubTab = EVENTS_LIST_IDX;
		mHomeSubTab = EVENTS_LIST_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		EventsFragment events = (EventsFragment) mFragmentMn
				.findFragmentByTag("events_list");
		if (events != null) {
			ft.remove(events);
			events.setDetach(true);
		}
		events = EventsFragment.newInstance(params);
		events.setTitleController(mTitleController);
		events.setFragmentReplaceController(mFragmentController);
		events.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, events, "events_list");
		ft.commit();
		// Only the menu highlight changes; the tab indicator and mCurrentTab stay as they were.
		resetButtonBackground(SEARCH_TAB_IDX);
	}

	/**
	 * Events list → department category page. The mSubTab value EVENTS_INFO_IDX is what
	 * dispatchKeyEvent maps to backToEventsFragment.
	 */
	private void replaceEventsInfoFragment(Map<String, String> params) {
		mSubTab = EVENTS_INFO_IDX;
		mHomeSubTab = EVENTS_INFO_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		EventsFragment events = (EventsFragment) mFragmentMn
				.findFragmentByTag("events_list");
		if (events != null) {
			ft.detach(events);
			events.setDetach(true);
		}
		DepartmentCategoryFragment departmentCategory = (DepartmentCategoryFragment) mFragmentMn
				.findFragmentByTag("department_category");
		if (departmentCategory != null) {
			ft.remove(departmentCategory);
			departmentCategory.setDetach(true);
		}
		departmentCategory = DepartmentCategoryFragment.newInstance(params);
		departmentCategory.setTitleController(mTitleController);
		departmentCategory.setFragmentReplaceController(mFragmentController);
		departmentCategory.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, departmentCategory, "department_category");
		ft.commit();
	}

	/**
	 * Department category → department list. The category is detached so
	 * backToDepartmentCategoryFragment can reattach it.
	 */
	private void replaceDepCatToDepListFragment(Map<String, String> params) {
		mSubTab = EVENTS_INFO_SUB_IDX;
		mHomeSubTab = EVENTS_INFO_SUB_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		DepartmentCategoryFragment departmentCategory = (DepartmentCategoryFragment) mFragmentMn
				.findFragmentByTag("department_category");
		if (departmentCategory != null) {
			ft.detach(departmentCategory);
			departmentCategory.setDetach(true);
		}
		DepartmentListFragment departmentList = (DepartmentListFragment) mFragmentMn
				.findFragmentByTag("department_list");
		if (departmentList != null) {
			ft.remove(departmentList);
			departmentList.setDetach(true);
		}
		departmentList = DepartmentListFragment.newInstance(params);
		departmentList.setTitleController(mTitleController);
		departmentList.setFragmentReplaceController(mFragmentController);
		departmentList.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, departmentList, "department_list");
		ft.commit();
	}

	/**
	 * Department list → department introduction. The list is detached for backToDepListFragment.
	 */
	private void replaceDepListToDepIntFragment(Map<String, String> params) {
		mSubTab = DEPARTMENT_INT_IDX;
		mHomeSubTab = DEPARTMENT_INT_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		DepartmentListFragment departmentList = (DepartmentListFragment) mFragmentMn
				.findFragmentByTag("department_list");
		if (departmentList != null) {
			ft.detach(departmentList);
			departmentList.setDetach(true);
		}
		DepartmentIntroductionFragment departmentIntroduction = (DepartmentIntroductionFragment) mFragmentMn
				.findFragmentByTag("department_introduction");
		if (departmentIntroduction != null) {
			ft.remove(departmentIntroduction);
			departmentIntroduction.setDetach(true);
		}
		departmentIntroduction = DepartmentIntroductionFragment
				.newInstance(params);
		departmentIntroduction.setTitleController(mTitleController);
		departmentIntroduction.setFragmentReplaceController(mFragmentController);
		departmentIntroduction.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, departmentIntroduction, "department_introduction");
		ft.commit();
	}

	/**
	 * Department introduction → expert info. The introduction is detached for
	 * backToDepartmentIntroductionFragment.
	 */
	private void replaceExpertInfoFragment(Map<String, String> params) {

		mSubTab = EXPERTINFO_IDX;
		mHomeSubTab = EXPERTINFO_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		DepartmentIntroductionFragment departmentIntroduction = (DepartmentIntroductionFragment) mFragmentMn
				.findFragmentByTag("department_introduction");
		if (departmentIntroduction != null) {
			ft.detach(departmentIntroduction);
			departmentIntroduction.setDetach(true);
		}
		ExpertInfoFragment expertInfo = (ExpertInfoFragment) mFragmentMn
				.findFragmentByTag("expert_info");
		if (expertInfo != null) {
			ft.remove(expertInfo);
			expertInfo.setDetach(true);
		}
		expertInfo = ExpertInfoFragment.newInstance(params);
		expertInfo.setTitleController(mTitleController);
		expertInfo.setFragmentReplaceController(mFragmentController);
		expertInfo.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, expertInfo, "expert_info");
		ft.commit();
	}

	/**
	 * Food category → personal info. The category is detached, and backToIndividualCenterFragment
	 * returns to it.
	 */
	private void replacePersonalInfoFragment(Map<String, String> params) {
		mSubTab = PERSONAL_INFO_IDX;
		mHomeSubTab = PERSONAL_INFO_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		FoodCategoaryFragment foodCategory = (FoodCategoaryFragment) mFragmentMn
				.findFragmentByTag("food_category");
		if (foodCategory != null) {
			ft.detach(foodCategory);
			foodCategory.setDetach(true);
		}
		PersonalInfoFragment personalInfo = (PersonalInfoFragment) mFragmentMn
				.findFragmentByTag("personal_info");
		if (personalInfo != null) {
			ft.remove(personalInfo);
			personalInfo.setDetach(true);
		}
		personalInfo = PersonalInfoFragment.newInstance(params);
		personalInfo.setTitleController(mTitleController);
		personalInfo.setFragmentReplaceController(mFragmentController);
		personalInfo.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, personalInfo, "personal_info");
		ft.commit();
	}

	/**
	 * Food category → change password. It follows the same pattern as personal info, and back
	 * reaches backToIndividualCenterFragment.
	 */
	private void replaceChangePwdFragment(Map<String, String> params) {
		mSubTab = CHANGE_PWD_IDX;
		mHomeSubTab = CHANGE_PWD_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		FoodCategoaryFragment foodCategory = (FoodCategoaryFragment) mFragmentMn
				.findFragmentByTag("food_category");
		if (foodCategory != null) {
			ft.detach(foodCategory);
			foodCategory.setDetach(true);
		}
		ChangePwdFragment changePwd = (ChangePwdFragment) mFragmentMn
				.findFragmentByTag("change_password");
		if (changePwd != null) {
			ft.remove(changePwd);
			changePwd.setDetach(true);
		}

		changePwd = ChangePwdFragment.newInstance(params);
		changePwd.setTitleController(mTitleController);
		changePwd.setFragmentReplaceController(mFragmentController);
		changePwd.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, changePwd, "change_password");
		ft.commit();
	}

	/**
	 * Food category → appointment reminder. It follows the same pattern, with the tag spelled
	 * "appointment_reninder" everywhere it is used.
	 */
	private void replaceAppointmentReminderFragment(Map<String, String> params) {
		mSubTab = APPOINTMENT_REMINDER_IDX;
		mHomeSubTab = APPOINTMENT_REMINDER_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		FoodCategoaryFragment foodCategory = (FoodCategoaryFragment) mFragmentMn
				.findFragmentByTag("food_category");
		if (foodCategory != null) {
			ft.detach(foodCategory);
			foodCategory.setDetach(true);
		}
		AppointmentReminderFragment appointmentReminder = (AppointmentReminderFragment) mFragmentMn
				.findFragmentByTag("appointment_reninder");
		if (appointmentReminder != null) {
			ft.remove(appointmentReminder);
			appointmentReminder.setDetach(true);
		}
		appointmentReminder = AppointmentReminderFragment
				.newInstance(params);
		appointmentReminder.setTitleController(mTitleController);
		appointmentReminder.setFragmentReplaceController(mFragmentController);
		appointmentReminder.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, appointmentReminder, "appointment_reninder");
		ft.commit();
	}

	/**
	 * Detaches whichever of the three child pages mSubTab names, then reattaches the food category
	 * page or adds a new one. The mSubTab check must run before mSubTab is reassigned below.
	 */
	private void backToIndividualCenterFragment() {

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		if (mSubTab == PERSONAL_INFO_IDX) {
			PersonalInfoFragment personalInfo = (PersonalInfoFragment) mFragmentMn
					.findFragmentByTag("personal_info");
			if (personalInfo != null) {
				ft.detach(personalInfo);
				personalInfo.setDetach(true);
			}
		} else if (mSubTab == CHANGE_PWD_IDX) {
			ChangePwdFragment changePwd = (ChangePwdFragment) mFragmentMn
					.findFragmentByTag("change_password");
			if (changePwd != null) {
				ft.detach(changePwd);
				changePwd.setDetach(true);
			}
		} else if (mSubTab == APPOINTMENT_REMINDER_IDX) {
			AppointmentReminderFragment appointmentReminder = (AppointmentReminderFragment) mFragmentMn
					.findFragmentByTag("appointment_reninder");
			if (appointmentReminder != null) {
				ft.detach(appointmentReminder);
				appointmentReminder.setDetach(true);
			}
		}

		// Reset only after the branch above has read the old value.
		mSubTab = FOOD_CATEGORY_IDX;
		mHomeSubTab = FOOD_CATEGORY_IDX;

		FoodCategoaryFragment foodCategory = (FoodCategoaryFragment) mFragmentMn
				.findFragmentByTag("food_category");
		if (foodCategory == null) {
			FoodCategoaryFragment f = new FoodCategoaryFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "food_category");
		} else {
			ft.attach(foodCategory);
		}
		ft.commit();
	}

	/**
	 * Events info → events info sub. It sets mSubTab to EVENTS_INFO_SUB_IDX, the same value the
	 * department list uses, so dispatchKeyEvent routes back from it to
	 * backToDepartmentCategoryFragment.
	 */
	private void replaceEventsInfoSubFragment(Map<String, String> params) {
		mSubTab = EVENTS_INFO_SUB_IDX;
		mHomeSubTab = EVENTS_INFO_SUB_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		EventsInfoFragment eventsInfo = (EventsInfoFragment) mFragmentMn
				.findFragmentByTag("events_info");
		if (eventsInfo != null) {
			ft.detach(eventsInfo);
			eventsInfo.setDetach(true);
		}
		EventsInfoSubFragment eventsInfoSub = (EventsInfoSubFragment) mFragmentMn
				.findFragmentByTag("events_info_sub");
		if (eventsInfoSub != null) {
			ft.remove(eventsInfoSub);
			eventsInfoSub.setDetach(true);
		}
		eventsInfoSub = EventsInfoSubFragment.newInstance(params);
		eventsInfoSub.setTitleController(mTitleController);
		eventsInfoSub.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, eventsInfoSub, "events_info_sub");
		ft.commit();
	}

	/**
	 * Search → shop info on the search shelf. The page is rebuilt from params and the search page
	 * is detached.
	 */
	private void replaceSearchToShopInfoFragment(Map<String, String> params) {
		mSubTab = SHOP_INFO_IDX;
		mSearchSubTab = SEARCH_SHOPINFO_IDX;
		// SEARCH_TAB_IDX here makes back from this page call replaceSearchFragment rather than
		// backToShopListFragment.
		mSearchShopInfoBackWho = SEARCH_TAB_IDX;
		mShopinfoBackwho = "search";
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		SearchFragment search = (SearchFragment) mFragmentMn
				.findFragmentByTag("search");
		if (search != null) {
			ft.detach(search);
			search.setDetach(true);
		}

		ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn
				.findFragmentByTag("shop_info_search");
		if (shopinfo != null) {
			ft.remove(shopinfo);
			shopinfo.setDetach(true);
		}
		shopinfo = ShopInfoFragment.newInstance(params);
		shopinfo.setTitleController(mTitleController);
		shopinfo.setFragmentReplaceController(mFragmentController);
		shopinfo.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, shopinfo, "shop_info_search");

		ft.commit();
		resetButtonBackground(SEARCH_TAB_IDX);
		// -100 keeps later shop pages on the "_search" tags even if a Home chain had set
		// HOMESHELF_IDX before.
		mHomeShelf = -100;
	}

	/**
	 * Map → shop info using the plain "shop_info" tag. mHomeShelf is set to HOMESHELF_IDX here and
	 * to -100 at the end, so the final value is -100. With no search shelf marked, back from this
	 * page reaches the mShopinfoBackwho "map" case and reopens the map.
	 */
	private void replaceMapToShopInfoFragment(Map<String, String> params) {
		mSubTab = SHOP_INFO_IDX;
		mHomeSubTab = SHOP_INFO_IDX;
		mHomeShelf = HOMESHELF_IDX;
		mShopinfoBackwho = "map";
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		MapFragment mapFragment = (MapFragment) mFragmentMn
				.findFragmentByTag("map");
		if (mapFragment != null) {
			ft.detach(mapFragment);
			mapFragment.setDetach(true);
		}
		ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn
				.findFragmentByTag("shop_info");
		if (shopinfo != null) {
			ft.remove(shopinfo);
			shopinfo.setDetach(true);
		}
		shopinfo = ShopInfoFragment.newInstance(params);
		shopinfo.setTitleController(mTitleController);
		shopinfo.setFragmentReplaceController(mFragmentController);
		shopinfo.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, shopinfo, "shop_info");

		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);
		// Clearing mMapSubTab means a later Map tab tap takes the branch that attaches or creates
		// the map.
		mHomeShelf = -100;
		mMapSubTab = -1;
	}

	/**
	 * Search → second category on the search shelf, rebuilt from params. mSaveShopSecBackName
	 * records "search".
	 */
	private void replaceSearchToShopSecondFragment(Map<String, String> params) {
		mSubTab = SHOP_SECOND_CATEGORY_IDX;
		mSearchSubTab = SEARCH_SECOND_IDX;
		mShopinfoBackwho = "search";
		mSaveShopSecBackName = "search";
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		SearchFragment search = (SearchFragment) mFragmentMn
				.findFragmentByTag("search");
		if (search != null) {
			ft.detach(search);
			search.setDetach(true);
		}
		ShopSecondCategory shopsec = (ShopSecondCategory) mFragmentMn
				.findFragmentByTag("shop_second_category_search");
		if (shopsec != null) {
			ft.remove(shopsec);
			shopsec.setDetach(true);
		}
		shopsec = ShopSecondCategory.newInstance(params);
		shopsec.setTitleController(mTitleController);
		shopsec.setFragmentReplaceController(mFragmentController);
		shopsec.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, shopsec, "shop_second_category_search");

		ft.commit();
		resetButtonBackground(SEARCH_TAB_IDX);
		mHomeShelf = -100;
	}

	/**
	 * Search → offers info with the "offers_info_search" tag. Back from it returns to search when
	 * the search shelf is marked.
	 */
	private void replaceSearchToOffersFragment(Map<String, String> params) {
		mSubTab = OFFERS_INFO_IDX;
		mSearchSubTab = OFFERS_INFO_IDX;
		mSaveOffersBackName = "search";
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		SearchFragment search = (SearchFragment) mFragmentMn
				.findFragmentByTag("search");
		if (search != null) {
			ft.detach(search);
			search.setDetach(true);
		}
		OffersInfoFragment offersinfo = (OffersInfoFragment) mFragmentMn
				.findFragmentByTag("offers_info_search");
		if (offersinfo != null) {
			ft.remove(offersinfo);
			offersinfo.setDetach(true);
		}
		offersinfo = OffersInfoFragment.newInstance(params);
		offersinfo.setTitleController(mTitleController);
		offersinfo.setFragmentReplaceController(mFragmentController);
		offersinfo.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, offersinfo, "offers_info_search");

		ft.commit();
		resetButtonBackground(SEARCH_TAB_IDX);
		mHomeShelf = -100;
	}

	/**
	 * Opening offers from Home sets moffersTab to the offers shelf, so the offers info pages use
	 * the plain tags. Back from it goes to Home.
	 */
	private void replaceOffersFragment() {
		mSubTab = OFFERS_TAB_IDX;
		mOffersSubTab = 9;
		moffersTab = OFFERS_SHELF_TAB_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}

		OffersFragment offers = (OffersFragment) mFragmentMn
				.findFragmentByTag("offers");
		if (offers != null) {
			ft.remove(offers);
			offers.setDetach(true);
		}
		// Rebuilt from newInstance(null) on each call; any earlier offers page was removed above.
		offers = OffersFragment.newInstance(null);
		offers.setTitleController(mTitleController);
		offers.setFragmentReplaceController(mFragmentController);
		offers.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, offers, "offers");

		ft.commit();
		resetButtonBackground(OFFERS_TAB_IDX);
	}

	/**
	 * Offers → offers info. moffersTab selects the branch, and both add the new page under
	 * "offers_info". The shelf branch records mOffersSubTab as OFFERS_INFO_TAB_IDX, while the
	 * other branch records mSearchSubTab.
	 */
	private void replaceOffersInfoFragment(Map<String, String> params) {
		if (moffersTab != OFFERS_SHELF_TAB_IDX) {
			mSubTab = OFFERS_INFO_IDX;
			mSearchSubTab = OFFERS_INFO_IDX;
			mSaveOffersBackName = "offers";
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			OffersFragment offers = (OffersFragment) mFragmentMn
					.findFragmentByTag("offers");
			if (offers != null) {
				ft.detach(offers);
				offers.setDetach(true);
			}
			OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info_search");
			if (offersInfo != null) {
				ft.detach(offersInfo);
				offersInfo.setDetach(true);
			}

			offersInfo = OffersInfoFragment.newInstance(params);

			offersInfo.setTitleController(mTitleController);
			offersInfo.setFragmentReplaceController(mFragmentController);
			offersInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, offersInfo, "offers_info");
			ft.commit();

		} else {
			mSubTab = OFFERS_INFO_IDX;
			mOffersSubTab = OFFERS_INFO_TAB_IDX;
			moffersTab = OFFERS_SHELF_TAB_IDX;
			mSaveOffersBackName = "offers";
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			OffersFragment offers = (OffersFragment) mFragmentMn
					.findFragmentByTag("offers");
			if (offers != null) {
				ft.detach(offers);
				offers.setDetach(true);
			}
			OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info");
			if (offersInfo != null) {
				ft.detach(offersInfo);
				offersInfo.setDetach(true);
			}

			offersInfo = OffersInfoFragment.newInstance(params);

			offersInfo.setTitleController(mTitleController);
			offersInfo.setFragmentReplaceController(mFragmentController);
			offersInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, offersInfo, "offers_info");
			ft.commit();
		}
	}

	/**
	 * Offers info → sub info. On the offers shelf it uses "offers_info" and "offers_info_sub" and
	 * records mOffersSubTab as OFFERS_SUBINFO_TAB_IDX; otherwise it uses the "_search" tags.
	 */
	private void replaceOffersInfoSubFragment(Map<String, String> params) {
		if (moffersTab != OFFERS_SHELF_TAB_IDX) {
			mSubTab = OFFERS_INFO_SUB_IDX;
			mSearchSubTab = OFFERS_INFO_SUB_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();
			OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info_search");
			if (offersInfo != null) {
				ft.detach(offersInfo);
				offersInfo.setDetach(true);
			}
			OffersInfoSubFragment offersInfoSub = (OffersInfoSubFragment) mFragmentMn
					.findFragmentByTag("offers_info_search_sub");
			if (offersInfoSub != null) {
				ft.detach(offersInfoSub);
				offersInfoSub.setDetach(true);
			}

			offersInfoSub = OffersInfoSubFragment.newInstance(params);

			offersInfoSub.setTitleController(mTitleController);
			offersInfoSub.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, offersInfoSub, "offers_info_search_sub");
			ft.commit();
		} else {
			mSubTab = OFFERS_INFO_SUB_IDX;
			mOffersSubTab = OFFERS_SUBINFO_TAB_IDX;
			moffersTab = OFFERS_SHELF_TAB_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();
			OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info");
			if (offersInfo != null) {
				ft.detach(offersInfo);
				offersInfo.setDetach(true);
			}
			OffersInfoSubFragment offersInfoSub = (OffersInfoSubFragment) mFragmentMn
					.findFragmentByTag("offers_info_sub");
			if (offersInfoSub != null) {
				ft.remove(offersInfoSub);
				offersInfoSub.setDetach(true);
			}

			offersInfoSub = OffersInfoSubFragment.newInstance(params);

			offersInfoSub.setTitleController(mTitleController);
			offersInfoSub.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, offersInfoSub, "offers_info_sub");
			ft.commit();
		}

	}

	/**
	 * Opens the map from currentTag. The two branches differ in which shop info tag they detach
	 * and in what they leave in mHomeShelf: -1 on the search shelf, and HOMESHELF_IDX on the Home
	 * shelf for "shop_info" and "food_info"; "mall_info" and "home" leave it unchanged. An
	 * existing map gets params through setCommand before being reattached, while a new one is
	 * built from them.
	 */
	private void replaceMapFragment(String currentTag,
			Map<String, String> params) {

		if (mHomeShelf != HOMESHELF_IDX) {
			this.mSubTab = MAP_SUB_IDX;

			// Remembered so back from the map can return to this page through mMapBefTag.
			mMapBefTag = currentTag;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			if (mMapBefTag.equals("shop_info")) {
				ShopInfoFragment shopFt = (ShopInfoFragment) mFragmentMn
						.findFragmentByTag("shop_info_search");
				if (shopFt != null) {
					ft.detach(shopFt);
					shopFt.setDetach(true);
				}
				// -1 differs from HOMESHELF_IDX, so after this visit shop back routes stay on the
				// search branch.
				mHomeShelf = -1;
			} else if (mMapBefTag.equals("food_info")) {
				FoodInfoFragment foodFt = (FoodInfoFragment) mFragmentMn
						.findFragmentByTag("food_info");
				if (foodFt != null) {
					ft.detach(foodFt);
					foodFt.setDetach(true);
				}
				mHomeShelf = -1;
			} else if (mMapBefTag.equals("mall_info")) {

				MallInfoFragment mallFt = (MallInfoFragment) mFragmentMn
						.findFragmentByTag("mall_info");
				if (mallFt != null) {
					ft.detach(mallFt);
					mallFt.setDetach(true);
				}
			} else if (mMapBefTag.equals("home")) {
				HomeFragment homeFt = (HomeFragment) mFragmentMn
						.findFragmentByTag("home");
				if (homeFt != null) {
					ft.detach(homeFt);
					homeFt.setDetach(true);
				}
			}

			MapFragment mapFragment = (MapFragment) mFragmentMn
					.findFragmentByTag("map");
			if (mapFragment == null) {
				mapFragment = MapFragment.newInstance(params);
				mapFragment.setFragmentReplaceController(mFragmentController);
				mapFragment.setTitleController(mTitleController);
				ft.add(R.id.content, mapFragment, "map");
			} else {
				// 通知底层加载地图内容
				mapFragment.setCommand(params);
				ft.attach(mapFragment);
			}
			// Highlights both the Map menu button and the Map indicator, and makes Map the current
			// and previous tab.
			resetButtonBackground(MAP_TAB_IDX);
			mCurrentTab = MAP_TAB_IDX;
			switchBottomIcon(mCurrentTab);
			mBeforeTab = mCurrentTab;
			ft.commit();
			mCurrentTab = MAP_TAB_IDX;
			mBeforeTab = MAP_TAB_IDX;
			mMapSubTab = MAP_SUB_IDX;
		} else {
			this.mSubTab = MAP_SUB_IDX;

			mMapBefTag = currentTag;

			FragmentTransaction ft = mFragmentMn.beginTransaction();
			if (mMapBefTag.equals("shop_info")) {
				ShopInfoFragment shopFt = (ShopInfoFragment) mFragmentMn
						.findFragmentByTag("shop_info");
				if (shopFt != null) {
					ft.detach(shopFt);
					shopFt.setDetach(true);
				}
				mHomeShelf = HOMESHELF_IDX;
			} else if (mMapBefTag.equals("food_info")) {
				FoodInfoFragment foodFt = (FoodInfoFragment) mFragmentMn
						.findFragmentByTag("food_info");
				if (foodFt != null) {
					ft.detach(foodFt);
					foodFt.setDetach(true);
				}
				mHomeShelf = HOMESHELF_IDX;
			} else if (mMapBefTag.equals("mall_info")) {

				MallInfoFragment mallFt = (MallInfoFragment) mFragmentMn
						.findFragmentByTag("mall_info");
				if (mallFt != null) {
					ft.detach(mallFt);
					mallFt.setDetach(true);
				}
			} else if (mMapBefTag.equals("home")) {
				HomeFragment homeFt = (HomeFragment) mFragmentMn
						.findFragmentByTag("home");
				if (homeFt != null) {
					ft.detach(homeFt);
					homeFt.setDetach(true);
				}
			}

			MapFragment mapFragment = (MapFragment) mFragmentMn
					.findFragmentByTag("map");
			if (mapFragment == null) {
				mapFragment = MapFragment.newInstance(params);
				mapFragment.setFragmentReplaceController(mFragmentController);
				mapFragment.setTitleController(mTitleController);
				ft.add(R.id.content, mapFragment, "map");
			} else {
				// 通知底层加载地图内容
				mapFragment.setCommand(params);
				ft.attach(mapFragment);
			}
			resetButtonBackground(MAP_TAB_IDX);
			mCurrentTab = MAP_TAB_IDX;
			switchBottomIcon(mCurrentTab);
			mBeforeTab = mCurrentTab;
			ft.commit();
			mCurrentTab = MAP_TAB_IDX;
			mBeforeTab = MAP_TAB_IDX;
			mMapSubTab = MAP_SUB_IDX;
		}
	}

	/**
	 * Detaches the page that mSubTab names (only the pages listed here; for other values nothing
	 * is detached), then reattaches or adds Home and resets the shelf markers. Many back routes
	 * end here.
	 */
	private void backToHomeFragment() {
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		if (mSubTab == MALL_INFO_IDX) {
			MallInfoFragment mallInfo = (MallInfoFragment) mFragmentMn
					.findFragmentByTag("mall_info");
			if (mallInfo != null) {
				ft.detach(mallInfo);
				mallInfo.setDetach(true);

			}
		} else if (mSubTab == PARK_INFO_IDX) {
			ParkInfoFragment parkInfo = (ParkInfoFragment) mFragmentMn
					.findFragmentByTag("park_info");
			if (parkInfo != null) {
				ft.detach(parkInfo);
				parkInfo.setDetach(true);
			}
		} else if (mSubTab == SHOP_FIRST_CATEGORY_IDX) {
			ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
					.findFragmentByTag("shop_first_category");
			if (shopFirst != null) {
				ft.detach(shopFirst);
				shopFirst.setDetach(true);

			}
		} else if (mSubTab == FOOD_CATEGORY_IDX) {
			FoodCategoaryFragment foodCategory = (FoodCategoaryFragment) mFragmentMn
					.findFragmentByTag("food_category");
			if (foodCategory != null) {
				ft.detach(foodCategory);
				foodCategory.setDetach(true);
			}

		} else if (mSubTab == QR_INFO_IDX) {
			QrCodeFragment qrInfo = (QrCodeFragment) mFragmentMn
					.findFragmentByTag("qr_info");
			if (qrInfo != null) {
				ft.detach(qrInfo);
				qrInfo.setDetach(true);
			}
		} else if (mSubTab == MEMBERSHIP_INFO_IDX) {
			MembershipFragment membership = (MembershipFragment) mFragmentMn
					.findFragmentByTag("membership_info");
			if (membership != null) {
				ft.detach(membership);
				membership.setDetach(true);
			}
		} else if (mSubTab == EVENTS_LIST_IDX) {
			EventsFragment events = (EventsFragment) mFragmentMn
					.findFragmentByTag("events_list");
			if (events != null) {
				ft.detach(events);
				events.setDetach(true);
			}
		} else if (mSubTab == SEARCH_TAB_IDX) {
			SearchFragment search = (SearchFragment) mFragmentMn
					.findFragmentByTag("search");
			if (search != null) {
				ft.detach(search);
				search.setDetach(true);
			}
		} else if (mSubTab == OFFERS_TAB_IDX) {
			OffersFragment offers = (OffersFragment) mFragmentMn
					.findFragmentByTag("offers");
			if (offers != null) {
				ft.detach(offers);
				offers.setDetach(true);
			}
			mHomeShelf = -100;
			moffersTab = 9;

		} else if (mSubTab == MAP_TAB_IDX || mSubTab == MAP_SUB_IDX) {
			MapFragment map = (MapFragment) mFragmentMn
					.findFragmentByTag("map");
			if (map != null) {
				ft.detach(map);
				map.setDetach(true);
			}
		} else if (mSubTab == LOADING_PAGE_IDX) {
			LoadingFragment loading = (LoadingFragment) mFragmentMn
					.findFragmentByTag("loading_page");
			if (loading != null) {
				ft.detach(loading);
				loading.setDetach(true);
			}
		}

		// Cleared after the branch above has used it. Together with mBeforeTab set to HOME_TAB_IDX
		// below, the next back press reaches the two-press exit in dispatchKeyEvent.
		mSubTab = -1;

		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");

		if (homeFt == null) {
			HomeFragment f = new HomeFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "home");
		} else {
			ft.attach(homeFt);
		}
		resetButtonBackground(HOME_TAB_IDX);
		mBeforeTab = HOME_TAB_IDX;
		// HOME_TAB_IDX is 0, not HOMESHELF_IDX, so shop pages take the search branch until a Home
		// entry such as shop_first_category sets 1000 again.
		mHomeShelf = HOME_TAB_IDX;
		mSearchShelfTab = -1;
		mHomeSubTab = -1;
		mMapSubTab = -1;
		ft.commit();

	}

	/**
	 * fromShopList selects which child to remove: the Home-shelf list "shop_list" or the second
	 * category "shop_second_category". Removing them matches the replace methods, which build
	 * these pages fresh each time.
	 */
	private void backToShopFirstFragment(boolean fromShopList) {
		mSubTab = SHOP_FIRST_CATEGORY_IDX;
		mHomeSubTab = SHOP_FIRST_CATEGORY_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		if (fromShopList) {
			ShopListFragment shopList = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list");
			if (shopList != null) {
				ft.remove(shopList);
				shopList.setDetach(true);
			}
		} else {
			ShopSecondCategory shopSecond = (ShopSecondCategory) mFragmentMn
					.findFragmentByTag("shop_second_category");
			if (shopSecond != null) {
				ft.remove(shopSecond);
				shopSecond.setDetach(true);
			}
		}
		ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
				.findFragmentByTag("shop_first_category");

		if (shopFirst == null) {
			ShopFirstCategory f = new ShopFirstCategory();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			f.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, f, "shop_first_category");
		} else {
			ft.attach(shopFirst);
		}
		ft.commit();

	}

	/**
	 * The search shelf detaches the list, while the Home shelf removes it. With fromShopList false
	 * neither branch touches the list, and only the second category is reattached or created.
	 */
	private void backToShopSecondFragment(boolean fromShopList) {
		if (mHomeShelf != HOMESHELF_IDX) {

			mSubTab = SHOP_SECOND_CATEGORY_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			if (fromShopList) {
				ShopListFragment shopList = (ShopListFragment) mFragmentMn
						.findFragmentByTag("shop_list_search");
				if (shopList != null) {
					ft.detach(shopList);
					shopList.setDetach(true);
				}
			}
			ShopSecondCategory shopSecond = (ShopSecondCategory) mFragmentMn
					.findFragmentByTag("shop_second_category_search");
			if (shopSecond == null) {
				ShopSecondCategory f = new ShopSecondCategory();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "shop_second_category_search");
			} else {
				ft.attach(shopSecond);
			}
			ft.commit();
		} else {
			mSubTab = SHOP_SECOND_CATEGORY_IDX;
			mHomeSubTab = SHOP_SECOND_CATEGORY_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			if (fromShopList) {
				ShopListFragment shopList = (ShopListFragment) mFragmentMn
						.findFragmentByTag("shop_list");
				if (shopList != null) {
					ft.remove(shopList);
					shopList.setDetach(true);
				}
			}
			ShopSecondCategory shopSecond = (ShopSecondCategory) mFragmentMn
					.findFragmentByTag("shop_second_category");
			if (shopSecond == null) {
				ShopSecondCategory f = new ShopSecondCategory();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "shop_second_category");
			} else {
				ft.attach(shopSecond);
			}
			ft.commit();
		}

	}

	/**
	 * Shop info → shop list, on the tags for the current shelf. The list is reattached, so it
	 * keeps the content it was built with.
	 */
	private void backToShopListFragment() {
		if (mHomeShelf != HOMESHELF_IDX) {

			mSubTab = SHOP_LIST_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			ShopInfoFragment shopInfo = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info_search");
			if (shopInfo != null) {
				ft.detach(shopInfo);
				shopInfo.setDetach(true);
			}

			ShopListFragment shopList = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list_search");

			if (shopList == null) {
				ShopListFragment f = new ShopListFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "shop_list_search");
			} else {
				ft.attach(shopList);
			}
			// Only the search branch updates mSearchSubTab; the Home branch updates mHomeSubTab
			// instead.
			mSearchSubTab = SEARCH_LIST_IDX;
			ft.commit();
		} else {
			mSubTab = SHOP_LIST_IDX;
			mHomeSubTab = SHOP_LIST_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			ShopInfoFragment shopInfo = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info");
			if (shopInfo != null) {
				ft.detach(shopInfo);
				shopInfo.setDetach(true);
			}

			ShopListFragment shopList = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list");

			if (shopList == null) {
				ShopListFragment f = new ShopListFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "shop_list");
			} else {
				ft.attach(shopList);
			}
			ft.commit();

		}

	}

	/**
	 * Returns to shop info from the map or the e-commerce page, identified by mSubTab, on the tag
	 * for the current shelf. Precondition: the shop info fragment must exist under that tag,
	 * because it is attached without a null check.
	 */
	private void backToShopInfoFragment() {
		if (mHomeShelf != HOMESHELF_IDX) {

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			if (mSubTab == MAP_SUB_IDX) {

				mMapBefTag = "";
				MapFragment mapFt = (MapFragment) mFragmentMn
						.findFragmentByTag("map");
				if (mapFt != null) {
					ft.detach(mapFt);
					mapFt.setDetach(true);
				}
				mMapSubTab = -1;
			} else if (mSubTab == ELECTRONIC_COMMERCE_IDX) {

				ElectronicCommerceFragment electronicCommerce = (ElectronicCommerceFragment) mFragmentMn
						.findFragmentByTag("electronic_commerce_search");
				if (electronicCommerce != null) {
					ft.detach(electronicCommerce);
					electronicCommerce.setDetach(true);
				}
			}

			mSubTab = SHOP_INFO_IDX;
			mSearchSubTab = SHOP_INFO_IDX;
			ShopInfoFragment shopFt = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info_search");
			// Attaches the instance left detached by replaceMapFragment or
			// replaceElectronicCommerceFragment.
			ft.attach(shopFt);

			mCurrentTab = HOME_TAB_IDX;
			switchBottomIcon(mCurrentTab);
			mBeforeTab = mCurrentTab;
			ft.commit();
			// The indicator shows Home, but on the search shelf the menu highlights Search.
			resetButtonBackground(SEARCH_TAB_IDX);
		} else {
			mHomeShelf = HOMESHELF_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			if (mSubTab == MAP_SUB_IDX) {

				mMapBefTag = "";
				MapFragment mapFt = (MapFragment) mFragmentMn
						.findFragmentByTag("map");
				if (mapFt != null) {
					ft.detach(mapFt);
					mapFt.setDetach(true);
				}
				mMapSubTab = -1;
			} else if (mSubTab == ELECTRONIC_COMMERCE_IDX) {

				ElectronicCommerceFragment electronicCommerce = (ElectronicCommerceFragment) mFragmentMn
						.findFragmentByTag("electronic_commerce");
				if (electronicCommerce != null) {
					ft.detach(electronicCommerce);
					electronicCommerce.setDetach(true);
				}
			}

			mSubTab = SHOP_INFO_IDX;
			mHomeSubTab = SHOP_INFO_IDX;
			ShopInfoFragment shopFt = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info");
			ft.attach(shopFt);

			mCurrentTab = HOME_TAB_IDX;
			switchBottomIcon(mCurrentTab);
			mBeforeTab = mCurrentTab;
			ft.commit();
			resetButtonBackground(HOME_TAB_IDX);
		}

	}

	/**
	 * Food list → food category, reattaching the detached category or adding a new one.
	 */
	private void backToFoodCategoryFragment() {

		mSubTab = FOOD_CATEGORY_IDX;
		mHomeSubTab = FOOD_CATEGORY_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		FoodListFragment foodList = (FoodListFragment) mFragmentMn
				.findFragmentByTag("food_list");
		if (foodList != null) {
			ft.detach(foodList);
			foodList.setDetach(true);
		}

		FoodCategoaryFragment foodCategory = (FoodCategoaryFragment) mFragmentMn
				.findFragmentByTag("food_category");

		if (foodCategory == null) {
			FoodCategoaryFragment f = new FoodCategoaryFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "food_category");
		} else {
			ft.attach(foodCategory);
		}
		ft.commit();
	}

	/**
	 * Food info → food list, reattaching the list that replaceFoodInfoFragment detached.
	 */
	private void backToFoodListFragment() {

		mSubTab = FOOD_LIST_IDX;
		mHomeSubTab = FOOD_LIST_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		FoodInfoFragment foodInfo = (FoodInfoFragment) mFragmentMn
				.findFragmentByTag("food_info");
		if (foodInfo != null) {
			ft.detach(foodInfo);
			foodInfo.setDetach(true);
		}

		FoodListFragment foodList = (FoodListFragment) mFragmentMn
				.findFragmentByTag("food_list");

		if (foodList == null) {
			FoodListFragment f = new FoodListFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "food_list");
		} else {
			ft.attach(foodList);
		}
		ft.commit();

	}

	/**
	 * Returns to food info from the map or the food e-commerce page, detaching whichever one
	 * mSubTab names.
	 */
	private void backToFoodInfoFragment() {
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		if (mSubTab == MAP_SUB_IDX) {

			mMapBefTag = "";
			MapFragment mapFt = (MapFragment) mFragmentMn
					.findFragmentByTag("map");
			if (mapFt != null) {
				ft.detach(mapFt);
				mapFt.setDetach(true);
			}
			mMapSubTab = -1;
		} else if (mSubTab == FOOD_ELECTRONIC_COMMERCE_IDX) {

			FoodElectronicCommerceFragment electronicCommerce = (FoodElectronicCommerceFragment) mFragmentMn
					.findFragmentByTag("food_electronic_commerce");
			if (electronicCommerce != null) {
				ft.detach(electronicCommerce);
				electronicCommerce.setDetach(true);
			}
		}

		mSubTab = FOOD_INFO_IDX;
		mHomeSubTab = FOOD_INFO_IDX;

		FoodInfoFragment foodInfo = (FoodInfoFragment) mFragmentMn
				.findFragmentByTag("food_info");
		// Precondition: "food_info" must exist, because it is attached without a null check.
		ft.attach(foodInfo);

		mCurrentTab = HOME_TAB_IDX;
		switchBottomIcon(mCurrentTab);
		mBeforeTab = mCurrentTab;
		ft.commit();

	}

	/**
	 * Map → mall info. The map is detached only when mSubTab is MAP_SUB_IDX; the mall info page
	 * must exist, because it is attached without a null check.
	 */
	private void backToMallInfoFragment() {
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		if (mSubTab == MAP_SUB_IDX) {

			mMapBefTag = "";
			MapFragment mapFt = (MapFragment) mFragmentMn
					.findFragmentByTag("map");
			if (mapFt != null) {
				ft.detach(mapFt);
				mapFt.setDetach(true);
			}
			mMapSubTab = -1;
		}

		mSubTab = MALL_INFO_IDX;
		mHomeSubTab = MALL_INFO_IDX;

		MallInfoFragment mallFt = (MallInfoFragment) mFragmentMn
				.findFragmentByTag("mall_info");
		ft.attach(mallFt);

		mCurrentTab = HOME_TAB_IDX;
		switchBottomIcon(mCurrentTab);
		mBeforeTab = mCurrentTab;
		ft.commit();

	}

	/**
	 * Department category → events list. The category is removed, so the next visit builds it
	 * again from its params.
	 */
	private void backToEventsFragment() {
		mSubTab = EVENTS_LIST_IDX;
		mHomeSubTab = EVENTS_LIST_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		DepartmentCategoryFragment departmentCategory = (DepartmentCategoryFragment) mFragmentMn
				.findFragmentByTag("department_category");
		if (departmentCategory != null) {
			ft.remove(departmentCategory);
			departmentCategory.setDetach(true);
		}

		EventsFragment events = (EventsFragment) mFragmentMn
				.findFragmentByTag("events_list");

		if (events == null) {
			EventsFragment f = new EventsFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "events_list");
		} else {
			ft.attach(events);
		}
		ft.commit();
	}

	/**
	 * Department list → department category. The list is removed and the category is reattached,
	 * or added when missing.
	 */
	private void backToDepartmentCategoryFragment() {
		mSubTab = EVENTS_INFO_IDX;
		mHomeSubTab = EVENTS_INFO_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		DepartmentListFragment departmentList = (DepartmentListFragment) mFragmentMn
				.findFragmentByTag("department_list");
		if (departmentList != null) {
			ft.remove(departmentList);
			departmentList.setDetach(true);
		}
		DepartmentCategoryFragment departmentCategory = (DepartmentCategoryFragment) mFragmentMn
				.findFragmentByTag("department_category");

		if (departmentCategory == null) {
			DepartmentCategoryFragment f = new DepartmentCategoryFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "department_category");
		} else {
			ft.attach(departmentCategory);
		}
		ft.commit();
	}

	/**
	 * Space selection → park info. The selection page is removed and park info is reattached, or
	 * added when missing.
	 */
	private void backToParkInfoFragment() {

		mSubTab = PARK_INFO_IDX;
		mHomeSubTab = PARK_INFO_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		SelectionParkspaceFragment selectionParkspaceFragment = (SelectionParkspaceFragment) mFragmentMn
				.findFragmentByTag("selection_park_space");
		if (selectionParkspaceFragment != null) {
			ft.remove(selectionParkspaceFragment);
			selectionParkspaceFragment.setDetach(true);
		}

		ParkInfoFragment parkInfoFragment = (ParkInfoFragment) mFragmentMn
				.findFragmentByTag("park_info");

		if (parkInfoFragment == null) {
			ParkInfoFragment f = new ParkInfoFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "park_info");
		} else {
			ft.attach(parkInfoFragment);
		}
		ft.commit();
	}

	/**
	 * Parking space → space selection. The parking space page is removed and the selection page is
	 * reattached, or added when missing.
	 */
	private void backToSelectionParkingSpaceFragment() {
		mSubTab = SELECTION_PARKING_IDX;
		mHomeSubTab = SELECTION_PARKING_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		ParkingSpaceFragment parkingSpaceFragment = (ParkingSpaceFragment) mFragmentMn
				.findFragmentByTag("parking_space");
		if (parkingSpaceFragment != null) {
			ft.remove(parkingSpaceFragment);
			parkingSpaceFragment.setDetach(true);
		}

		SelectionParkspaceFragment selectionParkspaceFragment = (SelectionParkspaceFragment) mFragmentMn
				.findFragmentByTag("selection_park_space");

		if (selectionParkspaceFragment == null) {
			SelectionParkspaceFragment f = new SelectionParkspaceFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "selection_park_space");
		} else {
			ft.attach(selectionParkspaceFragment);
		}
		ft.commit();
	}

	/**
	 * Back from the pay page or the parking records, both opened from the parking space page.
	 */
	private void backToParkingSpaceFragment() {
		mSubTab = PARKING_SPACE_IDX;
		mHomeSubTab = PARKING_SPACE_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		StoprecodingAPayFragment pay = (StoprecodingAPayFragment) mFragmentMn
				.findFragmentByTag("stoprecording_a_pay");
		// Both child pages are removed, since either one may be the page being left.
		if (pay != null) {
			ft.remove(pay);
		}
		StoprecodingPayListFragment records = (StoprecodingPayListFragment) mFragmentMn
				.findFragmentByTag("stoprecording_n_pay");
		if (records != null) {
			ft.remove(records);
		}

		ParkingSpaceFragment parkingSpaceFragment = (ParkingSpaceFragment) mFragmentMn
				.findFragmentByTag("parking_space");
		// No fallback page is added when "parking_space" is missing; the content area then keeps
		// no attached page from this chain.
		if (parkingSpaceFragment != null) {
			ft.attach(parkingSpaceFragment);
		}
		ft.commit();
	}

	/**
	 * Department introduction → department list. The introduction is removed and the list is
	 * reattached, or added when missing.
	 */
	private void backToDepListFragment() {
		mSubTab = EVENTS_INFO_SUB_IDX;
		mHomeSubTab = EVENTS_INFO_SUB_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		DepartmentIntroductionFragment departmentIntroduction = (DepartmentIntroductionFragment) mFragmentMn
				.findFragmentByTag("department_introduction");
		if (departmentIntroduction != null) {
			ft.remove(departmentIntroduction);
			departmentIntroduction.setDetach(true);
		}

		DepartmentListFragment departmentList = (DepartmentListFragment) mFragmentMn
				.findFragmentByTag("department_list");
		if (departmentList == null) {
			DepartmentListFragment f = new DepartmentListFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "department_list");
		} else {
			ft.attach(departmentList);
		}
		ft.commit();
	}

	/**
	 * Expert info → department introduction. Expert info is removed and the introduction is
	 * reattached, or added when missing.
	 */
	private void backToDepartmentIntroductionFragment() {
		mSubTab = DEPARTMENT_INT_IDX;
		mHomeSubTab = DEPARTMENT_INT_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();

		ExpertInfoFragment expertInfo = (ExpertInfoFragment) mFragmentMn
				.findFragmentByTag("expert_info");
		if (expertInfo != null) {
			ft.remove(expertInfo);
			expertInfo.setDetach(true);
		}
		DepartmentIntroductionFragment departmentIntroduction = (DepartmentIntroductionFragment) mFragmentMn
				.findFragmentByTag("department_introduction");

		if (departmentIntroduction == null) {
			DepartmentIntroductionFragment f = new DepartmentIntroductionFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			ft.add(R.id.content, f, "department_introduction");
		} else {
			ft.attach(departmentIntroduction);
		}
		ft.commit();
	}

	/**
	 * Sub info → offers info. moffersTab picks the tags; both branches detach the sub page,
	 * reattach or add the info page, and set mHomeShelf to -100.
	 */
	private void backToOffersInfoFragment() {
		if (this.moffersTab != OFFERS_SHELF_TAB_IDX) {
			mSubTab = OFFERS_INFO_IDX;
			mSearchSubTab = OFFERS_INFO_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			OffersInfoSubFragment offersInfoSub = (OffersInfoSubFragment) mFragmentMn
					.findFragmentByTag("offers_info_search_sub");
			if (offersInfoSub != null) {
				ft.detach(offersInfoSub);
				offersInfoSub.setDetach(true);
			}

			OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info_search");

			if (offersInfo == null) {
				OffersInfoFragment f = new OffersInfoFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "offers_info_search");
			} else {
				ft.attach(offersInfo);
			}
			mHomeShelf = -100;
			ft.commit();
		} else {

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			OffersInfoSubFragment offersInfoSub = (OffersInfoSubFragment) mFragmentMn
					.findFragmentByTag("offers_info_sub");
			if (offersInfoSub != null) {
				ft.detach(offersInfoSub);
				offersInfoSub.setDetach(true);
			}

			OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info");

			if (offersInfo == null) {
				OffersInfoFragment f = new OffersInfoFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "offers_info");
			} else {
				ft.attach(offersInfo);
			}
			mHomeShelf = -100;
			mSubTab = OFFERS_INFO_IDX;
			moffersTab = OFFERS_SHELF_TAB_IDX;
			mOffersSubTab = 9;
			ft.commit();
		}
	}

	/**
	 * Offers info → offers. It also sets the offers shelf markers, so offers info pages opened
	 * after this use the shelf branch and "offers_info".
	 */
	private void backToOffersFragment() {
		mSubTab = OFFERS_TAB_IDX;
		mOffersSubTab = 9;
		moffersTab = OFFERS_SHELF_TAB_IDX;

		FragmentTransaction ft = mFragmentMn.beginTransaction();
		OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
				.findFragmentByTag("offers_info");
		if (offersInfo != null) {
			ft.detach(offersInfo);
			offersInfo.setDetach(true);
		}

		OffersFragment offers = (OffersFragment) mFragmentMn
				.findFragmentByTag("offers");
		if (offers == null) {
			OffersFragment f = new OffersFragment();
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			f.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, f, "offers");
		} else {
			ft.attach(offers);
		}
		ft.commit();
	}

	/**
	 * Handles only the back key. Its DOWN is recorded and then still passed to super. The matching
	 * UP runs the custom step and returns true, so super never receives it. Other keys, and an UP
	 * with no recorded DOWN, go to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isConsumed = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 确保back键熟知在down-up发生后进行自定义处理
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				mIsKeyBackDown = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				// The DOWN-then-UP check means one physical press runs exactly one back step.
				if (mIsKeyBackDown) {
					// 如果现在显示的是Title（没有选择任何一个Tab），回退到HomeTab(如果已经是
					// HomeTab，提示再次back完成应用。)
					if (mSubTab == -1) {
						// No sub page is open. If the last tab was not Home, the step goes Home,
						// or the map is asked first; on Home it is the two-press exit.
						if (mBeforeTab != HOME_TAB_IDX) {
							if(mCurrentTab == SEARCH_TAB_IDX){
								backToHomeFragment();
							}else if(mCurrentTab == OFFERS_TAB_IDX){
								backToHomeFragment();
							}
							// Any tab other than Map goes Home. On Map the map fragment is asked
							// first, and the fallback for an unconsumed back is handled in
							// receiveIsBackKeyConsumed.
							if (mCurrentTab != MAP_TAB_IDX) {
								backToHomeFragment();

							} else {
								MapFragment mapFt = (MapFragment) mFragmentMn
										.findFragmentByTag("map");
								if (mapFt != null) {
									mapFt.writeQueryBackConsumeToUnity();
								} else {

									backToHomeFragment();
								}
							}

						} else {
							// The first press only shows the prompt. mOnceBackDown stays true
							// until the second press, a tab switch, or a handled sub page back
							// clears it.
							if (!mOnceBackDown) {
								// 第一次back中断，提示再次back退出应用
								mOnceBackDown = true;
								String tipsStr = getString(R.string.again_press_finish);
								showToast(tipsStr);
							} else {
								// 第二次back中断，退出应用
								MapFragment mapFt = (MapFragment) mFragmentMn
										.findFragmentByTag("map");
								if (mapFt != null) {
									// The map is removed and its onDestroy is called directly
									// before the shared resources below are released.
									FragmentTransaction ft = mFragmentMn.beginTransaction();
									ft.remove(mapFt);
									ft.commit();
									mapFt.onDestroy();
								}
								// The connectivity receiver, thread pool and image caches are
								// released before finish() ends the activity.
								ConnectionUtil.getInstance()
										.unregisterConnectionReciver();
								// 停止队列里的剩余网络请求的发送
								DefaultThreadPool.getInstance().shutdown();
								// 加载图片ImageCache内存释放所占缓存
								ImageCache.getInstance().release();
								// 加载图片disk缓存释放
								DiskStorage.getInstance().release();

								finish();
							}
						}
					} else {

						// A sub page is open, so mSubTab picks the back target. The shop, offers
						// and map cases also read the shelf markers and origin fields.
						if (mSubTab == SHOP_FIRST_CATEGORY_IDX) {
							backToHomeFragment();
						} else if (mSubTab == SHOP_SECOND_CATEGORY_IDX) {
							// Example: a second category opened from search has mSearchShelfTab 1,
							// so this returns to search. On the Home shelf (mHomeShelf 1000) it
							// goes to the first category. Otherwise nothing happens.
							if (mSearchShelfTab == SEARCH_TAB_IDX) {
								replaceSearchFragment();
							} else if (mHomeShelf == HOMESHELF_IDX) {
								backToShopFirstFragment(false);
							}

						} else if (mSubTab == SHOP_LIST_IDX) {
							// On the search shelf the list goes back to the second category unless
							// it came straight from search. On the Home shelf it goes back to the
							// page stored in mShopListBackwho.
							if (mSearchShelfTab == SEARCH_TAB_IDX) {
								if (mSearchShopListBackWho != SHOP_SECOND_CATEGORY_IDX) {
									backToShopSecondFragment(true);
								} else {
									replaceSearchFragment();
								}

							} else {

								if (mShopListBackwho
										.equals("shop_first_category")) {
									backToShopFirstFragment(true);
								} else if (mShopListBackwho
										.equals("shop_second_category")) {
									backToShopSecondFragment(true);
								}

							}

						} else if (mSubTab == SHOP_INFO_IDX) {
							// Checked in order: search shelf first, then Home shelf, then a shop
							// info page that came from the map.
							if (mSearchShelfTab == SEARCH_TAB_IDX) {
								if (mSearchShopInfoBackWho == SHOP_LIST_IDX) {
									backToShopListFragment();
								} else {
									replaceSearchFragment();
								}
							} else if (mHomeShelf == HOMESHELF_IDX) {
								backToShopListFragment();
							} else if (mShopinfoBackwho == "map") {
								// Setting HOMESHELF_IDX first makes replaceMapFragment take its
								// Home-shelf branch and detach "shop_info".
								mHomeShelf = HOMESHELF_IDX;
								replaceMapFragment("shop_info", null);
								// back to the map, not opened from the shop page: back from the map goes home
								mMapBefTag = "";

							}
						} else if (mSubTab == ELECTRONIC_COMMERCE_IDX) {
							// backToShopInfoFragment reads mSubTab == ELECTRONIC_COMMERCE_IDX
							// before reassigning it, so it detaches the e-commerce page.
							backToShopInfoFragment();
						} else if (mSubTab == FOOD_ELECTRONIC_COMMERCE_IDX) {
							backToFoodInfoFragment();
						} else if (mSubTab == PERSONAL_INFO_IDX) {
							backToIndividualCenterFragment();
						} else if (mSubTab == CHANGE_PWD_IDX) {
							backToIndividualCenterFragment();
						} else if (mSubTab == APPOINTMENT_REMINDER_IDX) {
							backToIndividualCenterFragment();
						} else if (mSubTab == FOOD_CATEGORY_IDX) {
							backToHomeFragment();
						} else if (mSubTab == FOOD_LIST_IDX) {
							backToFoodCategoryFragment();
						} else if (mSubTab == FOOD_INFO_IDX) {
							backToFoodListFragment();
						} else if (mSubTab == MALL_INFO_IDX) {
							backToHomeFragment();
						} else if (mSubTab == REGISTRATION_PAGE_IDX) {
							// Back from registration shows the loading page again by the same call
							// used for forward navigation.
							replaceRegToLoadFragment(null);
						} else if (mSubTab == PARK_INFO_IDX) {
							backToHomeFragment();
						} else if (mSubTab == SELECTION_PARKING_IDX) {
							backToParkInfoFragment();
						} else if (mSubTab == PARKING_SPACE_IDX) {
							backToSelectionParkingSpaceFragment();
						} else if (mSubTab == STOPRECODINGAPAY_IDX
								|| mSubTab == STOPRECODINGPAY_LIST_IDX) {
							// Both parking child pages share one back target.
							backToParkingSpaceFragment();
						} else if (mSubTab == QR_INFO_IDX) {
							backToHomeFragment();
						} else if (mSubTab == MEMBERSHIP_INFO_IDX) {
							backToHomeFragment();
						} else if (mSubTab == EVENTS_LIST_IDX) {
							backToHomeFragment();
						} else if (mSubTab == EVENTS_INFO_IDX) {
							backToEventsFragment();
						} else if (mSubTab == EVENTS_INFO_SUB_IDX) {
							backToDepartmentCategoryFragment();
						} else if (mSubTab == SEARCH_TAB_IDX) {
							backToHomeFragment();
						} else if (mSubTab == OFFERS_TAB_IDX) {
							// Splits on mOffersSubTab. The info and sub-info values step back one
							// page, and any other value, such as the 9 set when offers opens from
							// Home, goes Home.
							if (mOffersSubTab == OFFERS_INFO_TAB_IDX) {
								if (mSearchShelfTab == SEARCH_TAB_IDX) {
									replaceSearchFragment();
								} else {
									backToOffersFragment();
								}
								mHomeShelf = -100;

							} else if (mOffersSubTab == OFFERS_SUBINFO_TAB_IDX) {
								backToOffersInfoFragment();
								mHomeShelf = -100;
							} else {
								backToHomeFragment();
							}
						} else if (mSubTab == MAP_TAB_IDX) {
							backToHomeFragment();
						} else if (mSubTab == LOADING_PAGE_IDX) {
							backToHomeFragment();
						} else if (mSubTab == BOCHE_INFO_IDX) {
							// Boche goes back to membership, which is then one back press away
							// from Home.
							backToMemberShipFragment();
						} else if (mSubTab == DEPARTMENT_INT_IDX) {

							backToDepListFragment();

						} else if (mSubTab == EXPERTINFO_IDX) {

							backToDepartmentIntroductionFragment();

						} else if (mSubTab == OFFERS_INFO_IDX) {
							if (mSearchShelfTab == SEARCH_TAB_IDX) {
								replaceSearchFragment();
							} else {
								backToOffersFragment();
							}
						} else if (mSubTab == OFFERS_INFO_SUB_IDX) {
							backToOffersInfoFragment();

						} else if (mSubTab == MAP_SUB_IDX) {
							// The map fragment gets the first chance to handle back. Only when it
							// is missing does the step go to the page stored in mMapBefTag; an
							// empty or "home" value does nothing on this path.
							MapFragment mapFt = (MapFragment) mFragmentMn
									.findFragmentByTag("map");
							if (mapFt != null) {
								mapFt.writeQueryBackConsumeToUnity();
							} else {

								if (mMapBefTag.equals("shop_info")) {
									backToShopInfoFragment();
								} else if (mMapBefTag.equals("food_info")) {
									backToFoodInfoFragment();
								} else if (mMapBefTag.equals("mall_info")) {
									backToMallInfoFragment();
								}

							}

						}
						// Any handled back press on a sub page cancels a pending exit prompt.
						mOnceBackDown = false;
					}
					// Reset so the next UP needs a new DOWN.
					mIsKeyBackDown = false;
					return isConsumed;
				}
			}
		}
		// Reached for keys other than back, for the back DOWN, and for a back UP with no recorded
		// DOWN.
		isConsumed = super.dispatchKeyEvent(event);

		return isConsumed;
	}

	/**
	 * Unity层回传back键是否已被消费；未消费时回退到上一个页面。
	 */
	public void receiveIsBackKeyConsumed(boolean consumed) {
		// Nothing happens when consumed is true. Otherwise the map sub page returns to the page in
		// mMapBefTag, and any other state goes Home with Home highlighted and made current.
		if (!consumed) {

			// 地图节目处理back，看底层是否有消费，如果未消息，则回到进入地图前一个页面
			if (mSubTab == MAP_SUB_IDX) {
				// backToShopInfoFragment sets the menu highlight itself; the other branches reset
				// it here.
				if (mMapBefTag.equals("shop_info")) {
					backToShopInfoFragment();
				} else if (mMapBefTag.equals("food_info")) {
					backToFoodInfoFragment();
					resetButtonBackground(HOME_TAB_IDX);
				} else if (mMapBefTag.equals("mall_info")) {
					backToMallInfoFragment();
					resetButtonBackground(HOME_TAB_IDX);
				} else {
					backToHomeFragment();
					resetButtonBackground(HOME_TAB_IDX);
					mBeforeTab = HOME_TAB_IDX;
					mCurrentTab = HOME_TAB_IDX;
				}

			} else {

				// 刷新底部图片
				resetButtonBackground(HOME_TAB_IDX);
				backToHomeFragment();
				mBeforeTab = HOME_TAB_IDX;
				mCurrentTab = HOME_TAB_IDX;

			}
		}
	}

	/**
	 * Click listener bound to one tab index when it is constructed; an index outside 0 to 3 is
	 * ignored by the switch.
	 */
	private class OnClickbtn implements View.OnClickListener {
		int tag = 0;

		public OnClickbtn(int tab) {

			tag = tab;

		}

		public void onClick(View v) {

			switch (tag) {
			case HOME_TAB_IDX:
				doChangeTab("home");
				resetButtonBackground(HOME_TAB_IDX);
				break;
			case SEARCH_TAB_IDX:
				// Setting mCurrentTab to Home first keeps isSameFragment false for "search", so
				// each tap rebuilds the events list.
				mCurrentTab = HOME_TAB_IDX;
				mBeforeTab = HOME_TAB_IDX;

				doChangeTab("search");
				resetButtonBackground(SEARCH_TAB_IDX);
				break;
			case OFFERS_TAB_IDX:
				doChangeTab("offers");
				resetButtonBackground(OFFERS_TAB_IDX);
				break;
			case MAP_TAB_IDX:
				doChangeTab("map");
				resetButtonBackground(MAP_TAB_IDX);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Forward-navigation callback handed to pages. currentTag names the page asking, replacedTag
	 * names the page to show, and the pair selects the transition.
	 */
	public interface FragmentReplaceController {
		public void replace(String currentTag, String replacedTag,
				Map<String, String> params);

		public void replace(String currentTag, String replacedTag);
	}

	/**
	 * Back callback handed to pages. currentTag names the page asking to go back.
	 */
	public interface FragmentBackController {
		public void replaceBack(String currentTag);
	}

	/**
	 * Tag-keyed counterpart of the mSubTab switch in dispatchKeyEvent, so a page's own back action
	 * and the hardware key mostly lead to the same page. A tag not listed here does nothing.
	 */
	private FragmentBackController mFragmentBackController = new FragmentBackController() {
		@Override
		public void replaceBack(String currentTag) {
			// The branches below call the same helpers as dispatchKeyEvent, so the shelf markers
			// they read must already hold the values for the page being left.
			if (currentTag.equals("shop_first_category")) {

				backToHomeFragment();

			} else if (currentTag.equals("shop_second_category")) {

				if (mSearchShelfTab == SEARCH_TAB_IDX) {

					replaceSearchFragment();

				} else if (mHomeShelf == HOMESHELF_IDX) {

					backToShopFirstFragment(false);

				}
			} else if (currentTag.equals("shop_list")) {
				if (mSearchShelfTab == SEARCH_TAB_IDX) {
					if (mSearchShopListBackWho != SHOP_SECOND_CATEGORY_IDX) {
						backToShopSecondFragment(true);
					} else {
						replaceSearchFragment();
					}

				} else {

					if (mShopListBackwho.equals("shop_first_category")) {
						backToShopFirstFragment(true);
					} else if (mShopListBackwho.equals("shop_second_category")) {
						backToShopSecondFragment(true);
					}

				}
			} else if (currentTag.equals("shop_info")) {
				if (mSearchShelfTab == SEARCH_TAB_IDX) {
					if (mSearchShopInfoBackWho == SHOP_LIST_IDX) {
						backToShopListFragment();
					} else {
						replaceSearchFragment();

					}
				} else if (mHomeShelf == HOMESHELF_IDX) {
					backToShopListFragment();
				} else if (mShopinfoBackwho == "map") {
					mHomeShelf = HOMESHELF_IDX;
					replaceMapFragment("shop_info", null);
					mMapBefTag = "";

				}
			} else if (currentTag.equals("electronic_commerce")) {
				backToShopInfoFragment();

			} else if (currentTag.equals("food_electronic_commerce")) {
				backToFoodInfoFragment();

			} else if (currentTag.equals("food_category")) {
				backToHomeFragment();

			} else if (currentTag.equals("food_list")) {
				backToFoodCategoryFragment();

			} else if (currentTag.equals("food_info")) {
				backToFoodListFragment();

			} else if (currentTag.equals("mall_info")) {
				backToHomeFragment();
			} else if (currentTag.equals("park_info")) {
				backToHomeFragment();
			} else if (currentTag.equals("selection_park_space")) {
				backToParkInfoFragment();
			} else if (currentTag.equals("parking_space")) {
				backToSelectionParkingSpaceFragment();
			} else if (currentTag.equals("stoprecording_a_pay")
					|| currentTag.equals("stoprecording_n_pay")) {
				backToParkingSpaceFragment();
			} else if (currentTag.equals("events_list")) {
				backToHomeFragment();
			} else if (currentTag.equals("offers_info")) {
				// Offers info goes back to search only when the search shelf is marked, and to the
				// offers page otherwise.
				if (mSearchShelfTab == SEARCH_TAB_IDX) {
					replaceSearchFragment();
				} else {
					backToOffersFragment();
				}
			} else if (currentTag.equals("qr_info")) {
				backToHomeFragment();
			} else if (currentTag.equals("offers")) {
				backToOffersFragment();
			} else if (currentTag.equals("offers_info_sub")) {
				backToOffersInfoFragment();

			} else if (currentTag.equals("department_category")) {
				backToEventsFragment();
			} else if (currentTag.equals("membership_info")) {
				backToHomeFragment();
			} else if (currentTag.equals("loading_page")) {
				backToHomeFragment();
			} else if (currentTag.equals("boche")) {
				backToMemberShipFragment();
			} else if (currentTag.equals("Registration_page")) {
				replaceRegToLoadFragment(null);

			} else if (currentTag.equals("department_list")) {

				backToDepartmentCategoryFragment();

			} else if (currentTag.equals("department_introduction")) {

				backToDepListFragment();

			} else if (currentTag.equals("expert_info")) {

				backToDepartmentIntroductionFragment();

			} else if (currentTag.equals("personal_info")) {

				backToIndividualCenterFragment();

			} else if (currentTag.equals("change_password")) {

				backToIndividualCenterFragment();

			} else if (currentTag.equals("appointment_reninder")) {

				backToIndividualCenterFragment();

			}

		}
	};

	/**
	 * Dispatches on the (currentTag, replacedTag) pair. "shop_list" as replacedTag is handled
	 * first for any currentTag. The mall_info and park_info checks are separate ifs, so those
	 * pairs also run through the else-if chain below, which matches neither of them. Pairs that
	 * match nothing do nothing.
	 */
	private FragmentReplaceController mFragmentController = new FragmentReplaceController() {

		@Override
		public void replace(String currentTag, String replacedTag,
				Map<String, String> params) {

			// replaceShopListFragment itself branches on currentTag and mHomeShelf.
			if (replacedTag.equals("shop_list")) {
				replaceShopListFragment(currentTag, params);
			} else {
				if (currentTag.equals("home") && replacedTag.equals("mall_info")) {
					replaceMallinfoFragment(params);
					// mHomeShelf is set after the replace call; replaceMallinfoFragment does not
					// read it, but the map and shop methods reached from this page do.
					mHomeShelf = HOMESHELF_IDX;
					mBottomMenu.setVisibility(View.VISIBLE);
				}

				if (currentTag.equals("home") && replacedTag.equals("park_info")) {
					replaceParkinfoFragment(params);
					mHomeShelf = HOMESHELF_IDX;
					mBottomMenu.setVisibility(View.VISIBLE);
				}

				// The else-if chain starts here and stops at the first matching pair.
				if (currentTag.equals("selection_park_space")
						&& replacedTag.equals("parking_space")) {
					replaceParkingSpaceFragment(params);
					mHomeShelf = HOMESHELF_IDX;
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("home")
						&& replacedTag.equals("shop_first_category")) {

					// Order matters here: mHomeShelf becomes HOMESHELF_IDX right after the first
					// category is shown, and the second category, list and info pages that follow
					// read it to stay on the plain tags.
					replaceShopFirstCategoryFragment();
					mHomeShelf = HOMESHELF_IDX;
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("shop_first_category")
						&& replacedTag.equals("shop_second_category")) {
					replaceShopSecondCategoryFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("park_info")
						&& replacedTag.equals("selection_park_space")) {

					replaceSelectionParkSpaceFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("parking_space")
						&& replacedTag.equals("stoprecording_n_pay")) {

					replaceStopRecodingListFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("parking_space")
						&& replacedTag.equals("stoprecording_a_pay")) {

					// This page is always created with null params; the given params are not passed on.
					replaceStoprecodingAPayFragment(null);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("shop_list")
						&& replacedTag.equals("shop_info")) {
					replaceShopInfoFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("shop_info")
						&& replacedTag.equals("electronic_commerce")) {
					replaceElectronicCommerceFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("food_info")
						&& replacedTag.equals("food_electronic_commerce")) {
					replaceFoodToElectronicCommerceFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("loading_page")
						&& replacedTag.equals("food_category")) {
					replaceFoodCategoryFragment();
					mHomeShelf = HOMESHELF_IDX;
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("food_category")
						&& replacedTag.equals("food_list")) {
					replaceFoodListFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("food_list")
						&& replacedTag.equals("food_info")) {
					replaceFoodInfoFragment(params);
					mHomeShelf = HOMESHELF_IDX;
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("home")
						&& replacedTag.equals("qr_info")) {
					replaceQRInfoFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("home")
						&& replacedTag.equals("membership_info")) {
					replaceMembershipFragment(params);
					mHomeShelf = HOMESHELF_IDX;
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("membership_info")
						&& replacedTag.equals("boche")) {
					replaceBoCheFragment(params);
					mHomeShelf = HOMESHELF_IDX;
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("home")
						&& replacedTag.equals("events_list")) {
					replaceEventsFragment(params);
					mHomeShelf = HOMESHELF_IDX;
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("events_list")
						&& replacedTag.equals("department_category")) {
					replaceEventsInfoFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("department_category")
						&& replacedTag.equals("department_list")) {
					replaceDepCatToDepListFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("department_list")
						&& replacedTag.equals("department_introduction")) {
					replaceDepListToDepIntFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("department_introduction")
						&& replacedTag.equals("expert_info")) {
					replaceExpertInfoFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("food_category")
						&& replacedTag.equals("personal_info")) {
					replacePersonalInfoFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("food_category")
						&& replacedTag.equals("change_password")) {
					replaceChangePwdFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("food_category")
						&& replacedTag.equals("appointment_reninder")) {
					replaceAppointmentReminderFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("events_info")
						&& replacedTag.equals("events_info_sub")) {
					replaceEventsInfoSubFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("home")
						&& replacedTag.equals("offers")) {
					replaceOffersFragment();
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("home")
						&& replacedTag.equals("map")) {
					// Passes "home" so replaceMapFragment detaches Home and records it as the
					// origin; params are not passed on.
					replaceMapFragment("home", null);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("home")
						&& replacedTag.equals("loading_page")) {
					// The loading and registration transitions leave mBottomMenu untouched.
					replaceLoadingPageFragment(null);
				} else if (currentTag.equals("loading_page")
						&& replacedTag.equals("Registration_page")) {
					replaceLoadToRegFragment(null);
				} else if (currentTag.equals("Registration_page")
						&& replacedTag.equals("loading_page")) {
					replaceRegToLoadFragment(null);
				} else if (currentTag.equals("offers")
						&& replacedTag.equals("offers_info")) {
					replaceOffersInfoFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("offers_info")
						&& replacedTag.equals("offers_info_sub")) {
					replaceOffersInfoSubFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("shop_info")
						&& replacedTag.equals("map")) {

					replaceMapFragment(currentTag, params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("food_info")
						&& replacedTag.equals("map")) {

					replaceMapFragment(currentTag, params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("mall_info")
						&& replacedTag.equals("map")) {

					replaceMapFragment(currentTag, params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("search")
						&& replacedTag.equals("shop_info")) {
					replaceSearchToShopInfoFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);

				} else if (currentTag.equals("search")
						&& replacedTag.equals("shop_second_category")) {
					replaceSearchToShopSecondFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);

				} else if (currentTag.equals("search")
						&& replacedTag.equals("offers_info")) {
					replaceSearchToOffersFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);
				} else if (currentTag.equals("map")
						&& replacedTag.equals("shop_info")) {
					replaceMapToShopInfoFragment(params);
					mBottomMenu.setVisibility(View.VISIBLE);

				}

				else if (currentTag.equals("home")
						&& replacedTag.equals("mapyiyuan")) {
					// This pair goes through the Map tab path rather than replaceMapFragment, so
					// mMapBefTag is not updated and the map starts under the doChangeTab rules.
					doChangeTab("map");
					resetButtonBackground(MAP_TAB_IDX);

					mBottomMenu.setVisibility(View.VISIBLE);

				} else if (currentTag.equals("home")
						&& replacedTag.equals("search")) {
					replaceHomeToSearchFragment(params);

					mBottomMenu.setVisibility(View.VISIBLE);

				}

			}
		}

		@Override
		public void replace(String currentTag, String replacedTag) {
			// The two-argument form forwards null params to the three-argument form.
			replace(currentTag, replacedTag, null);
		}

	};

	/**
	 * Runs AppExceptionHandler on a new thread. Looper.prepare gives that thread a message queue
	 * for code that needs one, and Looper.loop then blocks the thread to process it.
	 */
	private class MyExceptionCallbackHandler implements ExceptionCallbackHandler {

		@Override
		public void exceptionCallback() {
			new Thread() {
				public void run() {
					// prepare must precede loop and may only be called once on a thread; this
					// thread is created new on each callback.
					Looper.prepare();
					Context context = getApplicationContext();
					AppExceptionHandler appExceptionHandler = new AppExceptionHandler(
							context);
					appExceptionHandler.handleException();
					Looper.loop();
				}
			}.start();
		}
	}

	/**
	 * The order here matters. requestWindowFeature must come before setContentView, initView must
	 * follow setContentView because it looks up views in the layout, and the push service starts
	 * last with the uid computed here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化异常处理
		StatisticsAgent.setContext(getApplicationContext());
		StatisticsAgent.setExceptionCallbackHandler(new MyExceptionCallbackHandler());

		// 初始化UID并且保存
		String uid = Config.getInstance().getUniqueConfig().getKey();
		if (uid.equals("")) {
			uid = Config.getInstance().getPhone().MAC;
		}
		StatisticsAgent.setUID(uid);

		// Window features can only be requested before content is set, so this has to stay above
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setSelfName(MainFragmentActivity.class.getSimpleName());

		// 注册Unity库接口
		UnityInterface.setContext(getApplicationContext());

		setContentView(R.layout.activity_main);

		initView();

		// 注册网络状态变化监听
		ConnectionUtil.getInstance().registerConnectionReciver(mHandler);

		// 启动推送客户端, 以UID登录
		ClientSocketHandler.getInstance().connect();
		// The push service is started with ACTION_CONNECT, and the uid is passed under
		// PushService.PARAM_NAME.
		startService(new Intent(this, PushService.class).setAction(PushService.ACTION_CONNECT)
				.putExtra(PushService.PARAM_NAME, uid));
	}

	@Override
	public void onPause() {
		// The tips dialog is dismissed on pause. cancelTipsDialog uses dismissAllowingStateLoss,
		// which does not throw when state has already been saved.
		super.onPause();

		cancelTipsDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds one tab indicator: a FrameLayout holding a centered ImageView with the given
	 * drawable.
	 */
	private View requestTabWidgetView(int imageId) {
		FrameLayout ll = new FrameLayout(this);
		ImageView iv = new ImageView(this);
		// switchBottomIcon finds this view by the "image" tag.
		iv.setTag("image");
		iv.setImageResource(imageId);
		iv.setScaleType(ImageView.ScaleType.CENTER);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		ll.addView(iv, lp);
		return ll;
	}

	/**
	 * The dialog is created once and reused. When it is already added, the new message is ignored
	 * and the shown text stays.
	 */
	private void showTipsDialog(String msg) {
		if (mTipsDlg == null) {
			mTipsDlg = MyTipsDialog.newInstance();
		}
		// isAdded guards against showing the same DialogFragment twice, which the fragment manager
		// rejects.
		if (!mTipsDlg.isAdded()) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(mFragmentMn, "MyTipsialog");
		}
	}

	/**
	 * Dismisses only a dialog that is currently added; null or not added is a no-op.
	 */
	protected void cancelTipsDialog() {
		if (mTipsDlg != null && mTipsDlg.isAdded()) {
			mTipsDlg.dismissAllowingStateLoss();
		}
	}
}
