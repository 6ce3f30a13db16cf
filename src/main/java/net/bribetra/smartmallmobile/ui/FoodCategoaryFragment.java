/*
 * Shows a food category screen from food_layout, where each tapped section asks an injected
 * replace controller to swap this screen for another and passes a "num" parameter. The host must
 * inject the title, replace and back controllers through the setters before the fragment is
 * created or resumed, because onCreateView and onResume call them directly. The root view is
 * inflated once and then reused after a detach. Dialogs are created lazily and dismissed on pause.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

public class FoodCategoaryFragment  extends FragmentBase {
	public static final String TAG = "FoodFirstFragment";
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;

	/**
	 * Copies every entry of params into the arguments bundle as a string; a null map yields an
	 * empty bundle rather than null arguments.
	 */
	public static FoodCategoaryFragment newInstance(Map<String, String> params) {
		FoodCategoaryFragment fragment = new FoodCategoaryFragment();

		Bundle bundle = new Bundle();

		if( null != params ) {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				bundle.putString(key, params.get(key));
			}
		}

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("food_category");
	}

	@Override
	public void onPause(){
		super.onPause();
		// Ends the page timing begun in onResume, then dismisses any dialog still showing so it
		// does not outlive the visible screen.
		StatisticsAgent.onPause(StatisticsEnum.Page.Food_Category.getValue());
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatisticsAgent.onResume(StatisticsEnum.Page.Food_Category.getValue());
		// The listener is set again on every resume because the title bar is shared and another
		// screen may have replaced it; a tap asks the back controller to leave food_category.
		mTitleController.setLeftButton(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				mFragmentBackController.replaceBack("food_category");
			}

		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitleController.setTitle("个人中心");
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);

		View v = null;
		// When the base class reports a detach, the stored view is reused instead of inflated
		// again, and it is first removed from its old parent because Android will not add a view
		// that already has one.
		if( !isDetach() ) {
			v = inflater.inflate(R.layout.food_layout, container, false);
			initView(v);
			setCustomView(v);
		}else {
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
		}
		return v;
	}

	private void initView(View v) {
		LinearLayout g1 = (LinearLayout)v.findViewById(R.id.g1);
		LinearLayout g3 = (LinearLayout)v.findViewById(R.id.g3);
		LinearLayout g4 = (LinearLayout)v.findViewById(R.id.g4);
		LinearLayout g7 = (LinearLayout)v.findViewById(R.id.g7);

		// Each section gets a listener holding its own tag, and ClickListenr uses that tag to
		// choose the destination.
		g1.setOnClickListener(new ClickListenr(1));
		g3.setOnClickListener(new ClickListenr(3));
		g4.setOnClickListener(new ClickListenr(4));
		g7.setOnClickListener(new ClickListenr(7));
	}

	private void showTipsDialog(String msg) {
		// The dialog is built once and reused; the isAdded check stops a second call from showing
		// it twice, and in that case the new message is not applied.
		if( null == mTipsDlg ) {
			mTipsDlg = MyTipsDialog.newInstance();
		}

		if( !mTipsDlg.isAdded() ) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsDialog");
		}
	}

	protected void cancelTipsDialog() {
		if( null != mTipsDlg && mTipsDlg.isAdded() ) {
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	private void showBackDialog(String msg,String name) {
		if( null == mBackDlg ) {
			mBackDlg = MyBackDialog.newInstance();
		}

		if( !mBackDlg.isAdded() ) {
		mBackDlg.setTips(msg);
		// The back controller and name go to the dialog so that it can carry out the back
		// navigation itself.
		mBackDlg.setFragmentBackController(mFragmentBackController, name);
		mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}

	private void cancelBackDialog() {
		if( null != mBackDlg && mBackDlg.isAdded() ) {
		mBackDlg.cancel();
		}
	}

	public void setTitleController(TitleFragment.TitleController cmp) {
		mTitleController = cmp;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController cmp) {
		mFragmentController = cmp;
	}
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController cmp) {
		mFragmentBackController = cmp;
	}

	public class ClickListenr implements View.OnClickListener {
		int tag = 0;
		ClickListenr(int i){
			tag = i;
		}
		@Override
		public void onClick(View v) {
			// The tag set at construction picks the destination and is also sent as "num"; for
			// example the g7 section carries tag 7, so a tap replaces food_category with
			// change_password and passes num=7.
			switch(tag){
			
			case 1:
				Map<String, String> params1 = new HashMap<>();
				params1 .put("num", "1");
				mFragmentController.replace("food_category",
						"personal_info", params1);
				break;
			case 2:
				Map<String, String> params2 = new HashMap<>();
				params2 .put("num", "2");
				mFragmentController.replace("food_category",
						"food_list", params2);
				break;
			case 3:
				Map<String, String> params3 = new HashMap<>();
				params3 .put("num", "3");
				mFragmentController.replace("food_category",
						"appointment_reninder", params3 );
				break;
			case 6:
				Map<String, String> params6 = new HashMap<>();
				params6 .put("num", "6");
				mFragmentController.replace("food_category",
						"food_list",params6);
				break;
			case 7:
				Map<String, String> params7 = new HashMap<>();
				params7 .put("num", "7");
				mFragmentController.replace("food_category",
						"change_password", params7);
				break;		
			}
		}
	}
}
