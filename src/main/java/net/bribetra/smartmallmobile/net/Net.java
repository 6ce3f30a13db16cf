/*
 * Routes each request message to one of four request runners, chosen by its method and type, and
 * hands that runner to the shared thread pool, which runs it off the calling thread. Net holds no
 * state besides its lazily created single instance.
 */
package net.bribetra.smartmallmobile.net;

import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.BaseRequest;
import net.bribetra.smartmallmobile.net.request.BaseRequestListener;
import net.bribetra.smartmallmobile.net.request.RequestDataByGet;
import net.bribetra.smartmallmobile.net.request.RequestDataByPost;
import net.bribetra.smartmallmobile.net.request.RequestFileByGet;
import net.bribetra.smartmallmobile.net.request.RequestFileByPost;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;

public class Net {

	public static final String TAG = "Net";

	private static Net mNet = null;

	/**
	 * 得到Net的实例，因为Net属于单例模式
	 * 
	 * @return Net的实例
	 */
	public static Net getInstance() {
		// Created on the first call; every later call returns the same object.
		if (mNet == null) {
			mNet = new Net();
		}
		return mNet;
	}

	/**
	 * 向网络发送请求
	 * 
	 * @param req
	 *            请求消息
	 * @param listener
	 *            请求监听
	 */
	public void get(RequestMessage req, BaseRequestListener listener) {
		BaseRequest request = null;
		// Any method other than GET takes the POST branch, and any type other than DATA, such as
		// IMAGE or FILE, gets a file runner.
		if (req.getMethod().equals(Constants.GET)) {
			if (req.getType().equals(Constants.DATA)) {
				request = new RequestDataByGet(req, listener);
			} else {
				request = new RequestFileByGet(req, listener);
			}
		} else {
			if (req.getType().equals(Constants.DATA)) {
				request = new RequestDataByPost(req, listener);
			} else {
				request = new RequestFileByPost(req, listener);
			}
		}
		DefaultThreadPool.getInstance().execute(request);
	}

}
