/*
 * Runs a keyword search screen with tabbed result panes for shops and shop categories. It also has
 * search routines for offers and for favourite shops read from a local cache. A search-button
 * click reads the text field and, by the tab in mNowSearch, either sends a GET to the search URL
 * or filters the cached favourites. Network callbacks parse the JSON reply and post a Message to
 * mHandler, which hands the list or an error code to the matching show method. That method builds
 * the pane's adapter on first use, fills it and toggles the list and its empty-state view.
 * Adapters receive mHandler too, so image requests and list refreshes come back through the same
 * switch.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import net.bribetra.smartmallmobile.entity.ShopCategory;
import net.bribetra.smartmallmobile.entity.ShopInfo;
import net.bribetra.smartmallmobile.entity.ShopListData;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.adapter.OffersAdapter;
import net.bribetra.smartmallmobile.ui.adapter.ShopCategoryAdapter;
import net.bribetra.smartmallmobile.ui.adapter.ShopListAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

public class SearchFragment extends FragmentBase {
	public static final String TAG = "SearchFragment";
	/**
	 * Message codes for mHandler: each search has a SUCC code whose obj is the parsed list and a
	 * FAIL code whose obj is an Integer error code. The picture codes report a finished image
	 * download.
	 */
	private static final int SEARCH_SHOP_SUCC = 1;
	private static final int SEARCH_SHOP_FAIL = 2;
	private static final int SEARCH_CATEGORY_SUCC = 3;
	private static final int SEARCH_CATEGORY_FAIL = 4;
	private static final int SEARCH_OFFERS_SUCC = 5;
	private static final int SEARCH_OFFERS_FAIL = 6;
	private static final int GET_SHOP_PICTURE = 7;
	private static final int GET_CATEGORY_PICTURE = 8;
	private static final int GET_OFFERS_PICTURE = 9;

	/**
	 * Belong tags attached to the search requests so onDestroy can cancel them as a group.
	 */
	private static final String SEARCH_SHOP = "search_shop";
	private static final String SEARCH_CATEGORY = "search_category";
	private static final String SEARCH_OFFERS = "search_offers";
	private static final String SEARCH_FAVORITE = "search_favorite";

	/**
	 * Tab indices. Both mNowSearch and mContainer's tag hold one of these values.
	 */
	private static final int SHOP = 0;
	private static final int CATEGORY = 1;
	private static final int OFFERS = 2;
	private static final int FAVORITE = 3;

	private int mWidthMove;
	private TextView mShopBtn;
	private TextView mCategoryBtn;
	private EditText mSearchEdit;
	private ImageView mSearchBtn;
	private View mShopView;
	private View mCategoryView;
	private View mOffersView;
	private View mFavoriteView;
	private LinearLayout mContainer;
	private ImageView mCursor;
	private int mCursorW = 0;
	private int mCurrIndex = SHOP;

	/**
	 * mSearchKey holds the text of the last search or tab switch. The four per-tab keys keep each
	 * tab's last query so switching tabs can restore it into the edit field.
	 */
	private String mSearchKey = "";
	private String mShopKey = "";
	private String mCategoryKey = "";
	private String mFavoriteKey = "";
	private String mOffersKey = "";

	/**
	 * The tab the search button acts on; the tab click handlers keep it in step with mContainer's
	 * tag.
	 */
	private int mNowSearch = SHOP;
	private TitleFragment.TitleController mTitleController = null;
	private MyTipsDialog mTipsDlg = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private Bundle mBundle;

	/**
	 * Created on the thread that builds the fragment, so callbacks from request threads reach the
	 * views through this handler instead of touching them directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_SHOP_SUCC:
				showShopData((ArrayList<ShopListData>) msg.obj, 0);
				break;
			case SEARCH_SHOP_FAIL:
				// onFail puts the request's error code in obj as an Integer; a reply that fails to
				// parse puts 1.
				int errCode = (Integer) msg.obj;
				showShopData(null, errCode);
				break;
			case SEARCH_CATEGORY_SUCC:
				showCategoryData((ArrayList<ShopCategory>) msg.obj, 0);
				break;
			case SEARCH_CATEGORY_FAIL:
				errCode = (Integer) msg.obj;
				showCategoryData(null, errCode);
				break;
			case SEARCH_OFFERS_SUCC:
				showOffersData((ArrayList<Offers>) msg.obj, 0);
				break;
			case SEARCH_OFFERS_FAIL:
				errCode = (Integer) msg.obj;
				showOffersData(null, errCode);
				break;
			case GET_SHOP_PICTURE:
				// Only the object-less message from a successful download redraws the list.
				if (msg.obj == null) {
					ListView dataView = (ListView) mShopView.getTag();
					ShopListAdapter adapter = (ShopListAdapter) dataView.getAdapter();
					adapter.notifyDataSetChanged();
				}
				break;
			case GET_CATEGORY_PICTURE:
				if (msg.obj == null) {
					ListView dataView = (ListView) mCategoryView.getTag();
					ShopCategoryAdapter adapter = (ShopCategoryAdapter) dataView.getAdapter();
					adapter.notifyDataSetChanged();
				}
				break;
			case GET_OFFERS_PICTURE:
				if (msg.obj == null) {
					ListView dataView = (ListView) mOffersView.getTag();
					OffersAdapter adapter = (OffersAdapter) dataView.getAdapter();
					adapter.notifyDataSetChanged();
				}
				break;
			// These codes are resource ids, not the constants above, and their obj is a Picture to
			// download into its local file. The adapters are given mHandler when created and can
			// post them.
			case R.id.getshop_picture:
				getShopListImage((Picture) msg.obj);
				break;
			case R.id.getcat_picture:
				getShopCategoryImage((Picture) msg.obj);
				break;
			case R.id.getoff_picture:
				getOffersImage((Picture) msg.obj);
			default:
				break;
			}
		}
	};

	/**
	 * Copies each map entry into a string argument; onCreateView later reads the searchkey entry.
	 * A null map yields an empty argument bundle.
	 */
	public static SearchFragment newInstance(Map<String, String> args) {
		SearchFragment f = new SearchFragment();
		Bundle bd = new Bundle();
		if (null != args) {
			for (String key : args.keySet()) {
				bd.putString(key, args.get(key));
			}
		}
		f.setArguments(bd);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("search");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatisticsAgent.onPause(StatisticsEnum.Page.Search.getValue());
		// Closes the tips dialog so it does not stay over a paused screen; the dismiss variant
		// used there does not throw if state has already been saved.
		cancelTipsDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatisticsAgent.onResume(StatisticsEnum.Page.Search.getValue());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops pending search requests by the belong tags set in getShopList, getShopCategory and
		// getOffersList.
		DefaultThreadPool.getInstance().cancelThreadByBelong(SEARCH_SHOP);
		DefaultThreadPool.getInstance().cancelThreadByBelong(SEARCH_CATEGORY);
		DefaultThreadPool.getInstance().cancelThreadByBelong(SEARCH_OFFERS);
		DefaultThreadPool.getInstance().cancelThreadByBelong(SEARCH_FAVORITE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read once and kept in mBundle, so a later view re-creation reuses the same
		// search key.
		if (null == mBundle) {
			mBundle = getArguments();
		}
		mSearchKey = mBundle.getString("searchkey");
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle((String) getResources().getText(R.string.searchtitle));
		mTitleController.setLeftButton(false);
		mTitleController.setRightButton(false);
		View v = null;
		// On first creation the layout is inflated, wired and stored. After a detach the stored
		// view is reused, keeping the tab, lists and typed text. It is removed from its old parent
		// first because Android refuses to add a view that already has a parent.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.search_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	/**
	 * Inflates all four result panes up front and wires the text field, search button and two tab
	 * buttons. Only the shop pane is placed in mContainer at the end, with the SHOP tag the tab
	 * clicks compare against.
	 */
	private void initView(View v) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		mShopView = inflater.inflate(R.layout.search_view_showshop, null);
		mCategoryView = inflater.inflate(R.layout.search_view_showcategoary, null);
		mFavoriteView = inflater.inflate(R.layout.search_view_showoffers, null);
		mOffersView = inflater.inflate(R.layout.search_view_showcollect, null);

		mContainer = (LinearLayout) v.findViewById(R.id.contenter);
		mSearchEdit = (EditText) v.findViewById(R.id.search_edit);
		// A key passed in the arguments is shown as text; otherwise the shop-tab hint is shown,
		// matching the shop pane added at the end.
		if (!StringUtils.isBlank(mSearchKey)) {
			mSearchEdit.setText(mSearchKey);
		} else {
			mSearchEdit.setHint(R.string.inshop);
		}
		// Any editor action, such as the keyboard's search or enter key, runs the search button's
		// click; returning true consumes the event.
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				mSearchBtn.performClick();
				return true;
			}
		});
		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().equals("") && (mNowSearch != SHOP && mNowSearch != CATEGORY)) {
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mSearchBtn = (ImageView) v.findViewById(R.id.search);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the field at click time, so text typed after a tab switch becomes the
				// current tab's key only.
				mSearchKey = mSearchEdit.getText().toString();
				switch (mNowSearch) {
				case SHOP:
					// Offline, a tips dialog is shown and the tab's stored key stays unchanged.
					// Online, a blank key skips the request and calls showShopData(null, 0), which
					// empties the list and, with error code 0, shows no dialog.
					if (ConnectionUtil.getInstance().isConnected()) {
						mShopKey = mSearchKey;
						if (!StringUtils.isBlank(mShopKey)) {
							getShopList(mShopKey);
						} else {
							showShopData(null, 0);
						}
					} else {
						showTipsDialog(getResources().getString(R.string.no_network_tips));
					}
					break;
				// Same steps as the shop case, with the category key and request.
				case CATEGORY:
					if (ConnectionUtil.getInstance().isConnected()) {
						mCategoryKey = mSearchKey;
						if (!StringUtils.isBlank(mCategoryKey)) {
							getShopCategory(mCategoryKey);
						} else {
							showCategoryData(null, 0);
						}
					} else {
						showTipsDialog(getResources().getString(R.string.no_network_tips));
					}
					break;
				// Same steps again for offers.
				case OFFERS:
					if (ConnectionUtil.getInstance().isConnected()) {
						mOffersKey = mSearchKey;
						if (!StringUtils.isBlank(mOffersKey)) {
							getOffersList(mOffersKey);
						} else {
							showOffersData(null, 0);
						}
					} else {
						showTipsDialog(getResources().getString(R.string.no_network_tips));
					}
					break;
				// Favourites are filtered from the local cache, so there is no connection check,
				// and a blank key lists every cached favourite.
				case FAVORITE:
					mFavoriteKey = mSearchKey;
					getFavorite(mFavoriteKey);
					break;
				default:
					break;
				}
				// hide keyboard
				hideSystemKeyBoard();
			}
		});
		mShopBtn = (TextView) v.findViewById(R.id.btn_shop);
		mShopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsAgent.onEvent(StatisticsEnum.Page.Search.getValue(),
						StatisticsEnum.Event.Shop_Search_Button_Clicked.getValue());
				// The container tag is an Integer holding a tab index; unboxing compares values. A
				// click on the tab already shown does nothing, keeping its list and text.
				if ((Integer) mContainer.getTag() != SHOP) {
					mNowSearch=SHOP;
					mContainer.removeAllViews();
					mContainer.addView(mShopView);
					mContainer.setTag(SHOP);
					resetButtonBackground(SHOP);
					// Each tab restores its own last key. For example, after searching "shoe" in
					// shops, switching to categories with no key shows an empty field and its
					// hint. Switching back refills "shoe" and puts the cursor at index 4.
					if("".equals(mShopKey)){
						mSearchEdit.setText("");
						mSearchEdit.setHint(R.string.inshop);
					}else{
						mSearchEdit.setText(mShopKey);
					}
					mSearchEdit.setSelection(mShopKey.length());
					mSearchKey = mShopKey;
				}
			}
		});
		mCategoryBtn = (TextView) v.findViewById(R.id.btn_category);
		mCategoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsAgent.onEvent(StatisticsEnum.Page.Search.getValue(),
						StatisticsEnum.Event.Category_Search_Button_Clicked.getValue());
				// Same switch as the shop tab, for the category pane, hint and key.
				if ((Integer) mContainer.getTag() != CATEGORY) {
					 mNowSearch=CATEGORY;
					mContainer.removeAllViews();
					mContainer.addView(mCategoryView);
					mContainer.setTag(CATEGORY);
					resetButtonBackground(CATEGORY);
					if("".equals(mCategoryKey)){
						mSearchEdit.setText("");
						mSearchEdit.setHint(R.string.incategory);
					}else{
						mSearchEdit.setText(mCategoryKey);
					}
					mSearchEdit.setSelection(mCategoryKey.length());
					mSearchKey = mCategoryKey;
				}
			}
		});

		// Initial state: shop pane shown and tag SHOP, matching mNowSearch's default. The tab
		// clicks unbox this tag, so it must be set before any click.
		mContainer.addView(mShopView);
		mContainer.setTag(SHOP);
	}

	/**
	 * 搜索店铺
	 */
	private void getShopList(String key) {
		// The progress dialog is shown only when online. showShopData cancels it when the reply, a
		// failure or a parse error arrives through mHandler.
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}

		// Query parameters: search type, mall id, the keyword and the device's unique key from
		// config.
		RequestParameter params = new RequestParameter();
		params.addParam("type", DataTypeEnum.SearchType.SHOP.getStringValue());
		params.addParam("mallId", Config.getInstance().getMallId());
		params.addParam("keyWord", key);
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage message = new RequestMessage(Config.getInstance().getSearchListUrl(), "GET", "data", params);
		// The belong tag groups this request for cancellation in onDestroy.
		message.setBelong(SEARCH_SHOP);
		message.setPriority(Constants.PRIORITY_NORMAL);
		message.setForceRequest(true);

		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				// Fields are read from each element of the Shops array. Any exception, such as a
				// missing field, abandons the whole list and reports code 1 instead of a partial
				// result.
				boolean succ = false;
				JsonData jsonData = result.data;
				ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
				try {
					List<JsonElement> elements = jsonData.getArray("Shops");
					Iterator<JsonElement> it = elements.iterator();
					while (it.hasNext()) {
						JsonElement element = it.next();
						ShopListData shop = new ShopListData();
						shop.id = element.get("ID").getValue();
						shop.name = element.get("Name").getValue();
						// Boolean.parseBoolean reads any text other than a case-insensitive "true"
						// as false.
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

				// The failure message is built first and replaced only after a full parse, so the
				// handler gets either the complete list or code 1.
				Message msg = mHandler.obtainMessage(SEARCH_SHOP_FAIL, Integer.valueOf(1));
				if (succ) {
					msg = mHandler.obtainMessage(SEARCH_SHOP_SUCC);
					msg.obj = lists;
				}
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFail(RequestFailResult result) {
				// Forwards the request's own error code. showShopData shows the no-network text
				// when it equals Constants.NO_CACHE and a generic error text for any other
				// positive code.
				mHandler.obtainMessage(SEARCH_SHOP_FAIL, Integer.valueOf(result.ex.getCode())).sendToTarget();
			}

		};

		Net.getInstance().get(message, listener);
	}

	/**
	 * Runs on the UI thread, called from mHandler or directly from the search click. A non-null
	 * list replaces the adapter data and scrolls to the top. A null list clears it, and a positive
	 * errCode also shows a tips dialog. Example: a parse failure gives (null, 1), so the list is
	 * emptied, a dialog is shown and the empty-state view becomes visible.
	 */
	private void showShopData(ArrayList<ShopListData> lists, int errCode) {
		// The ListView is cached in the pane's tag on first call, and the GET_SHOP_PICTURE case in
		// mHandler reads the same tag to refresh the adapter.
		ListView dataView = (ListView) mShopView.getTag();
		TextView noDataView = (TextView) mShopView.findViewById(R.id.nodata_view);
		if (null == dataView) {
			dataView = (ListView) mShopView.findViewById(R.id.listView);
			mShopView.setTag(dataView);
		}

		// The adapter is created once with no data and given mHandler, the replace controller and
		// this fragment; later calls only swap its data.
		ShopListAdapter adapter = (ShopListAdapter) dataView.getAdapter();
		if (null == adapter) {
			adapter = new ShopListAdapter(getActivity(), null, "search", mHandler);
			adapter.setFragmentReplaceController(this.mFragmentController);
			adapter.setSelectedMark();
			adapter.setParent(this);
			dataView.setAdapter(adapter);
		}

		// Dismisses the dialog opened by getShopList, whether the result is data, an error or the
		// blank-key call.
		cancelProgressDialog();

		if (null != lists) {
			adapter.setData(lists);
			dataView.setSelection(0);
		} else {
			adapter.setData(new ArrayList<ShopListData>());
			if (errCode > 0) {
				String alertMsg;
				if (Constants.NO_CACHE == errCode) {
					alertMsg = getResources().getString(R.string.no_network_tips);
				} else {
					alertMsg = getResources().getString(R.string.access_data_exception);
				}
				showTipsDialog(alertMsg);
			}
		}

		// Visibility follows the adapter count, so an empty successful reply also shows the
		// empty-state view.
		if (adapter.getCount() > 0) {
			dataView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.INVISIBLE);
		} else {
			dataView.setVisibility(View.INVISIBLE);
			noDataView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Downloads the image to picture.pictureLocal through a temporary file. A success makes the
	 * handler refresh the list. On a 404 the image is dropped; any other failure posts the Picture
	 * back, which the handler does not redraw for.
	 */
	private void getShopListImage(final Picture picture) {
		// No query parameters; the full image address is in picture.pictureUrl.
		RequestParameter params = new RequestParameter();
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image", params);
		message.setLocalFileWithTmp(picture.pictureLocal);
		// Image requests use the belong tag "search", separate from the search request tags.
		message.setBelong("search");

		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_SHOP_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				if (Constants.HTTP_RESPONSE_404 != result.ex.getCode()) {
					mHandler.obtainMessage(GET_SHOP_PICTURE, picture).sendToTarget();
				}
			}

		};

		Net.getInstance().get(message, listener);
	}

	/**
	 * 获取店铺分类
	 */
	private void getShopCategory(String key) {
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}
		RequestParameter params = new RequestParameter();
		params.addParam("type", DataTypeEnum.SearchType.CATEGORY.getStringValue());
		params.addParam("mallId", Config.getInstance().getMallId());
		params.addParam("keyWord", key);
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage message = new RequestMessage(Config.getInstance().getSearchListUrl(), "GET", "data", params);
		message.setBelong(SEARCH_CATEGORY);
		message.setPriority(Constants.PRIORITY_NORMAL);
		message.setForceRequest(true);

		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				boolean succ = false;
				JsonData jsonData = result.data;
				ArrayList<ShopCategory> lists = new ArrayList<ShopCategory>();
				try {
					List<JsonElement> elements = jsonData.getArray("ShopCategories");
					Iterator<JsonElement> it = elements.iterator();
					while (it.hasNext()) {
						JsonElement element = it.next();
						ShopCategory shopcategory = new ShopCategory();
						shopcategory.id = element.get("ID").getValue();
						shopcategory.name = element.get("Name").getValue();
						// Parsed like HasOffers: anything but a case-insensitive "true" is false.
						shopcategory.hasChildCategory = Boolean.parseBoolean(element.get("HasChildCategory").getValue());
						shopcategory.picUrlBase = element.get("PicUrlBase").getValue();
						shopcategory.picture.setPicture(shopcategory.picUrlBase, element.get("ImageUrl").getValue());
						lists.add(shopcategory);
					}
					succ = true;
				} catch (Exception e) {
					Log.e(TAG, "parse jsonData failed");
				}

				Message msg = mHandler.obtainMessage(SEARCH_CATEGORY_FAIL, Integer.valueOf(1));
				if (succ) {
					msg = mHandler.obtainMessage(SEARCH_CATEGORY_SUCC);
					msg.obj = lists;
				}
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFail(RequestFailResult result) {
				mHandler.obtainMessage(SEARCH_CATEGORY_FAIL, Integer.valueOf(result.ex.getCode())).sendToTarget();
			}

		};

		Net.getInstance().get(message, listener);
	}

	/**
	 * Mirrors showShopData for the category pane. The ListView is cached in mCategoryView's tag,
	 * which GET_CATEGORY_PICTURE reads. A positive errCode shows a dialog after the list is
	 * cleared.
	 */
	private void showCategoryData(ArrayList<ShopCategory> lists, int errCode) {
		ListView dataView = (ListView) mCategoryView.getTag();
		TextView noDataView = (TextView) mCategoryView.findViewById(R.id.nodata_view);
		if (null == dataView) {
			dataView = (ListView) mCategoryView.findViewById(R.id.listView);
			mCategoryView.setTag(dataView);
		}
		ShopCategoryAdapter adapter = (ShopCategoryAdapter) dataView.getAdapter();
		if (null == adapter) {
			adapter = new ShopCategoryAdapter(getActivity(), null, "search", mHandler);
			adapter.setFragmentReplaceController(this.mFragmentController);
			adapter.setSelectedMark();
			adapter.setParent(this);
			dataView.setAdapter(adapter);
		}

		cancelProgressDialog();

		if (null != lists) {
			adapter.setData(lists);
			dataView.setSelection(0);
		} else {
			adapter.setData(new ArrayList<ShopCategory>());
			if (errCode > 0) {
				String alertMsg;
				if (Constants.NO_CACHE == errCode) {
					alertMsg = getResources().getString(R.string.no_network_tips);
				} else {
					alertMsg = getResources().getString(R.string.access_data_exception);
				}
				showTipsDialog(alertMsg);
			}
		}

		if (adapter.getCount() > 0) {
			dataView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.INVISIBLE);
		} else {
			dataView.setVisibility(View.INVISIBLE);
			noDataView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Downloads a category image the same way as getShopListImage. Success posts
	 * GET_CATEGORY_PICTURE with no object, which refreshes the category list. A 404 posts nothing,
	 * and other failures post the Picture.
	 */
	private void getShopCategoryImage(final Picture picture) {
		RequestParameter params = new RequestParameter();
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image", params);
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("search");

		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_CATEGORY_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				if (Constants.HTTP_RESPONSE_404 != result.ex.getCode()) {
					mHandler.obtainMessage(GET_CATEGORY_PICTURE, picture).sendToTarget();
				}
			}

		};

		Net.getInstance().get(message, listener);
	}

	/**
	 * 搜索优惠
	 */
	private void getOffersList(String key) {
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}

		RequestParameter params = new RequestParameter();
		params.addParam("type", DataTypeEnum.SearchType.OFFERS.getStringValue());
		params.addParam("mallId", Config.getInstance().getMallId());
		params.addParam("keyWord", key); // 关键字查找
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage message = new RequestMessage(Config.getInstance().getSearchListUrl(), "GET", "data", params);
		message.setBelong(SEARCH_OFFERS);
		message.setPriority(Constants.PRIORITY_NORMAL);
		message.setForceRequest(true);

		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				boolean succ = false;
				JsonData jsonData = result.data;
				// Declared as List but built as an ArrayList, which the SEARCH_OFFERS_SUCC case
				// casts to.
				List<Offers> offersList = new ArrayList<Offers>();
				try {
					List<JsonElement> elements = jsonData.getArray("Events");
					Iterator<JsonElement> it = elements.iterator();
					while (it.hasNext()) {
						JsonElement element = it.next();
						Offers offers = new Offers();
						offers.id = element.get("ID").getValue();
						offers.eventType = element.get("EventType").getValue();
						offers.startDate = element.get("StartDate").getValue();
						offers.endDate = element.get("EndDate").getValue();
						offers.subject = element.get("Subject").getValue();
						offers.hosterId = element.get("HosterId").getValue();
						offers.picUrlBase = element.get("PicUrlBase").getValue();
						offers.picture.setPicture(offers.picUrlBase, element.get("LogoUrl").getValue());
						offersList.add(offers);
					}
					succ = true;
				} catch (Exception e) {
					Log.e(TAG, "parse jsonData failed");
				}

				Message msg = mHandler.obtainMessage(SEARCH_OFFERS_FAIL, Integer.valueOf(1));
				if (succ) {
					msg = mHandler.obtainMessage(SEARCH_OFFERS_SUCC);
					msg.obj = offersList;
				}
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFail(RequestFailResult result) {
				mHandler.obtainMessage(SEARCH_OFFERS_FAIL, Integer.valueOf(result.ex.getCode())).sendToTarget();
			}

		};

		Net.getInstance().get(message, listener);
	}

	/**
	 * Same steps as showShopData, for mOffersView. Here the empty-state view is an ImageView, so
	 * the cast must match the pane's layout.
	 */
	private void showOffersData(ArrayList<Offers> lists, int errCode) {
		ListView dataView = (ListView) mOffersView.getTag();
		ImageView noDataView = (ImageView) mOffersView.findViewById(R.id.nodata_view);
		if (null == dataView) {
			dataView = (ListView) mOffersView.findViewById(R.id.listView);
			mOffersView.setTag(dataView);
		}
		OffersAdapter adapter = (OffersAdapter) dataView.getAdapter();
		if (null == adapter) {
			adapter = new OffersAdapter(getActivity(), null, "search", mHandler);
			adapter.setFragmentReplaceController(this.mFragmentController);
			adapter.setSelectedMark();
			adapter.setParent(this);
			dataView.setAdapter(adapter);
		}

		cancelProgressDialog();

		if (null != lists) {
			adapter.setData(lists);
			dataView.setSelection(0);
		} else {
			adapter.setData(new ArrayList<Offers>());
			if (errCode > 0) {
				String alertMsg;
				if (Constants.NO_CACHE == errCode) {
					alertMsg = getResources().getString(R.string.no_network_tips);
				} else {
					alertMsg = getResources().getString(R.string.access_data_exception);
				}
				showTipsDialog(alertMsg);
			}
		}

		if (adapter.getCount() > 0) {
			dataView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.INVISIBLE);
		} else {
			dataView.setVisibility(View.INVISIBLE);
			noDataView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Offer-image counterpart of getShopListImage, reporting through GET_OFFERS_PICTURE.
	 */
	private void getOffersImage(final Picture picture) {
		RequestParameter params = new RequestParameter();
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image", params);
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("search");

		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_OFFERS_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				if (Constants.HTTP_RESPONSE_404 != result.ex.getCode()) {
					mHandler.obtainMessage(GET_OFFERS_PICTURE, picture).sendToTarget();
				}
			}

		};

		Net.getInstance().get(message, listener);
	}

	/**
	 * Shows already filtered favourites. Unlike the other show methods it takes no error code and
	 * touches neither dialog, since the data comes from the local cache.
	 */
	private void showFavoriteData(ArrayList<ShopListData> lists) {
		ListView dataView = (ListView) mFavoriteView.getTag();
		ImageView noDataView = (ImageView) mFavoriteView.findViewById(R.id.nodata_view);
		if (null == dataView) {
			dataView = (ListView) mFavoriteView.findViewById(R.id.listView);
			mFavoriteView.setTag(dataView);
		}

		ShopListAdapter adapter = (ShopListAdapter) dataView.getAdapter();
		if (null == adapter) {
			adapter = new ShopListAdapter(getActivity(), null, "search", mHandler);
			adapter.setFragmentReplaceController(this.mFragmentController);
			adapter.setSelectedMark();
			adapter.setParent(this);
			dataView.setAdapter(adapter);
		}

		adapter.setData(lists);
		dataView.setSelection(0);

		if (adapter.getCount() > 0) {
			dataView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.INVISIBLE);
		} else {
			dataView.setVisibility(View.INVISIBLE);
			noDataView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取收藏的店铺数据
	 */
	private void getFavorite(String key) {
		// The loop below needs a non-null list from the cache. When a key is given, each shop's
		// name and introduction must be non-null too.
		ArrayList<ShopInfo> shops = Cache.getInstance().readShopFavorite();

		ArrayList<ShopInfo> filterShops = new ArrayList<ShopInfo>();
		if (!StringUtils.isBlank(key)) {
			for (ShopInfo shop : shops) {
				// String.contains is case-sensitive: key "Cafe" matches "Cafe Blue" but not "cafe
				// blue".
				if (shop.name.contains(key) || shop.introduction.contains(key)) {
					filterShops.add(shop);
				}
			}
		} else {
			filterShops.addAll(shops);
		}

		ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
		// Only id, name, offers flag, picture base and logo are carried over, so each row's
		// comment keeps ShopListData's default. The logo is assigned by reference, so the row and
		// the cached shop share one Picture object.
		for (int i = 0; i < filterShops.size(); i++) {
			ShopInfo shop = filterShops.get(i);
			ShopListData listData = new ShopListData();
			listData.id = shop.id;
			listData.name = shop.name;
			listData.hasOffers = shop.hasOffers;
			listData.picUrlBase = shop.picUrlBase;
			listData.picture = shop.logo;

			lists.add(listData);
		}

		showFavoriteData(lists);
	}

	/*
	 * TipsDialog
	 */
	private void showTipsDialog(String msg) {
		// One dialog instance is reused; while it is showing, a new message is dropped rather than
		// replacing the text.
		if (null == mTipsDlg) {
			mTipsDlg = MyTipsDialog.newInstance();
		}

		if (!mTipsDlg.isAdded()) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}

	protected void cancelTipsDialog() {
		if (mTipsDlg != null && mTipsDlg.isAdded()) {
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	/**
	 * 初始化动画
	 */
	private void InitCursor() {
		mCursorW = ScreenUtil.getWidth() / 4;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCursor.getLayoutParams();
		lp.width = mCursorW;
		mCursor.setLayoutParams(lp);
		TranslateAnimation animation = new TranslateAnimation(0, mCursorW * mCurrIndex + mCursorW / 2 - mWidthMove / 2, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(1);
		mCursor.startAnimation(animation);
	}

	/**
	 * Resets both tab buttons to the normal background, then highlights the one for index; OFFERS
	 * or FAVORITE leave both unhighlighted.
	 */
	private void resetButtonBackground(int index) {
		mShopBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbgcolor));
		mCategoryBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbgcolor));

		if (index == SHOP) {
			mShopBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbgcolorbg));
		} else if (index == CATEGORY) {
			mCategoryBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonbgcolorbg));
		}
	}

	/**
	 * Uses the stored custom view's window token, so it must run after onCreateView has stored
	 * that view.
	 */
	public void hideSystemKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCustomView().getWindowToken(), 0);
	}

	/**
	 * Must be called before onCreateView, which uses the controller without a null check.
	 */
	public void setTitleController(TitleFragment.TitleController c) {
		mTitleController = c;
	}

	/**
	 * The controller is handed to each adapter only when that adapter is first created. It must
	 * therefore be set before the first result is shown; later changes do not reach existing
	 * adapters.
	 */
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		this.mFragmentController = c;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		this.mFragmentBackController = c;
	}
}
