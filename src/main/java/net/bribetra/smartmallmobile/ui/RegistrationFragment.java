/*
 * Lets a user register with a username and a password typed twice, then posts them as JSON to the
 * registration service. The host must inject the title and back controllers through the setters
 * before onCreateView and onResume run, because both call them without null checks. The confirm
 * button copies the input into the m*Str fields. postUserRegistration reads those same fields to
 * build the request and, on success, to save the credentials. It then posts mRunnable to mHandler,
 * which navigates back from the page.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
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

public class RegistrationFragment extends FragmentBase {

	public static final String TAG = "RegistrationFragment";

	private EditText mUserName;
	private EditText mPwd1;
	private EditText mPwd2;

	private String mUserNameStr;
	private String mPwd1Str;
	private String mPwd2Str;
	
	/**
	 * Created with the fragment, so it is bound to the looper of the thread that constructs it; it
	 * only ever runs mRunnable.
	 */
	private Handler mHandler = new Handler();

	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

	/**
	 * Copies every map entry into the argument bundle as a string; a null map yields an empty
	 * bundle.
	 */
	public static RegistrationFragment newInstance(Map<String, String> params) {
		RegistrationFragment fragment = new RegistrationFragment();

		Bundle bundle = new Bundle();
		if (null != params) {
			for (String key : params.keySet()) {
				bundle.putString(key, params.get(key));
			}
		}
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setSelfName("shop_first_category");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Installed again on every resume, so the title bar's left button leads back from this
		// page whenever it is showing.
		mTitleController.setLeftButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("Registration_page");
				
			}
		});
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("注册");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);

		View v = null;
		// A previously detached fragment reuses the view cached by setCustomView instead of
		// inflating a new one. The view is first removed from its old parent, because a view can
		// have only one parent and adding it again would throw.
		if (!isDetach()) {
			v = inflater
					.inflate(R.layout.registration_page_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup) (v.getParent())).removeView(v);
		}

		return v;
	}

	private void initView(View v) {
		mUserName = (EditText) v.findViewById(R.id.username);
		mPwd1 = (EditText) v.findViewById(R.id.pwd1);
		mPwd2 = (EditText) v.findViewById(R.id.pwd2);

		TextView cancel = (TextView) v.findViewById(R.id.cancel);
		TextView confirmation = (TextView) v.findViewById(R.id.confirmation);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("Registration_page");
			}
		});
		
		confirmation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUserNameStr = mUserName.getText().toString();
				mPwd1Str = mPwd1.getText().toString();
				mPwd2Str = mPwd2.getText().toString();
				
				// Accepts usernames of 3 to 30 characters, untrimmed: "ab" (2) is rejected, "abc"
				// (3) passes, and spaces count toward the length. The request is sent only when
				// both passwords are non-blank and equal.
				if(mUserNameStr.length() > 2 && mUserNameStr.length() < 31){ //用户名过长/短
					if(StringUtils.isBlank(mPwd1Str) || StringUtils.isBlank(mPwd2Str)){
						RegistrationFragment.this.showToast("密码不可为空!");
					}else{
						if(mPwd1Str.equals(mPwd2Str)){
							postUserRegistration();
							return;
						}else{
							RegistrationFragment.this.showToast("请输入相同密码!");
						}
					}
				}else{
					RegistrationFragment.this.showToast("用户名格式错误!");
				}
				
			}
		});
	}
	
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// Skips navigation when no back controller was injected.
			if (null != mFragmentBackController) { 
				mFragmentBackController.replaceBack("Registration_page");
			}
		}
	};
	
	/**
	 * Sends a User holding only the name and the first password, serialized as the "json"
	 * parameter with a JSON content-type header. The request goes through Net.get with method
	 * "POST" and is tagged with LoadingActivity's simple name.
	 */
	private void postUserRegistration(){
		RequestParameter params = new RequestParameter();
		params.addHeader("Content-Type", "application/json");
		
		User user = new User();
		user.userName = mUserNameStr;
		user.password = mPwd1Str;
		
		String json = JsonGenerator.getInstance().generateEntityJson(user);
		params.addParam("json", json);
		
		RequestMessage message = new RequestMessage(Config.getInstance().getPostHost() + "/UserService/Register", "POST", "data", params);
		message.setBelong(LoadingActivity.class.getSimpleName());
		message.setPriority(Constants.PRIORITY_NORMAL);
		
		RequestDataListener listener = new RequestDataListener(){

			@Override
			public void onSuccess(RequestSuccessResult result) {
				JsonData data = result.data;
				try {
					// Reading "Message" first means a reply without it throws before anything is
					// saved, and the catch shows the failure toast.
					String reply = data.get("Message").getValue();
					
					Config.getInstance().getUniqueConfig().saveUserName(mUserNameStr);
					Config.getInstance().getUniqueConfig().savePassword(mPwd1Str);
					
					RegistrationFragment.this.showToast(reply);
					mHandler.post(mRunnable);
				} catch (Exception e) {
					Log.e(TAG ,"catch注册失败!");
					RegistrationFragment.this.showToast("注册失败!");
				}
				
			}

			@Override
			public void onFail(RequestFailResult result) {
				Log.e(TAG,"注册失败!");
				// Every failure result is reported with the message that the username already
				// exists.
				RegistrationFragment.this.showToast("注册失败，当前用户名已存在!");
				
			}
			
		};
		
		Net.getInstance().get(message, listener);
		
	}
	
	public void setTitleController(TitleFragment.TitleController c) {
		this.mTitleController = c;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		this.mFragmentController = c;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		this.mFragmentBackController = c;
	}

}
