/*
 * Implements a login screen that submits a username and password as JSON to the login service and
 * then moves on to the food category page. Saved credentials from the unique config prefill the
 * fields and trigger an automatic login when the view is first built. A successful response stores
 * the credentials, sets the load-session flag to "1" and posts a runnable that replaces this page.
 * The title, replace and back controllers must be injected through the setters before the fragment
 * reaches onCreateView or onResume, because both use them without null checks.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonGenerator;
import net.bribetra.smartmallmobile.entity.User;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

public class LoadingFragment extends FragmentBase {
	public static final String TAG = "LoadingFragment";

	/**
	 * Copies every map entry into the arguments bundle as a string; a null map yields an empty
	 * bundle rather than no arguments.
	 */
	public static LoadingFragment newInstance(Map<String, String> parameterMap) {
		LoadingFragment f = new LoadingFragment();
		Bundle b = new Bundle();
		if (parameterMap != null) {
			for (String k : parameterMap.keySet()) {
				b.putString(k, parameterMap.get(k));
			}
		}
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setSelfName("loading_page");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refills the fields from saved credentials each time the page returns, but does not log
		// in again; only initView starts the automatic login.
		if (!StringUtils.isBlank(Config.getInstance().getUniqueConfig().getUserName()) && !StringUtils.isBlank(Config.getInstance().getUniqueConfig().getPassword())) {
			mUserName.setText(Config.getInstance().getUniqueConfig().getUserName());
			mPwd.setText(Config.getInstance().getUniqueConfig().getPassword());
		}
		mTitleController.setLeftButton(new View.OnClickListener() {
			public void onClick(View v) {
				mFragmentBackController.replaceBack("loading_page");
			}
		});
	}

	public static final int GET_CATEGORY_SUCC = 1;
	public static final int GET_CATEGORY_FAIL = 2;

	/**
	 * The no-argument constructor binds to the looper of the thread that creates the fragment, so
	 * posted runnables run there rather than on the network callback thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_CATEGORY_SUCC:

			case GET_CATEGORY_FAIL:

				break;

			default:
				break;
			}
		}
	};

	private Runnable mRunnable = new Runnable() {
		public void run() {
			// Navigation happens only once a login has succeeded, so a stale post after a failure
			// does nothing.
			if (mFragmentBackController != null && mSuccess) {
				mFragmentController.replace("loading_page", "food_category");
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title controller is touched before any view exists, so it must already be injected
		// or this throws.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("登陆");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v;
		// On a first build the layout is inflated and cached; on reattach the cached view is
		// reused so typed text survives.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.loading_page_layout, container, false);
			initView(v);
			this.setCustomView(v);
		} else {
			this.setDetach(false);
			v = this.getCustomView();
			// A view can belong to only one parent, so it is detached from its previous container
			// before being returned for reattachment.
			if (v.getParent() != null) ((ViewGroup) (v.getParent())).removeView(v);
			// A stored session of "1" means a previous login succeeded, so reattaching skips the
			// form and goes straight to the next page.
			if (Config.getInstance().getUniqueConfig().getLoadSession().equals("1")) {
				mSuccess = true;
				mHandler.post(mRunnable);
			}
		}
		return v;
	}

	private void initView(View v) {
		mUserName = (EditText) v.findViewById(R.id.username);
		mPwd = (EditText) v.findViewById(R.id.password);
		// Saved credentials: fill them in and log in automatically
		if (!StringUtils.isBlank(Config.getInstance().getUniqueConfig().getUserName())
				&& !StringUtils.isBlank(Config.getInstance().getUniqueConfig().getPassword())) {
			mUserName.setText(Config.getInstance().getUniqueConfig().getUserName());
			mPwd.setText(Config.getInstance().getUniqueConfig().getPassword());
			mUserNamestr = mUserName.getText().toString();
			mPwdstr = mPwd.getText().toString();
			// Starts the login while the view is still being created; the response arrives later
			// through the listener.
			postLoading();
		}
		TextView login = (TextView) v.findViewById(R.id.navigate);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Values are read at click time so edits made after the prefill are the ones sent.
				mUserNamestr = mUserName.getText().toString();
				mPwdstr = mPwd.getText().toString();
				if (StringUtils.isBlank(mUserNamestr) || StringUtils.isBlank(mPwdstr)) {
					showToast("用户名和密码不可为空!");
				} else {
					postLoading();
				}
			}
		});
		TextView registration = (TextView) v.findViewById(R.id.registration);
		registration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mFragmentController.replace("loading_page", "Registration_page");
			}
		});
	}

	private EditText mUserName;
	private EditText mPwd;
	private String mUserNamestr;
	private String mPwdstr;
	private boolean mSuccess = false;

	private void postLoading() {

		RequestParameter parameter = new RequestParameter();// header和参数

		parameter.addHeader("Content-Type", "application/json");
		User user = new User();
		user.userName = mUserNamestr;
		user.password = mPwdstr;
		// The login body always sends a session context of "0" and identifies the device by the
		// MAC address held in the phone config.
		user.sessionContext = "0";
		user.deviceId = Config.getInstance().getPhone().MAC;
		String json = JsonGenerator.getInstance().generateEntityJson(user);
		parameter.addParam("json", json);
		RequestMessage request = new RequestMessage(Config.getInstance().getPostHost() + "/UserService/Login", "POST", // 请求方式
				"data", // 返回结果表示字符串
				parameter);// 参数

		// Tags the request with the activity name, letting the network layer group requests by
		// owner.
		request.setBelong(LoadingActivity.class.getSimpleName());
		request.setPriority(Constants.PRIORITY_NORMAL);// 优先级

		RequestDataListener responseListener = new RequestDataListener() {

			// 请求成功
			@Override
			public void onSuccess(RequestSuccessResult result) {
				try {
					// Credentials are persisted only after the server accepts them, so a failed
					// attempt never overwrites the saved pair.
					Config.getInstance().getUniqueConfig().saveUserName(mUserNamestr);
					Config.getInstance().getUniqueConfig().savePassword(mPwdstr);
					Config.getInstance().getUniqueConfig().saveLoadSession("1");
					showToast("登陆成功");
					mSuccess = true;
					mHandler.post(mRunnable);
				} catch (Exception e) {
					Log.e(TAG, "catchsuccess!");
					showToast("登陆失败!");
					mSuccess = false;
				}
			}

			// 请求失败
			@Override
			public void onFail(RequestFailResult result) {
				Log.e(TAG, "fail");
				showToast("登陆失败，账号或密码错误!");
				// Clearing mSuccess keeps an earlier pending runnable from navigating after this
				// rejection.
				mSuccess = false;
			}
		};
		// The HTTP method comes from the request message ("POST"), not from the name of this call.
		Net.getInstance().get(request, responseListener); // 执行请求
	}

	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

	public void setTitleController(TitleFragment.TitleController titleController) {
		mTitleController = titleController;
	}

	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller) {
		mFragmentBackController = controller;
	}
}
