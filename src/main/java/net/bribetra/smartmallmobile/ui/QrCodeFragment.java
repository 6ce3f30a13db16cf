/*
 * Shows a static QR layout under the shared title bar and handles back navigation through
 * controllers that the host activity injects. setTitleController and setFragmentBackController
 * must be called before the view is created, because onCreateView and onResume use them directly.
 * The inflated view is kept through setCustomView, so a reattached fragment returns that same view
 * instead of inflating a new one.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

/**
 * QR code page (tag "qr_info"), opened from home. A plain page: the app has no scanner.
 */
public class QrCodeFragment extends FragmentBase {
	public static final String TAG = "QrCodeFragment";

	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

	/**
	 * Each map entry becomes a string argument. A null map gives an empty Bundle.
	 */
	public static QrCodeFragment newInstance(Map<String, String> params) {
		// Example: {"id": "7"} gives arguments holding id="7"; an entry whose value is null is
		// stored as a null string.
		QrCodeFragment f = new QrCodeFragment();
		Bundle args = new Bundle();
		if (params != null) {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				args.putString(key, params.get(key));
			}
		}
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("qr_info");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// setTitleController must be called before the view is created.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("二维码");
		mTitleController.setLeftButton(true);
		// The left button is shown here but gets its click handler only in onResume.
		mTitleController.setRightButton(false);

		View v = null;
		// When the fragment is reattached, the cached view is reused. It is first removed from its
		// old parent, if it still has one, because a View can have only one parent.
		if (!isDetach()) {
			// The container supplies the layout params, but attachToRoot is false because the
			// fragment manager adds the view itself.
			v = inflater.inflate(R.layout.qr_layout, container, false);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
			}
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		StatisticsAgent.onResume(StatisticsEnum.Page.Two_Dimension_Code_Scan.getValue());
		// Back calls replaceBack with this fragment's name, which matches setSelfName.
		mTitleController.setLeftButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("qr_info");
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Uses the same page value as onResume, so the two calls name the same page.
		StatisticsAgent.onPause(StatisticsEnum.Page.Two_Dimension_Code_Scan.getValue());
	}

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
