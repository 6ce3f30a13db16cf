/*
 * Shows mall information from the shared Config in four tabbed pages: overview, business hours,
 * contact and customer service. Only one page sits in the container at a time, under a cursor that
 * slides between the tabs. The view is built once and reused when the fragment is reattached, and
 * each page is filled only the first time it is shown with data available, guarded by its own
 * flag. The host must inject the title, replace and back controllers before the view is created.
 * Customer-service pictures missing locally are downloaded, and each finished request posts to a
 * handler that refreshes the gallery.
 */
package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.entity.BusinessHours;
import net.bribetra.smartmallmobile.entity.Location;
import net.bribetra.smartmallmobile.entity.MallInfo;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyListDialog;
import net.bribetra.smartmallmobile.ui.view.GalleryWithIndicatorView;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

// 商场信息界面
public class MallInfoFragment extends FragmentBase {
	public static final String TAG = "MallInfoFragment";
	/**
	 * Message code posted by the picture download callbacks; the handler answers it by refreshing
	 * the gallery.
	 */
	public static final int GET_PICTURE = 0x01;
	private boolean mDataInited = false;
	/**
	 * Each page flag turns true only once its page is filled from mMallInfo; while mMallInfo is
	 * null they stay false, so every later visit to a page checks again.
	 */
	private boolean mOverViewInited = false;
	private boolean mTimeInited = false;
	private boolean mContactInited = false;
	private boolean mCustomerInited = false;

	private ImageView mCursor;// 动画图片
	/**
	 * Set in InitCursor to a quarter of the screen width, one slot per tab.
	 */
	private int mCursorW = 0;// 动画图片宽度
	/**
	 * Tab the cursor rests on; onPageSelected starts its slide from this slot and then updates it.
	 */
	private int mCurrIndex = 0;// 当前页卡编号
	private LinearLayout mContainer;
	private ScrollView mScrollView;
	private View mOverviewView;
	private View mTimeView;
	private View mCustomerView;
	private View mContactView;
	private TextView mOverviewBtn;
	private TextView mTimeBtn;
	private TextView mContactBtn;
	private TextView mCustomerBtn;
	/**
	 * These indices also index the pages and tabs arrays in initView, whose loop runs from
	 * OVERVIEW to CUSTOMER, so they must stay 0 to 3 in the same order.
	 */
	private static final int OVERVIEW = 0;
	private static final int TIME = 1;
	private static final int CONTACT = 2;
	private static final int CUSTOMER = 3;
	private int mNowView = OVERVIEW;// 当前显示的页
	private GalleryWithIndicatorView mGalleryLayout;// 服务的图集
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MallInfo mMallInfo;
	private MyListDialog mListDlg = null;
	private MyBackDialog mBackDlg = null;
	/**
	 * Decoded in onCreateView before initView, because InitCursor reads its width.
	 */
	private Bitmap mMoveBitMap;

	/**
	 * Every entry of param is copied into the arguments bundle as a string; a null map gives an
	 * empty bundle.
	 */
	public static MallInfoFragment newInstance(Map<String, String> param) {
		MallInfoFragment fragment = new MallInfoFragment();
		Bundle bundle = new Bundle();
		if (param != null) {
			Iterator<String> iterator = param.keySet().iterator();
			while (iterator.hasNext()) {
				String keyString = iterator.next();
				bundle.putString(keyString, param.get(keyString));
			}
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same name is passed elsewhere in this class as the back target and as the owner of
		// picture requests.
		setSelfName("mall_info");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both cancel methods skip a dialog that was never created or is not currently added.
		cancelBackDialog();
		cancelListDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The left title button is bound again on each resume, so it always navigates back from
		// "mall_info"; the back controller must already be set.
		mTitleController
				.setLeftButton(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mFragmentBackController
								.replaceBack("mall_info");
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mTitleController is dereferenced here, so setTitleController must be called before the
		// view is created.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("\u68c0\u67e5\u7ed3\u679c");
		mMoveBitMap = BitmapFactory.decodeResource(getResources(),
				R.drawable.mallinfo_move);
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v = null;
		// When the fragment is reattached, the saved view is returned with its pages and fill
		// flags intact. It is first removed from its old parent, because a View can have only one
		// parent.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.mallinfo_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	private void initView(View v) {
		// The result is ignored. On failure a back dialog is shown and mMallInfo stays null, so
		// initViewData skips every page.
		isMallDataAvail();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Pages are inflated without a parent; the tab listeners attach one of them to mContainer
		// at a time.
		mOverviewView = inflater.inflate(R.layout.mallinfo_view_showoverview_layout, null);
		mTimeView = inflater.inflate(R.layout.mallinfo_view_showtime_layout, null);
		mContactView = inflater.inflate(R.layout.mallinfo_view_showcontact_layout, null);
		mCustomerView = inflater.inflate(R.layout.mallinfo_view_showcustomer_layout, null);
		mScrollView = (ScrollView) v.findViewById(R.id.scrollview);
		mCursor = (ImageView) v.findViewById(R.id.imageView);
		mContainer = (LinearLayout) v.findViewById(R.id.content_container);
		mOverviewBtn = (TextView) v.findViewById(R.id.btn_overview);
		mTimeBtn = (TextView) v.findViewById(R.id.btn_time);
		mContactBtn = (TextView) v.findViewById(R.id.btn_contact);
		mCustomerBtn = (TextView) v.findViewById(R.id.btn_customer);
		final View[] pages = { mOverviewView, mTimeView, mContactView, mCustomerView };
		TextView[] tabs = { mOverviewBtn, mTimeBtn, mContactBtn, mCustomerBtn };
		for (int i = OVERVIEW; i <= CUSTOMER; i++) {
			final int page = i;
			// Each listener captures its own page index. mNowView is updated before initViewData,
			// because that method fills only the page mNowView names.
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mNowView is the page shown; its own tab does nothing.
					if (mNowView != page) {
						mContainer.removeAllViews();
						mContainer.addView(pages[page]);
						mNowView = page;
						resetButtonBackground(page);
						onPageSelected(page);
						initViewData();
					}
				}
			});
		}
		// The overview is attached first, matching the starting value of mNowView.
		mContainer.addView(mOverviewView);
		InitCursor();
		mDataInited = true;
		initViewData();
	}

	private boolean isMallDataAvail() {
		if (Config.getInstance().getMallInfo() == null) {
			if (!ConnectionUtil.getInstance().isConnected()) {
				showBackDialog(
						getResources().getString(R.string.no_network_tips),
						"mall_info");
			} else {
				String alertMsg = getResources().getString(
						R.string.access_data_exception);
				showBackDialog(alertMsg,
						"mall_info");
			}
			return false;
		} else {
			mMallInfo = Config.getInstance().getMallInfo();// 商场信息
			return true;
		}
	}

	/**
	 * Fills only the page named by mNowView, and only while its flag is false.
	 */
	private void initViewData() {
		if (mNowView == OVERVIEW) {
			if (!mOverViewInited) {
				if (mMallInfo != null) {// 取不到商场信息时mMallInfo为null
					TextView introduction = (TextView) mOverviewView
							.findViewById(R.id.text);
					introduction.setPadding(20, 6, 20, 20);
					introduction.setText(mMallInfo.introduction);
					mOverViewInited = true;
				}
			}
		} else if (mNowView == TIME) {
			if (!mTimeInited) {
				if (mMallInfo != null) {// 取不到商场信息时mMallInfo为null
					LinearLayout timeContainer = (LinearLayout) mTimeView
							.findViewById(R.id.showtimell);
					timeContainer.setOrientation(LinearLayout.VERTICAL);
					List<BusinessHours> bhList = mMallInfo.businessList;
					for (int i = 0; i < bhList.size(); i++) {
						// The opening text is split at its first colon, and the colon stays with
						// the day part. For example, "Mon-Fri:09:00-21:00" gives ind 7, dayText
						// "Mon-Fri:" and hoursText "09:00-21:00". With no colon, ind is -1, so
						// dayText is empty and hoursText is the whole string.
						int ind = bhList.get(i).opentime.indexOf(":");
						String dayText = bhList.get(i).opentime.substring(0,
								ind + 1);
						String hoursText = bhList.get(i).opentime.substring(
								ind + 1, bhList.get(i).opentime.length());
						LinearLayout timeLayout = new LinearLayout(
								getActivity());
						timeLayout.setOrientation(LinearLayout.VERTICAL);
						TextView weekday = new TextView(getActivity());
						// Only the first entry has no top padding; each later one gets 20 px above
						// it to separate the groups.
						if (i == 0)
							weekday.setPadding(10, 0, 10, 0);
						else
							weekday.setPadding(10, 20, 10, 0);
						weekday.setText(dayText);
						RelativeLayout.LayoutParams weekday_lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						weekday.setLayoutParams(weekday_lp);
						timeLayout.addView(weekday);

						TextView weekend = new TextView(getActivity());
						weekend.setPadding(0, 0, 0, 0);
						weekend.setText(hoursText);
						RelativeLayout.LayoutParams weekend_lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						weekend.setLayoutParams(weekend_lp);
						timeLayout.addView(weekend);
						timeContainer.addView(timeLayout);
					}
					mTimeInited = true;
				}
			}
		} else if (mNowView == CONTACT) {
			if (!mContactInited) {
				if (mMallInfo != null) {// 取不到商场信息时mMallInfo为null
					TextView call = (TextView) mContactView
							.findViewById(R.id.call_text);
					call.setText(mMallInfo.phone1);
					call.setTextColor(Color.BLUE);
					// A tap starts an ACTION_CALL intent with a tel: URI. Any exception from
					// startActivity is swallowed, so a failed start shows nothing.
					call.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								String mobile = mMallInfo.phone1;
								Intent intent = new Intent("android.intent.action.CALL",
										Uri.parse("tel:" + mobile));
								startActivity(intent);
							} catch (Exception e) {
							}
						}
					});
					TextView fax = (TextView) mContactView
							.findViewById(R.id.fax_text);
					fax.setText(mMallInfo.fax);
					fax.setTextColor(Color.BLUE);
					fax.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								String mobile = mMallInfo.fax;
								Intent intent = new Intent("android.intent.action.CALL",
										Uri.parse("tel:" + mobile));
								startActivity(intent);
							} catch (Exception e) {
							}
						}
					});
					TextView address = (TextView) mContactView
							.findViewById(R.id.address_text);
					// The four address parts are joined with no separator between them.
					address.setText(mMallInfo.province + mMallInfo.city
							+ mMallInfo.district + mMallInfo.address);
					TextView postcode = (TextView) mContactView
							.findViewById(R.id.postcode_text);
					postcode.setText(mMallInfo.postalCode);
					mContactInited = true;
				}
			}
		} else if (mNowView == CUSTOMER) {
			if (!mCustomerInited) {
				// The customer page also needs customerCenter; without it the else branch disables
				// the location buttons.
				if (mMallInfo != null && mMallInfo.customerCenter != null) {// 取不到商场信息时mMallInfo为null
					ImageButton showPlace = (ImageButton) mCustomerView
							.findViewById(R.id.show_place);
					showPlace.setEnabled(true);
					showPlace.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showListDialog("1");
						}
					});
					ImageButton doNavigate = (ImageButton) mCustomerView
							.findViewById(R.id.do_navigate);
					doNavigate.setEnabled(true);
					doNavigate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showListDialog("2");
						}
					});
	      			TextView serviceInfo = (TextView) mCustomerView
							.findViewById(R.id.service_info);
					serviceInfo.setText(mMallInfo.customerCenter.introduction);
					TextView phone1 = (TextView) mCustomerView
							.findViewById(R.id.service_phone1);
					phone1.setText(mMallInfo.customerCenter.phone1);
					phone1.setTextColor(Color.BLUE);
					phone1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								String mobile = mMallInfo.customerCenter.phone1;
								Intent intent = new Intent("android.intent.action.CALL",
										Uri.parse("tel:" + mobile));
								startActivity(intent);
							} catch (Exception e) {
							}
						}
					});
					TextView phone2 = (TextView) mCustomerView
							.findViewById(R.id.service_phone2);
					phone2.setText(mMallInfo.customerCenter.phone2);
					phone2.setTextColor(Color.BLUE);
					phone2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								String mobile = mMallInfo.customerCenter.phone2;
								Intent intent = new Intent("android.intent.action.CALL",
										Uri.parse("tel:" + mobile));
								startActivity(intent);
							} catch (Exception e) {
							}
						}
					});
					TextView fax = (TextView) mCustomerView
							.findViewById(R.id.service_fax);
					fax.setText(mMallInfo.customerCenter.fax);
					TextView url = (TextView) mCustomerView
							.findViewById(R.id.service_url);
					url.setText(mMallInfo.customerCenter.url);
					url.setTextColor(Color.BLUE);
					url.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse("http://"
										+ mMallInfo.customerCenter.url);
								intent.setData(content_url);
								startActivity(intent);
							} catch (Exception e) {
							}
						}
					});
					TextView blog = (TextView) mCustomerView
							.findViewById(R.id.service_blog);
					blog.setText(mMallInfo.customerCenter.blog);
					LinearLayout addressLayout = (LinearLayout) mCustomerView
							.findViewById(R.id.address_layout);
					List<Location> locations = mMallInfo.customerCenter.locations;
					for (int i = 0; i < locations.size(); i++) {
						Location location = locations.get(i);
						TextView tv = new TextView(getActivity());
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						tv.setLayoutParams(lp);
						tv.setText(location.address);
						// Each address view carries its Location as a tag.
						tv.setTag(location);
						addressLayout.addView(tv);
					}
					mGalleryLayout = (GalleryWithIndicatorView) mCustomerView
							.findViewById(R.id.services_gallery_layout);
					// 判断本地是否有图片
					List<Picture> pictures = mMallInfo.customerCenter.pictures;
					int pictureSize = pictures.size();
					// A picture is downloaded only when its local path is non-blank and no file
					// exists there. The gallery is given the local paths at once and refreshed as
					// each download posts GET_PICTURE.
					if (pictureSize > 0) {
						for (int i = 0; i < pictures.size(); i++) {
							Picture picture = pictures.get(i);
							String localPath = picture.pictureLocal;
							if (!StringUtils.isBlank(localPath)
									&& !FileUtil.isFileExists(localPath)) {
								getCustomerPicture(picture);
							}
						}
						// Paths are kept in the same order as the pictures list.
						String[] images = new String[pictureSize];
						for (int j = 0; j < pictureSize; j++) {
							images[j] = pictures.get(j).pictureLocal;
						}
						mGalleryLayout.setResource(images);
					}
					mCustomerInited = true;
				} else {
					// The flag is left false, so the next visit to this page checks customerCenter
					// again.
					if (!mCustomerInited) {
						ImageButton showPlace = (ImageButton) mCustomerView
								.findViewById(R.id.show_place);
						showPlace.setEnabled(false);
						ImageButton doNavigate = (ImageButton) mCustomerView
								.findViewById(R.id.do_navigate);
						doNavigate.setEnabled(false);
					}
				}
			}
		}
	}

	private void getCustomerPicture(final Picture picture) {
		// Builds a GET request of type "image" that writes to the picture's local path through a
		// temporary file. Its owner is set to "mall_info".
		RequestMessage rm = new RequestMessage(picture.pictureUrl, "GET",
				"image", new RequestParameter());
		// 需要自行设置belong
		rm.setLocalFileWithTmp(picture.pictureLocal);
		rm.setBelong("mall_info");
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				// Results are posted through mHandler, so the gallery refresh runs on the
				// handler's looper thread rather than on the callback's thread.
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				// A 404 failure posts nothing. Any other failure posts GET_PICTURE with the
				// picture attached, which the handler ignores while still refreshing.
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(rm, listener);
	}

	/**
	 * 头标滑动监听
	 * 
	 */
	public void onPageSelected(int page) {
		// The cursor slides from the centre of the old slot to the centre of the new one, minus
		// half its own width. For example, with a screen 1080 px wide, mCursorW is 270 and a 60 px
		// cursor moving from tab 0 to tab 2 goes from 105 to 645. Fill-after keeps it there, and
		// mCurrIndex is updated after the animation starts.
		Animation animation = new TranslateAnimation(mCursorW * mCurrIndex
				+ mCursorW / 2 - mCursor.getWidth() / 2, mCursorW * page
				+ mCursorW / 2 - mCursor.getWidth() / 2, 0, 0);
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(200);
		mCursor.startAnimation(animation);
		mCurrIndex = page;
	}

	/**
	 * 初始化头标
	 * 
	 */
	private void InitCursor() {
		// The decoded bitmap's width is used instead of mCursor.getWidth(), which a view knows
		// only after layout. The 1 ms animation places the cursor under the current tab almost
		// immediately.
		mCursorW = ScreenUtil.getWidth() / 4;
		int widthMove = mMoveBitMap.getWidth();
		Animation animation = new TranslateAnimation(0, mCursorW * mCurrIndex
				+ mCursorW / 2 - widthMove / 2, 0, 0);
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(1);
		mCursor.startAnimation(animation);
	}

	/**
	 * All four tabs are reset to the normal background before one is highlighted; any index other
	 * than 0 to 2 highlights the customer tab.
	 */
	private void resetButtonBackground(int index) {
		mOverviewBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		mTimeBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		mContactBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		mCustomerBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		if (index == OVERVIEW) {
			mOverviewBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		} else if (index == TIME) {
			mTimeBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		} else if (index == CONTACT) {
			mContactBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		} else {
			mCustomerBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		}
	}

	/**
	 * 显示对话框 一个地址时直接跳转。两个及以上显示对话框
	 * 
	 * @param cmdType
	 *            1：显示位置 2：导航
	 */
	private void showListDialog(final String cmdType) {
		// A null or empty list does nothing. One location goes straight to the map, and two or
		// more open a chooser. A location without a u3dName sends an empty one.
		List<Location> locations = mMallInfo.customerCenter.locations;
		if (locations != null && locations.size() != 0) {
			if (locations.size() > 1) {
				// One dialog instance is created and reused; its data, listener and title are set
				// again before each show.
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
					public void onClick(View v) {
						// The view holder's position indexes the locations list, which has the
						// same order as arrAddr.
						MyListDialog.MyListAdapter.ViewHolder vh = (MyListDialog.MyListAdapter.ViewHolder) v.getTag();
						Location location = mMallInfo.customerCenter.locations
								.get(vh.position);
						Map<String, String> params = new HashMap<String, String>();
						params.put("command", cmdType);
						// Both the chooser path and the single-location path send the same keys,
						// with an empty id.
						params.put("id", "");
						params.put("locationX",
								String.valueOf(location.locationX));
						params.put("locationY",
								String.valueOf(location.locationY));
						params.put("locationZ",
								String.valueOf(location.locationZ));
						params.put("u3dName", location.firstU3dName());
						mFragmentController.replace(
								"mall_info",
								"map", params);
						// The chooser is closed once the map fragment has been requested.
						cancelListDialog();
					}
				});
				mListDlg.setTitle(getActivity().getString(
						R.string.shopinfo_address_list_title));
				mListDlg.show(getFragmentManager(), "MyListDialog");
			} else {
				Location location = locations.get(0);
				Map<String, String> params = new HashMap<String, String>();
				params.put("command", cmdType);
				params.put("id", "");
				params.put("locationX", String.valueOf(location.locationX));
				params.put("locationY", String.valueOf(location.locationY));
				params.put("locationZ", String.valueOf(location.locationZ));
				params.put("u3dName", location.firstU3dName());
				mFragmentController.replace(
						"mall_info",
						"map", params);
			}
		}
	}

	protected void cancelListDialog() {
		if (mListDlg != null) {
			if (mListDlg.isAdded()) {
				// Uses dismissAllowingStateLoss, so this can be called from onPause even after the
				// state may have been saved.
				mListDlg.dismissAllowingStateLoss();
			}
		}
	}

	private void showBackDialog(String msg, String name) {
		// A single dialog is reused and is not shown again while already added, so repeated
		// failures do not stack dialogs. The back controller and name let it navigate back from
		// this screen.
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
		if (mBackDlg != null) {
			if (mBackDlg.isAdded()) {
				mBackDlg.cancel();
			}
		}
	}

	/**
	 * The three controller setters must be called before onCreateView and onResume, which use
	 * their fields without null checks.
	 */
	public void setTitleController(TitleFragment.TitleController controller) {
		mTitleController = controller;
	}

	public void setFragmentReplaceController(
			MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}

	public void setFragmentBackController(
			MainFragmentActivity.FragmentBackController controller) {
		mFragmentBackController = controller;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_PICTURE:
				mGalleryLayout.refreshResource();
				break;
			default:
				break;
			}
		}
	};
}
