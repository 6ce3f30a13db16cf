/*
 * Loads the app's host, port, path and network settings from the bundled config XML resource and
 * builds request URLs from them. newInstance parses the resource, builds mPhone through
 * PhoneConfig and mUnique through UniqueConfig, and stores the result as the shared instance that
 * getInstance returns; getInstance returns null until newInstance has run. Each URL getter asks
 * ConnectionUtil whether the inner network is connected, then joins the inner or outer host, its
 * GET or POST port and a path read from the XML. Mall info is not loaded here and stays null until
 * setMallInfo.
 */
package net.bribetra.smartmallmobile.config;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import net.bribetra.smartmallmobile.entity.MallInfo;
import net.bribetra.smartmallmobile.entity.Phone;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

public class Config {

	public static final String TAG = "Config";
	public static final boolean LOG = false;

	/**
	 * XML element names that loadConfig matches, ignoring case, each filling one field below.
	 */
	private static final String MY_POSITION_IF_TAG = "GetMyPosition";
	private static final String DEVICE_REGISTRATION = "DeviceRegistration";
	private static final String MAP_FLOOR_IF_TAG = "MapFloor";
	private static final String SEARCH_INFO_IF_TAG = "SearchInfo";
	private static final String OFFERS_INFO_IF_TAG = "OffersInfo";
	private static final String OFFERS_LIST_IF_TAG = "OffersList";
	private static final String SHOP_INFO_IF_TAG = "ShopInfo";
	private static final String SHOP_LIST_IF_TAG = "ShopList";
	private static final String SHOP_CATEGORY_IF_TAG = "ShopCategory";
	private static final String MALL_INFO_IF_TAG = "MallInfo";
	private static final String QUERY_UPGRADE_IF_TAG = "QueryUpgrade";
	private static final String INNERHOST_TAG = "innerHost";
	private static final String OUTER_HOST = "outerHost";
	private static final String OUTER_GET_PORT = "outerGetPort";
	private static final String INNER_POST_PORT = "innerPostPort";
	private static final String INNER_GET_PORT = "innerGetPort";
	private static final String OUTER_POST_PORT = "outerPosrPort";
	private static final String NEWS_LIST_IF_TAG = "NewsList";
	private static final String NOTIF_HOST_TAG = "notifHost";
	private static final String NOTIF_PORT_TAG = "notifPort";
	private static final String MALLID_TAG = "MallID";
	private static final String SSID_TAG = "ssid";
	private static final String SSID_PASSWORD_TAG = "ssidPassword";
	private static final String AUTHENTICATION_TAG = "authentication";
	private static final String PAGING_COUNT_TAG = "count";

	/**
	 * Shared instance; replaced on each newInstance call and null before the first.
	 */
	private static Config mConfig = null;

	private Phone mPhone;
	private MallInfo mMallInfo;
	private UniqueConfig mUnique;

	/**
	 * Keeps this initial value when loadConfig finds no matching element.
	 */
	private String mInnerHost = "";
	private String mOuterHost = "";
	private String mInnerGetPort = "";
	private String mInnerPostPort = "";
	private String mOuterGetPort = "";
	private String mOuterPostPort = "";
	private String mNotifHost = "";
	private String mNotifPort = "";
	private String mMallId = "";
	private String mShopCategoryIf = "";
	private String mShopInfoIf = "";
	private String mMallInfoIf = "";
	private String mOffersListIf = "";
	private String mOffersInfoIf = "";
	private String mShopListIf = "";
	private String mSearchListIf = "";
	private String mMapFloorIf = "";
	private String mDeviceRegistration = "";
	private String mMyPositionIf = "";
	private String mQueryUpgradeIf = "";
	private String mSSID = "";
	private String mSSIDPassword = "";
	private String mAuthentication = "";
	private String mNewsListIf = "";
	/**
	 * Used when the XML has no count element or parsing stops before reaching it.
	 */
	private int mPagingCount = 10;

	/**
	 * Parses the XML first, then builds the phone and unique settings; a parse failure is logged
	 * inside loadConfig and does not stop construction.
	 */
	public Config(Context context) {
		mPhone = null;
		mMallInfo = null;
		mUnique = null;
		loadConfig(context);
		mPhone = new PhoneConfig().getPhoneConfig(context);
		mUnique = new UniqueConfig(context);
	}

	public static Config getInstance() {
		return mConfig;
	}

	/**
	 * Always builds a fresh Config, re-reading the XML, and makes it the one getInstance returns;
	 * references taken earlier keep the old object.
	 */
	public static Config newInstance(Context context) {
		mConfig = new Config(context);
		return mConfig;
	}
	
	public void loadConfig(Context context) {
		try {
			// Walks the compiled XML event by event; on each start tag with a known name, nextText
			// reads the element's text and moves to its end tag. Unknown tags are skipped, and a
			// repeated tag overwrites the earlier value.
			XmlResourceParser xrp = context.getResources().getXml(R.xml.config);
			int eventType = xrp.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlResourceParser.START_TAG:
					String tag = xrp.getName();
					if (tag.equalsIgnoreCase(NOTIF_HOST_TAG)) {
						mNotifHost = xrp.nextText();
					} else if (tag.equalsIgnoreCase(NOTIF_PORT_TAG)) {
						mNotifPort = xrp.nextText();
					} else if (tag.equalsIgnoreCase(SHOP_CATEGORY_IF_TAG)) {
						mShopCategoryIf = xrp.nextText();
					} else if (tag.equalsIgnoreCase(MALLID_TAG)) {
						mMallId = xrp.nextText();
					} else if (tag.equalsIgnoreCase(MALL_INFO_IF_TAG)) {
						mMallInfoIf = xrp.nextText();
					} else if (tag.equalsIgnoreCase(PAGING_COUNT_TAG)) {
						// Non-numeric text throws NumberFormatException here, which ends parsing
						// through the catch below; tags after it keep their initial values.
						mPagingCount = Integer.parseInt(xrp.nextText());
					} else if (tag.equalsIgnoreCase(SHOP_INFO_IF_TAG)) {
						mShopInfoIf = xrp.nextText();
					} else if (tag.equalsIgnoreCase(SHOP_LIST_IF_TAG)) {
						mShopListIf = xrp.nextText();
					} else if (tag.equalsIgnoreCase(OFFERS_LIST_IF_TAG)) {
						mOffersListIf = xrp.nextText();
					} else if (tag.equalsIgnoreCase(OFFERS_INFO_IF_TAG)) {
						mOffersInfoIf = xrp.nextText();
					} else if (tag.equalsIgnoreCase(SEARCH_INFO_IF_TAG)) {
						mSearchListIf = xrp.nextText();
					} else if (tag.equalsIgnoreCase(MAP_FLOOR_IF_TAG)) {
						mMapFloorIf = xrp.nextText();
					} else if (tag.equalsIgnoreCase(DEVICE_REGISTRATION)) {
						mDeviceRegistration = xrp.nextText();
					} else if (tag.equalsIgnoreCase(SSID_TAG)) {
						mSSID = xrp.nextText();
					} else if (tag.equalsIgnoreCase(SSID_PASSWORD_TAG)) {
						mSSIDPassword = xrp.nextText();
					} else if (tag.equalsIgnoreCase(AUTHENTICATION_TAG)) {
						mAuthentication = xrp.nextText();
					} else if (tag.equalsIgnoreCase(INNERHOST_TAG)) {
						mInnerHost = xrp.nextText();
					} else if (tag.equalsIgnoreCase(OUTER_HOST)) {
						mOuterHost = xrp.nextText();
					} else if (tag.equalsIgnoreCase(INNER_GET_PORT)) {
						mInnerGetPort = xrp.nextText();
					} else if (tag.equalsIgnoreCase(INNER_POST_PORT)) {
						mInnerPostPort = xrp.nextText();
					} else if (tag.equalsIgnoreCase(OUTER_GET_PORT)) {
						mOuterGetPort = xrp.nextText();
					} else if (tag.equalsIgnoreCase(OUTER_POST_PORT)) {
						mOuterPostPort = xrp.nextText();
					} else if (tag.equalsIgnoreCase(MY_POSITION_IF_TAG)) {
						mMyPositionIf = xrp.nextText();
					} else if (tag.equalsIgnoreCase(QUERY_UPGRADE_IF_TAG)) {
						mQueryUpgradeIf = xrp.nextText();
					} else if (tag.equalsIgnoreCase(NEWS_LIST_IF_TAG)) {
						mNewsListIf = xrp.nextText();
					}
					break;
				}
				eventType = xrp.next();
			}
		} catch (Exception ex) {
			// Any parsing error is only logged, so the object is still built with whatever was
			// read up to that point.
			Log.e(TAG, "config.parse failed: ex = " + ex);
		}
	}

	public String getInnerHost() {
		return mInnerHost;
	}

	public String getOuterHost() {
		return mOuterHost;
	}

	public String getInnerGetPort() {
		return mInnerGetPort;
	}

	public String getInnerPostPort() {
		return mInnerPostPort;
	}

	public String getOuterGetPort() {
		return mOuterGetPort;
	}

	public String getOuterPostPort() {
		return mOuterPostPort;
	}

	public String getNotifHost() {
		return mNotifHost;
	}

	public int getNotifPort() {
		// Parsed on each call; throws NumberFormatException when the configured text is not a
		// decimal integer.
		return Integer.parseInt(mNotifPort);
	}

	public String getMallId() {
		return mMallId;
	}

	/**
	 * Appends ":port" only when the port is not blank, e.g. host "srv" with port "8080" gives
	 * "srv:8080", and with a blank port just "srv". The three host getters below follow the same
	 * rule with their own host and port.
	 */
	public String getInnerGetHost() {
		String fullHost = mInnerHost;
		if (!StringUtils.isBlank(mInnerGetPort)) {
			fullHost = fullHost.concat(":" + mInnerGetPort);
		}

		return fullHost;
	}

	public String getInnerPostHost() {
		String fullHost = mInnerHost;
		if (!StringUtils.isBlank(mInnerPostPort)) {
			fullHost = fullHost.concat(":" + mInnerPostPort);
		}

		return fullHost;
	}
	
	public String getOuterGetHost() {
		String fullHost = mOuterHost;
		if (!StringUtils.isBlank(mOuterGetPort)) {
			fullHost = fullHost.concat(":" + mOuterGetPort);
		}

		return fullHost;
	}

	public String getOuterPostHost() {
		String fullHost = mOuterHost;
		if (!StringUtils.isBlank(mOuterPostPort)) {
			fullHost = fullHost.concat(":" + mOuterPostPort);
		}

		return fullHost;
	}

	/**
	 * Chooses inner or outer anew on each call, so the result follows the current network; host
	 * and path are joined with a slash, e.g. "srv:8080" and "shops" give "srv:8080/shops". The URL
	 * getters from here through getMapFloorUrl use the GET port.
	 */
	public String getShopCategoryUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerGetHost(), mShopCategoryIf) : String
				.format("%s/%s", getOuterGetHost(), mShopCategoryIf);
	}

	public String getShopInfoUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerGetHost(), mShopInfoIf) : String
				.format("%s/%s", getOuterGetHost(), mShopInfoIf);
	}

	public String getMallInfoUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerGetHost(), mMallInfoIf) : String
				.format("%s/%s", getOuterGetHost(), mMallInfoIf);
	}

	public String getOffersListUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerGetHost(), mOffersListIf) : String
				.format("%s/%s", getOuterGetHost(), mOffersListIf);
	}

	public String getOffersInfoUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerGetHost(), mOffersInfoIf) : String
				.format("%s/%s", getOuterGetHost(), mOffersInfoIf);
	}

	public String getShopListUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerGetHost(), mShopListIf) : String
				.format("%s/%s", getOuterGetHost(), mShopListIf);
	}
	
	public String getSearchListUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerGetHost(), mSearchListIf) : String
				.format("%s/%s", getOuterGetHost(), mSearchListIf);
	}

	public String getMapFloorUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerGetHost(), mMapFloorIf) : String
				.format("%s/%s", getOuterGetHost(), mMapFloorIf);
	}

	/**
	 * This getter and those after it, getPostHost and getNewsListUrl included, use the POST port
	 * instead.
	 */
	public String getDeviceRegistrationUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerPostHost(), mDeviceRegistration) : String
				.format("%s/%s", getOuterPostHost(), mDeviceRegistration);
	}

	public String getMyPositionUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerPostHost(), mMyPositionIf) : String
				.format("%s/%s", getOuterPostHost(), mMyPositionIf);
	}
	
	public String getQueryUpgradeUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerPostHost(), mQueryUpgradeIf) : String
				.format("%s/%s", getOuterPostHost(), mQueryUpgradeIf);
	}
	
	/**
	 * The POST-port host, inner or outer as for the URLs above; the user service paths are
	 * appended to it.
	 */
	public String getPostHost() {
		return ConnectionUtil.getInstance().isInnerConnected() ? getInnerPostHost()
				: getOuterPostHost();
	}

	public String getNewsListUrl() {
		return ConnectionUtil.getInstance().isInnerConnected() ? String
				.format("%s/%s", getInnerPostHost(), mNewsListIf) : String
				.format("%s/%s", getOuterPostHost(), mNewsListIf);
	}
	
	public String getSSID() {
		return mSSID;
	}

	public String getSSIDPassword() {
		return mSSIDPassword;
	}

	public int getAuthentication() {
		// Parsed on each call, with the same NumberFormatException rule as getNotifPort.
		return Integer.parseInt(mAuthentication);
	}
	
	public int getPagingCount(){
		return mPagingCount;
	}

	public Phone getPhone() {
		return mPhone;
	}

	public UniqueConfig getUniqueConfig() {
		return mUnique;
	}

	/**
	 * The only setter of mall info; getMallInfo returns null before it is called.
	 */
	public void setMallInfo(MallInfo mallInfo) {
		mMallInfo = mallInfo;
	}

	public MallInfo getMallInfo() {
		return mMallInfo;
	}
}
