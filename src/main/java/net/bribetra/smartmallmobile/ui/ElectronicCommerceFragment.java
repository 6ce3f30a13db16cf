/*
 * Loads the page named by the "url" argument into a WebView, with the "name" argument as the
 * title. setWebStyle enables JavaScript and zoom, adds an http scheme when none is present, and
 * keeps a progress dialog up until MyWebViewClient reports a finished page. Links are loaded in
 * the same WebView. The controllers must be injected before the view is created, and the left
 * title button goes back under the name "electronic_commerce".
 */
package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity.FragmentBackController;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity.FragmentReplaceController;
import net.bribetra.smartmallmobile.ui.TitleFragment.TitleController;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobilehospital.R;

public class ElectronicCommerceFragment extends FragmentBase {

	public static final String TAG = "ElectronicCommerceFragment";

	private WebView mWebView = null;
	private MyTipsDialog mTipsDlg = null;
	private MyBackDialog mBackDlg = null;
	private Bundle mBundle;
	private String mUrl;
	private String mName;

	private TitleController mTitleController = null;
	private FragmentBackController mFragmentBackController = null;
	private FragmentReplaceController mFragmentController = null;

	/**
	 * The arguments needed later are "name" for the title and "url" for the page; a null map gives
	 * an empty Bundle.
	 */
	public static ElectronicCommerceFragment newInstance(Map<String, String> params) {
		ElectronicCommerceFragment f = new ElectronicCommerceFragment();
		Bundle bundle = new Bundle();
		if(params != null) {
			Set<String> key = params.keySet();
			Iterator<String> iterator = key.iterator();
			while (iterator.hasNext()) {
				String k = iterator.next();
				bundle.putString(k, params.get(k));
			}
		}
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("electronic_commerce");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		// The Bundle is cached, but the title and mUrl are read again on each view creation.
		if(null == mBundle) {
			mBundle = getArguments();
		}
		mTitleController.setTitle(mBundle.getString("name"));
		mUrl = mBundle.getString("url");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v;
		// setWebStyle runs only when the view is inflated, so a kept view returns with its page
		// loaded rather than loading again.
		if(!isDetach()) {
			v = inflater.inflate(R.layout.electroniccommerce_layout, container,	false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		mTitleController.setLeftButton(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("electronic_commerce");
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initView(View v) {

		mWebView = (WebView)v.findViewById(R.id.webView);
		// setWebStyle reads mUrl, which onCreateView assigns before calling initView.
		setWebStyle();
	}

	protected void cancelTipsDialog() {
		if(null != mTipsDlg && mTipsDlg.isAdded()) {
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	private void cancelBackDialog() {
		if(null != mBackDlg && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}

	public void setTitleController(TitleController c) {
		mTitleController = c;
	}

	public void setFragmentReplaceController(FragmentReplaceController c) {
		mFragmentController = c;
	}
	public void setFragmentBackController(FragmentBackController c) {
		mFragmentBackController = c;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebStyle() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// The initial scale is in percent; 25 with a wide viewport opens the page zoomed far out.
		mWebView.setInitialScale(25);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.requestFocus();
		String url_head = "http://";
		String url = mUrl;
		if(!url.contains("http://") && !url.contains("https://")) {
			url = url_head.concat(url);
		}
		// Closed in MyWebViewClient.onPageFinished.
		showProgressDialog();
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new MyWebViewClient());
	}

	/**
	 * Keeps link navigation inside this WebView and closes the progress dialog when a page
	 * finishes.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
			// Loading the URL here and returning true tells the WebView the request is handled, so
			// links open in this view and not in another app.
			view.loadUrl(requestUrl);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// onPageFinished can fire for each page loaded, and cancelProgressDialog is called
			// each time.
			cancelProgressDialog();
		}		
	}
}
