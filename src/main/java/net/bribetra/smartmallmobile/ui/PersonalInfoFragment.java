/*
 * Shows a personal information form that starts read-only. The title bar's right button switches
 * it into edit mode, and the confirm and cancel buttons switch it back. The title, back and
 * replace controllers must be injected through the setters before the view is created, because
 * onCreateView and onResume call the title controller right away. When the fragment comes back
 * after being detached, it reuses the view it built the first time instead of inflating a new one.
 * A shop category request can run in the background; its listener posts the result to mHandler,
 * and the handler only ends the progress dialog.
 */
package net.bribetra.smartmallmobile.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.ShopCategory;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobilehospital.R;

public class PersonalInfoFragment extends FragmentBase {
	public final static String TAG = "PersonalInfoFragment";
	private TextView mBirthday;
	private DatePickerDialog mDatePickerDialog;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private TextView mShowdialog;
	private TextView mCancel;
	private TextView mConfirmation;
	private TextView mSex;
	private RadioGroup mRadioGroup;
	private EditText mName;
	private EditText mPhonenumber;
	private EditText mId;
	private EditText mSheng;
	private EditText mShi;
	private EditText mQu;
	private EditText mQita;
	
	/**
	 * Message codes that getShopCategory's listener sends to mHandler. FAIL carries an Integer: 1
	 * when parsing fails, otherwise the request's own error code.
	 */
	private static final int GET_CATEGORY_SUCC = 1;
	private static final int GET_CATEGORY_FAIL = 2;
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;

	/**
	 * Copies each map entry into the argument Bundle as a string. A null map still gets an empty
	 * Bundle, so fragments built here always have non-null arguments.
	 */
	public static PersonalInfoFragment newInstance(Map<String, String> params) {
		PersonalInfoFragment fragment = new PersonalInfoFragment();
		Bundle bundle = new Bundle();
		if (params != null) {
			Iterator<String> itr = params.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				bundle.putString(key, params.get(key));
			}
		}
		fragment.setArguments(bundle);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the same name the left title button passes to replaceBack, so the two strings
		// must stay equal.
		setSelfName("personal_info");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes both dialogs before the fragment's state can be saved. cancelTipsDialog uses
		// dismissAllowingStateLoss so that dismissing late does not throw.
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both title listeners are set again on every resume. The left button navigates back by
		// name.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("personal_info");
			}
		});
		mTitleController.setRightButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mName.setEnabled(true);
				mPhonenumber.setEnabled(true);
				mId.setEnabled(true);
				mSheng.setEnabled(true);
				mShi.setEnabled(true);
				mQu.setEnabled(true);
				mQita.setEnabled(true);
				mRadioGroup.setVisibility(View.VISIBLE);
				mShowdialog.setVisibility(View.VISIBLE);
				mCancel.setVisibility(View.VISIBLE);
				mConfirmation.setVisibility(View.VISIBLE);
				mSex.setVisibility(View.GONE);
			}
		});
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mTitleController is used here with no null check, so setTitleController must be called
		// before the view is created.
		mTitleController.setTitle("个人信息");
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(true);
		mTitleController.setLeftButton(null, R.drawable.leftbackbutton,null);
		mTitleController.setRightButton(null, R.drawable.changeinfo, null);
		View v;
		// On first creation the layout is inflated and saved with setCustomView. On later calls
		// the saved view is returned, and the view fields still point into it. The view is first
		// detached from its old parent, because a View that still has a parent throws when it is
		// added to a new container.
		if (isDetach() == false) {
			v = inflater.inflate(R.layout.personal_info_layout, container,
					false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = this.getCustomView();
			ViewGroup vg = (ViewGroup) v.getParent();
			if (vg != null) vg.removeView(v);
		}
		return v;
	}
	private void initView(View v) {
		// The picker opens on today's date and is created once for each inflated view.
		Calendar c = Calendar.getInstance();
		mDatePickerDialog = new DatePickerDialog(getActivity(), dateListener,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		mBirthday = (TextView) v.findViewById(R.id.birthday);
		mShowdialog = (TextView) v.findViewById(R.id.showdialog);
		mCancel = (TextView) v.findViewById(R.id.cancel);
		mConfirmation = (TextView) v.findViewById(R.id.confirmation);
		mSex = (TextView) v.findViewById(R.id.sex);
		mRadioGroup = (RadioGroup) v.findViewById(R.id.radiogroup);
		mName = (EditText) v.findViewById(R.id.name);
		mPhonenumber = (EditText) v.findViewById(R.id.phonenumber);
		mId = (EditText) v.findViewById(R.id.id);
		mSheng = (EditText) v.findViewById(R.id.sheng);
		mShi = (EditText) v.findViewById(R.id.shi);
		mQu = (EditText) v.findViewById(R.id.qu);
		mQita = (EditText) v.findViewById(R.id.qita);
		// Initial read-only state: fields are disabled, the edit-only controls are gone and the
		// sex text stays visible.
		mName.setEnabled(false);
		mPhonenumber.setEnabled(false);
		mId.setEnabled(false);
		mSheng.setEnabled(false);
		mShi.setEnabled(false);
		mQu.setEnabled(false);
		mQita.setEnabled(false);
		mRadioGroup.setVisibility(View.GONE);
		mShowdialog.setVisibility(View.GONE);
		mCancel.setVisibility(View.GONE);
		mConfirmation.setVisibility(View.GONE);
		// Confirm and cancel both use tag 1, so either one just returns the form to read-only
		// mode.
		mConfirmation.setOnClickListener(new ClickListenr(1));
		mCancel.setOnClickListener(new ClickListenr(1));
		mShowdialog.setOnClickListener(new ClickListenr(2));
	}
	private void getShopCategory() {
		// The progress dialog appears only when a connection is present, but the request is sent
		// in either case. initViewData dismisses the dialog in both outcomes.
		if (ConnectionUtil.getInstance().isConnected()) {
			this.showProgressDialog();
		}
		// 构造请求参数
		RequestParameter params = new RequestParameter();
		params.addParam("id", Config.getInstance().getMallId());
		// The category level sent is the mall's top-level food category id taken from Config.
		params.addParam("level", Config.getInstance().getMallInfo().topLevelFoodCategoryId);
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());

		// 构造请求
		RequestMessage requestMsg = new RequestMessage(Config.getInstance()
				.getShopCategoryUrl(), "GET", "data", params);
		// The request is tagged "food_category" as its owner.
		requestMsg.setBelong("food_category");
		requestMsg.setPriority(Constants.PRIORITY_NORMAL);

		RequestDataListener requestListener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				// A missing key or a bad value anywhere in the loop throws and lands in the catch.
				// In that case the partly filled list is dropped and code 1 is posted instead.
				boolean isParseSucc = false;
				JsonData jsonData = result.data;
				ArrayList<ShopCategory> lists = new ArrayList<ShopCategory>();
				try {
					// 解析json数据
					List<JsonElement> categories = jsonData.getArray("ShopCategories");
					Iterator<JsonElement> categoriesItr = categories.iterator();
					while (categoriesItr.hasNext()) {
						ShopCategory sc = new ShopCategory();
						JsonElement categoryElement = categoriesItr.next();
						sc.id = categoryElement.get("ID").getValue();
						sc.name = categoryElement.get("Name").getValue();
						// Boolean.parseBoolean gives true only for "true" in any case. Any other
						// text, or null, gives false.
						sc.hasChildCategory = Boolean.parseBoolean(categoryElement.get("HasChildCategory").getValue());
						sc.picUrlBase = categoryElement.get("PicUrlBase").getValue();
						sc.picture.setPicture(sc.picUrlBase, categoryElement.get("ImageUrl").getValue());
						lists.add(sc);
					}
					isParseSucc = true;
				} catch (Exception e) {
					Log.e(TAG, "parse jsonData failed");
				}
				if (isParseSucc) {
					// The network callback may run off the UI thread. Posting through mHandler
					// moves the result to the thread that created the handler.
					mHandler.obtainMessage(GET_CATEGORY_SUCC, lists)
							.sendToTarget();
				} else {
					mHandler.obtainMessage(GET_CATEGORY_FAIL, 1)
							.sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				mHandler.obtainMessage(GET_CATEGORY_FAIL, result.ex.getCode())
						.sendToTarget();
			}
		};
		Net.getInstance().get(requestMsg, requestListener);
	}

	/**
	 * DatePicker months are zero-based, so one is added: month 11 is shown as 12. Numbers are not
	 * padded, so single-digit months and days appear as one digit.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker datePicker, int year, int month,
				int day) {
			// input birthday
			mBirthday.setText(year + "-" + (month + 1) + "-" + day);
		}
	};
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_CATEGORY_SUCC:
				// The cast holds because GET_CATEGORY_SUCC is only posted with the ArrayList built
				// in onSuccess.
				initViewData((ArrayList<ShopCategory>) msg.obj, 0);
				break;
			case GET_CATEGORY_FAIL:
				initViewData(null, (Integer) msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs for success and failure alike and closes the progress dialog opened in getShopCategory.
	 */
	private void initViewData(ArrayList<ShopCategory> lists, int errCode) {
		// 取消进度条显示
		this.cancelProgressDialog();
		
	}
	// 显示提示框
	private void showTipsDialog(String tips) {
		// The dialog is created once and reused. The isAdded check keeps a dialog that is already
		// showing from being added a second time.
		if (mTipsDlg == null) {
			mTipsDlg = MyTipsDialog.newInstance();
		}
		if (!mTipsDlg.isAdded()) {
			mTipsDlg.setTips(tips);
			mTipsDlg.show(getFragmentManager(), "MyTipsDialog");
		}
	}
	protected void cancelTipsDialog() {
		if (mTipsDlg != null && mTipsDlg.isAdded()) {
			mTipsDlg.dismissAllowingStateLoss();
		}
	}
	/**
	 * Gives the dialog the back controller and a key, so the dialog itself can navigate back.
	 */
	private void showBackDialog(String tips, String key) {
		if (mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}
		if (!mBackDlg.isAdded()) {
			mBackDlg.setTips(tips);
			mBackDlg.setFragmentBackController(mFragmentBackController, key);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}
	private void cancelBackDialog() {
		if (mBackDlg != null && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}
	/**
	 * The three setters must be called before onCreateView and onResume, which use these
	 * controllers without null checks.
	 */
	public void setTitleController(TitleFragment.TitleController controller) {
		mTitleController = controller;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller) {
		mFragmentBackController = controller;
	}
	/**
	 * tag picks the action. 1 restores read-only mode and 2 opens the birthday picker. 3 and 6
	 * replace "food_category" with "food_list" and pass the tag as the "num" argument. Any other
	 * value does nothing.
	 */
	public class ClickListenr implements View.OnClickListener{
		int tag =0;
		
		ClickListenr(int btg){
			tag = btg;
		}
		@Override
		public void onClick(View v) {
			switch (tag) {
			case 1:
				mName.setEnabled(false);
				mPhonenumber.setEnabled(false);
				mId.setEnabled(false);
				mSheng.setEnabled(false);
				mShi.setEnabled(false);
				mQu.setEnabled(false);
				mQita.setEnabled(false);
				mRadioGroup.setVisibility(View.GONE);
				mSex.setVisibility(View.VISIBLE);
				mShowdialog.setVisibility(View.GONE);
				mCancel.setVisibility(View.GONE);
				mConfirmation.setVisibility(View.GONE);
				break;
			case 2:
				mDatePickerDialog.show();
				break;
			case 3:
				Map<String, String> params3 = new HashMap<String, String>();
				params3.put("num", "3");
				PersonalInfoFragment.this.mFragmentController.replace("food_category",
						"food_list", params3);
				break;
			case 6:
				Map<String, String> params6 = new HashMap<String, String>();
				params6.put("num", "6");
				PersonalInfoFragment.this.mFragmentController.replace("food_category",
						"food_list", params6);
				break;
			default:
				break;
			}
			
		}
		
	}
	
}
