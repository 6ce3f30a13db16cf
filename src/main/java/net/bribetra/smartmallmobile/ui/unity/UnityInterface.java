/*
 * Sends requests and notifications to the Unity side as broadcasts. Each static method builds an
 * Intent with one of the action constants below, adds at most one string extra, and sends it
 * through the context stored by setContext. The intents name no component, so any receiver
 * registered for the action string gets them. setContext must be called before any send method,
 * because each one calls sendBroadcast on the stored context.
 */
package net.bribetra.smartmallmobile.ui.unity;

import android.content.Context;
import android.content.Intent;

public class UnityInterface {
	// broadcast action
	public static final String ACTION_GET_SCREEN_INFO = "GET_SCREEN_INFO";
	public static final String ACTION_GET_MY_PLACE = "GET_MY_PLACE";
	public static final String ACTION_CANCEL_MY_PLACE = "CANCEL_MY_PLACE";
	public static final String ACTION_GET_SHOP_URL = "GET_SHOP_URL";
	public static final String ACTION_GET_MAP_FLOOR = "GET_MAP_FLOOR";
	public static final String ACTION_GET_SHOP_INFO = "GET_SHOP_INFO";
	public static final String ACTION_GET_SHOP_DIRECTION = "GET_SHOP_DIRECTION";
	public static final String ACTION_NOTIFY_IN_PROGRESS = "NOTIFY_IN_PROGRESS";
	public static final String ACTION_NOTIFY_INIT_COMPLETED = "NOTIFY_INIT_COMPLETED";
	public static final String ACTION_QUERY_BACK_CONSUME = "QUERY_BACK_CONSUME";
	public static final String ACTION_GET_PERSON_STATE = "GET_PERSON_STATE";
	
	/**
	 * Shared by every send method, and null until setContext is called.
	 */
	private static Context mContext = null;
	
	public static void setContext(Context context) {
		mContext = context;
	}

	/**
	 * 向unity发送获取屏幕信息请求
	 */
	public static void unityGetScreenInfo() {
		Intent intent = new Intent();
		intent.setAction(ACTION_GET_SCREEN_INFO);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 向unity发送大头针地址请求
	 */
	public static void unityGetMyPlace() {
		// The type extra is fixed to the string "1" for this request.
		String type = "1";
		Intent intent = new Intent();
		intent.setAction(ACTION_GET_MY_PLACE);
		intent.putExtra("type", type);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 向unity发送取消大头针请求
	 */
	public static void unityCancelMyPlace() {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCEL_MY_PLACE);
		mContext.sendBroadcast(intent);
	}
	
	
	/**
	 * 向unity发送取得url的请求
	 */
	public static void unityShopUrl(String shop_id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_GET_SHOP_URL);
		// The extra keys (shopid, floor, shop, shops, consumed) are the names the receiving side
		// must read. Values are passed through unchanged, including null.
		intent.putExtra("shopid", shop_id);
		mContext.sendBroadcast(intent); 
	}

	/**
	 * 向unity发送跳转楼层的请求
	 */
	public static void unityGetMapFloor(String floor) {
		Intent intent = new Intent();
		intent.setAction(ACTION_GET_MAP_FLOOR);
		intent.putExtra("floor", floor);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 向unity发送显示商铺信息的请求
	 */
	public static void unityGetShopInfo(String shop) {
		Intent intent = new Intent();
		intent.setAction(ACTION_GET_SHOP_INFO);
		intent.putExtra("shop", shop);
		mContext.sendBroadcast(intent);
	}
	
	
	/**
	 * 向unity发送显示商铺导航的请求
	 */
	public static void unityGetShopDirection(String shops) {
		Intent intent = new Intent();
		intent.setAction(ACTION_GET_SHOP_DIRECTION);
		intent.putExtra("shops", shops);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 通知unity程序运行
	 */
	public static void unityInProgress() {
		Intent intent = new Intent();
		intent.setAction(ACTION_NOTIFY_IN_PROGRESS);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 通知unity初始化完成
	 */
	public static void unityInitCompleted() {
		Intent intent = new Intent();
		intent.setAction(ACTION_NOTIFY_INIT_COMPLETED);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 通知unity后台数据
	 */
	public static void unityQueryBackConsume(String consumed) {
		Intent intent = new Intent();
		intent.setAction(ACTION_QUERY_BACK_CONSUME);
		intent.putExtra("consumed", consumed);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 发送获取人员状态请求
	 */
	public static void unityGetPersonActive(){
	    // Carries no extras, so the receiver sees only the action.
	    Intent intent = new Intent();
	    intent.setAction(ACTION_GET_PERSON_STATE);
	    mContext.sendBroadcast(intent);
	}

}
