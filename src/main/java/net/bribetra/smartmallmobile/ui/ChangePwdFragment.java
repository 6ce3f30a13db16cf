/*
 * Lets a user change their password. The confirm button checks the four input fields and copies
 * them into the string fields, then postChangePassword sends them as a JSON-serialized User to the
 * ResetPassword endpoint. On success, the saved username and password in the unique config are
 * replaced with the values sent, the server's Message is shown, and mRunnable is posted to leave
 * the screen. The host must inject the title and back controllers through the setters before the
 * view is created, because onCreateView and onResume use them without a null check.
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

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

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

public class ChangePwdFragment extends FragmentBase {
    public final static String TAG = "ChangePwdFragment";

    /**
     * Bound to the looper of the thread that constructs the fragment; the success listener posts
     * mRunnable through it so that navigation happens there rather than inside the network
     * callback.
     */
    private Handler mHandler = new Handler(); // 获取消息 队列的Handler对象

    private TitleFragment.TitleController                 mTitleController = null;
    private MainFragmentActivity.FragmentReplaceController       mFragmentController = null;
    private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

    private EditText mUserName;
    private EditText mOldPwd;
    private EditText mPwd1;
    private EditText mPwd2;

    /**
     * Snapshots of the inputs taken when confirm is pressed; postChangePassword and the success
     * listener read these rather than the EditTexts, so the saved credentials match what was sent.
     */
    private String   mUserNameStr;
    private String   mPwd1Str;
    private String   mPwd2Str;
    private String   mOldPwdStr;

    /**
     * Leaves the screen through the back controller under the name "change_password". It is
     * null-checked because it runs later, after the request returns.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if (mFragmentBackController != null) {
                mFragmentBackController.replaceBack("change_password");
            }
        }
    };

        /**
         * Copies every map entry into the argument Bundle as a string; a null map gives an empty
         * Bundle. Nothing in this screen reads the arguments.
         */
        public static ChangePwdFragment newInstance(Map<String,String> data) {
            
        ChangePwdFragment nf = new ChangePwdFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        if (data != null) {
            Set<String> keys = data.keySet();
            Iterator<String> it = keys.iterator();
            while(it.hasNext()) {
                String key = it.next();
                args.putString(key, data.get(key));
            }
        }
        nf.setArguments(args);
        return nf;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfName("change_password");
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Rebound on every resume, so the title's left button leaves this screen whenever it is
        // showing.
        mTitleController.setLeftButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFragmentBackController.replaceBack("change_password");
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = null;
        mTitleController.setTitleVisible(View.VISIBLE);
        mTitleController.setTitle("修改密码");
        mTitleController.setLeftButton(true);
        mTitleController.setRightButton(false);
        
        // After a detach, the view built earlier is reused, so typed text survives. It must first
        // be removed from its old parent, because Android refuses to add a view that already has
        // one.
        if (!isDetach()) {
            v = inflater.inflate(R.layout.change_password_layout, container,
                    false);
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
        mUserName = (EditText) v.findViewById(R.id.username);
        mOldPwd = (EditText) v.findViewById(R.id.oldpwd);
        mPwd1 = (EditText) v.findViewById(R.id.pwd1);
        mPwd2 = (EditText) v.findViewById(R.id.pwd2);
        TextView cancel = (TextView) v.findViewById(R.id.cancel);
        TextView confirmation = (TextView) v.findViewById(R.id.confirmation);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFragmentBackController.replaceBack("change_password");
            }
        });

        confirmation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mUserNameStr = mUserName.getText().toString();
                mPwd1Str = mPwd1.getText().toString();
                mPwd2Str = mPwd2.getText().toString();
                mOldPwdStr = mOldPwd.getText().toString();
                // The username must be 3 to 30 characters long: "ab" (2) and a 31-character name
                // are both rejected. There is no trimming, so spaces count.
                if (mUserNameStr.length() <= 2 || mUserNameStr.length() >= 31) {
                    showToast("用户名格式错误!");
                    return;
                }

                // All three passwords must be non-blank. This is only checked once the username
                // passes, so the user sees one error at a time.
                if (StringUtils.isBlank(mPwd1Str)
                        || StringUtils.isBlank(mPwd2Str)
                        || StringUtils.isBlank(mOldPwdStr)) {
                    showToast("密码不可为空!");
                    return;
                }

                // Only the two new passwords are compared with each other; the old password goes
                // to the server unchecked.
                if (mPwd1Str.equals(mPwd2Str)) {
                    postChangePassword();
                } else {
                    showToast("请输入相同密码!");
                }
            }
        });
    }

    private void postChangePassword() {
        RequestParameter params = new RequestParameter();
        // The JSON body travels as the single "json" parameter alongside this header.
        params.addHeader("Content-Type", "application/json");

        User user = new User();
        user.userName = mUserNameStr;
        user.oldPassword = mOldPwdStr;
        user.newPassword = mPwd1Str;
        user.sessionContext = "0";
        user.deviceId = Config.getInstance().getPhone().MAC;

        String json = JsonGenerator.getInstance().generateEntityJson(user);
        params.addParam("json", json);

        RequestMessage message = new RequestMessage(
                Config.getInstance().getPostHost() + "/UserService/ResetPassword",
                "POST", "data", params);
        message.setBelong(LoadingActivity.class.getSimpleName());
        message.setPriority(Constants.PRIORITY_NORMAL);

        RequestDataListener listener = new RequestDataListener() {

            @Override
            public void onSuccess(RequestSuccessResult result) {
                JsonData data = result.data;
                try {
                    // If reading "Message" or saving throws, the catch shows the failure toast and
                    // the screen stays open.
                    String reply = data.get("Message").getValue();
                    // The stored credentials are overwritten with the username and new password
                    // that were sent, before the reply is shown.
                    Config.getInstance().getUniqueConfig().saveUserName(mUserNameStr); // 保存
                    Config.getInstance().getUniqueConfig().savePassword(
                            mPwd1Str); // 保存
                    showToast(reply);
                    // Posted rather than called, so replaceBack runs on the Handler's looper.
                    mHandler.post(mRunnable);
                } catch (Exception e) {
                    Log.e(TAG, "catch修改失败!");
                    showToast("修改失败!");
                }

            }

            @Override
            public void onFail(RequestFailResult result) {
                Log.e(TAG, "修改失败!");
                showToast("修改失败!");
            }
        };
        // The message carries "POST" as its method; the result returns through the listener.
        Net.getInstance().get(message, listener);

    }

    /**
     * The host must call these setters before onCreateView runs.
     */
    public void setTitleController(TitleFragment.TitleController c) {
        mTitleController = c;
    }

    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
        mFragmentController = c;
    }

    public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
        mFragmentBackController = c;
    }
}
