/*
 * Shows a web page inside the app, taking the title from the "name" argument and the address from
 * the "url" argument. The host injects the controllers before the fragment is created. On the
 * first inflate, initView sets up the WebView and starts loading, while a reused view keeps the
 * page it already loaded. A progress dialog opened before loading is closed when a page finishes.
 */
package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobilehospital.R;

public class FoodElectronicCommerceFragment  extends FragmentBase{

	public static final String TAG = "ElectronicCommerceFragment";

	private WebView mWebView = null;
	private MyTipsDialog mTipsDlg = null;
	private MyBackDialog mBackDlg = null;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private Bundle mBundle;
	private String mUrl;

	public static FoodElectronicCommerceFragment newInstance(Map<String, String> params) {
		FoodElectronicCommerceFragment  fragment = new FoodElectronicCommerceFragment();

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
		setSelfName("food_electronic_commerce");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		// Arguments are read once and cached in mBundle. The "url" value must be present, because
		// setWebStyle calls contains on it and a null address would throw.
		if( null == mBundle ) {
			mBundle = getArguments();
		}
		mTitleController.setTitle(mBundle.getString("name"));
		mUrl = mBundle.getString("url");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);

		View v = null;
		if( !isDetach() ) {
		
			v = inflater.inflate(R.layout.electroniccommerce_layout, container, false);
			initView(v);

			setCustomView(v);

		}
		else {
			setDetach(false);

			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
		}

		return v;
	}

	@Override
	public void onPause(){
		super.onPause();
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is set again on each resume because the title bar is shared; a tap asks the
		// back controller to leave food_electronic_commerce.
		mTitleController.setLeftButton(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				mFragmentBackController.replaceBack("food_electronic_commerce");
			}

		});
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	private void initView(View v) {

		mWebView = (WebView)v.findViewById(R.id.webView);
		setWebStyle();
	}

	protected void cancelTipsDialog() {
		// dismissAllowingStateLoss lets the dialog close even after the fragment's state has been
		// saved during pause.
		if( null != mTipsDlg && mTipsDlg.isAdded() ) {
			mTipsDlg.dismissAllowingStateLoss();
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

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebStyle(){
		//设置支持javaScript交互
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		//设置可以支持缩放
		mWebView.getSettings().setBuiltInZoomControls(true);		
		mWebView.getSettings().setSupportZoom(true);   
		//扩大比例的缩放
		mWebView.getSettings().setUseWideViewPort(true);
		//初始缩放大小
		mWebView.setInitialScale(25);
		//设置样式
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		//请求焦点
		mWebView.requestFocus();
		String url = mUrl;
		final String url_head = "http://";
		if (url.contains(url_head) == false && url.contains("https://") == false) {
			url = url_head.concat(url);
		}
		// The progress dialog stays up until MyWebViewClient.onPageFinished closes it.
		showProgressDialog();
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new MyWebViewClient());
	}

	class MyWebViewClient extends WebViewClient{
		// 跳转页面时回调这个函数, 我们还是在当前WebView显示新的页面
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Returning true tells WebView that this client has handled the navigation itself.
			return true;
		}
		// 在页面加载结束时调用，关闭loading条
		@Override
		public void onPageFinished(WebView view, String url) {
			cancelProgressDialog();
		}
		
	}

}
