/*
 * Holds the string names that identify screens; FoodListFragment uses FOOD_LIST as its own name,
 * as the owner tag on its network requests and as the target passed to back navigation. The values
 * are plain strings compared by callers, so each one must stay distinct; every value listed here
 * differs from all the others.
 */
package net.bribetra.smartmallmobile.ui;

/**
 * fragment list
 */
public class FragmentList {
	public static final String HOME = "home";
	public static final String MAP = "map";
	public static final String SEARCH = "search";
	public static final String MALL_INFO = "mall_info";
	public static final String SHOP_INFO = "shop_info";
	public static final String SHOP_INFO_SEARCH = "shop_info_search";
	public static final String PEOPLE_CENTER = "people_center";
	public static final String  ELECTRONIC_COMMERCE="electronic_commerce";
	public static final String  ELECTRONIC_COMMERCE_SEARCH="electronic_commerce_search";
	public static final String  EXPERT_INFO="expert_info";
	public static final String  EVENTS="events_list";
	public static final String  EVENTS_INFO="events_info";
	public static final String  EVENTS_INFO_SUB="events_info_sub";
	public static final String  MAPYIYUAN="mapyiyuan";
	public static final String  SHOP_FIRST_CATEGORY="shop_first_category";
	public static final String  SHOP_SECOND_CATEGORY="shop_second_category";
	public static final String  SHOP_SECOND_CATEGORY_SEARCH="shop_second_category_search";
	public static final String  MEMBERSHIP_INFO="membership_info";
	public static final String  SHOP_LIST="shop_list";
	public static final String  SHOP_LIST_SEARCH="shop_list_search";
	public static final String  FOOD_ELECTRONIC_COMMERCE="food_electronic_commerce";
	public static final String  BOCHE="boche";
	public static final String  OFFERS="offers";
	public static final String  OFFERS_INFO="offers_info";
	public static final String  OFFERS_INFO_SEARCH="offers_info_search";
	public static final String  OFFERS_INFO_SEARCH_SUB="offers_info_search_sub";
	public static final String  OFFERS_INFO_SUB="offers_info_sub";
	public static final String  FOOD_CATEGORY="food_category";
	/**
	 * One value serves three roles in FoodListFragment (setSelfName, RequestMessage.setBelong and
	 * replaceBack), so changing it changes all three together.
	 */
	public static final String  FOOD_LIST="food_list";
	public static final String  FOOD_INFO="food_info";
	public static final String  PERSONAL_INFO="personal_info";
	public static final String  OFFERS_LIST="offers_list";
	public static final String  DEPARTMENT_CATEGORY="department_category";
	public static final String  DEPARTMENT_LIST="department_list";
	public static final String  DEPARTMENT_INTRODUCTION="department_introduction";
	public static final String  APPOINTMENT_REMINDER="appointment_reninder";
	public static final String  STOPRECODING_PAY_LIST="stoprecording_n_pay";
	public static final String  STOPRECODING_A_PAY="stoprecording_a_pay";
	public static final String  PARKING_SPACE="parking_space";
	public static final String  CHANGE_PASSWORD="change_password";
	public static final String  QR_INFO="qr_info";
	public static final String  PARK_INFO="park_info";
	public static final String  SELECTION_PARK_SPACE="selection_park_space";
	/**
	 * Values are case-sensitive strings, so "Registration_page" would match only that exact
	 * spelling wherever names are compared.
	 */
	public static final String REGISTRATION_PAGE="Registration_page";
	public static final String LOADING_PAGE="loading_page";
}
