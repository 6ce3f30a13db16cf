/*
 * Shows two news feeds fetched over the network: a gallery filled by one fixed request for five
 * type-1 items, and a list of type-2 items loaded five per page. Building the view starts the
 * gallery request, and its result, good or failed, comes back through mHandler, which fills or
 * hides the gallery and 500 ms later asks for the first list page. Each list result also passes
 * through mHandler, which replaces or extends the adapter and then downloads any logo file not yet
 * on disk; each finished download redraws the gallery or the list. Later pages come from scrolling
 * to the footer or pressing its button, and pageNumber against mServerNewsNumber decides whether
 * any remain. The title, replace and back controllers must be set before the view is created.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.News;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.adapter.NewsListAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.view.GalleryWithNewView;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;

public class MembershipFragment extends FragmentBase implements AbsListView.OnScrollListener{
	public static final String TAG = "MembershipFragment";
	public static final int GET_MEMBERSHIP = 1;
	/**
	 * Message codes for a finished logo download: 21 refreshes the gallery and 22 redraws the
	 * list.
	 */
	public static final int GET_IMPPICTURE = 21;
	public static final int GET_PICTURE = 22;
	
	private ListView mNewsLv;
	private NewsListAdapter mAdapter;
        private static final String NEWSTYPE = "2";
	/**
	 * Items per page, the same count as the literal "num" sent in both requests; the more-pages
	 * test multiplies page numbers by it.
	 */
	private static final int NUM = 5;
	/**
	 * Adapter position of the last visible row, footer included, as onScroll last reported it.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private int mPageNo = 0;
	/**
	 * Item limit, PageNo times NUM; it stays 0 until a list page parses.
	 */
	private int mServerNewsNumber = 0;
	/**
	 * The next list page to request; it goes up only after a page succeeds, so a failed page is
	 * asked for again.
	 */
	private int pageNumber = 1;
	/**
	 * Result codes for the two requests; a failure message carries an Integer, 1 for a parse error
	 * and otherwise the request's error code.
	 */
	private static final int GETIMPNEW_LIST_SUCC = 5;
	private static final int GETIMPNEW_LIST_FAIL = 6;
	private static final int GETNEW_LIST_SUCC = 11;
	private static final int GETNEW_LIST_FAIL = 12;
	
	private Button loadMoreButton;
	private View loadMoreView;
	private GalleryWithNewView mGalleryLayout;
	private boolean mDataInited = false;
	private boolean mRulesInited = false;
	
    private MyBackDialog mBackDlg = null;
    
    private TitleFragment.TitleController mTitleController = null;
    private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
    
	/**
	 * Copies each map entry into the argument Bundle as a string; a null map gives an empty
	 * Bundle.
	 */
	public static MembershipFragment newInstance(Map<String, String> data) {
		MembershipFragment f = new MembershipFragment();
		Bundle args = new Bundle();
        	if(data != null) {
	        	Iterator<String> i = data.keySet().iterator();
		        while(i.hasNext()) {
		        	String k = i.next();		        	
		        	args.putString(k, data.get(k));
		        }
        	}
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Network callbacks post here, so the gallery, adapter and list views are only changed on the
	 * looper of the thread that built the fragment. A download message's Picture object is not
	 * read.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			    case GETIMPNEW_LIST_SUCC:
			    	initViewImpNewData((ArrayList<News>)msg.obj, 0);
			    	break;
			    case GETIMPNEW_LIST_FAIL:
			    	initViewImpNewData(null, (Integer) msg.obj);
			    	break;
			    case GETNEW_LIST_SUCC:
			    	initViewNewData((ArrayList<News>)msg.obj, 0);
			    	break;
			    case GETNEW_LIST_FAIL:
			    	initViewNewData(null, (Integer) msg.obj);
			    	break;
			    case GET_IMPPICTURE:
			    	mGalleryLayout.refreshResource();
			    	break;
			    case GET_PICTURE:
			    	mAdapter.notifyDataSetChanged();
			    	break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                setSelfName("membership_info");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
        // mTitleController is used without a null check, so setTitleController must be called
        // before the view is created.
        mTitleController.setTitleVisible(View.VISIBLE);
        mTitleController.setTitle((String)getResources().getText(R.string.home_member));
        mTitleController.setLeftButton(true);
        mTitleController.setRightButton(false);
        
        
        View v = null;
        // After a detach the view built earlier is reused, which keeps the loaded rows and skips
        // another round of requests.
        if (!isDetach()) {
        	v = inflater.inflate(R.layout.membership_layout, container, false);
		    initView(v);            
		    setCustomView(v);
        } else {
        	setDetach(false);
		    v = getCustomView();
		    // A View can have only one parent, so the old container must let go of it before it is
		    // returned again.
		    if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
        }        
		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Keeps the back dialog from staying open while the fragment is paused.
		cancelBackDialog();
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the left button always leads back out of this screen.
        mTitleController.setLeftButton(new View.OnClickListener() {
     
            @Override
            public void onClick(View v) {
                mFragmentBackController.replaceBack("membership_info");
            }
         
        });  
    }  
    
    
	private void initView(View v) {
		
		// The footer is inflated with no parent because the ListView attaches it itself.
		loadMoreView = getActivity().getLayoutInflater().inflate(
				R.layout.load_more, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		
		mGalleryLayout = (GalleryWithNewView) v.findViewById(R.id.offers_gallery);
		mGalleryLayout.setFragmentReplaceController(mFragmentController);
		loadMoreButton.setOnClickListener(new ClickListenr(1));
		mNewsLv = (ListView)v.findViewById(R.id.new_list);
		mAdapter = new NewsListAdapter(v.getContext(), null, "membership_info", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		// The footer is added before setAdapter, which older Android versions require.
		mNewsLv.addFooterView(loadMoreView);
		mNewsLv.setAdapter(mAdapter);
		mNewsLv.setOnScrollListener(this);
		// Kept hidden until the first list page arrives.
		mNewsLv.setVisibility(View.INVISIBLE);
		getImpNews();
	}
	
    private void getImpNews() {
        ConnectionUtil.getInstance().isConnected();
    	RequestParameter params = new RequestParameter();
        // Fixed request: page 1 of type 1 with 5 items; the gallery is never paged.
        params.addParam("type", "1");
        params.addParam("pageno", "1");
        params.addParam("num", "5");
        params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        final RequestMessage message = new RequestMessage(Config.getInstance().getNewsListUrl(),
                    "GET", "data", params);
        message.setBelong("membership_info");
        message.setPriority(Constants.PRIORITY_NORMAL);
        final RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {		
				boolean succ = false;                    
				JsonData jsonData = result.data;
				ArrayList<News> listnews = new ArrayList<News>();
				try {
					// A missing key or bad element throws here, and the catch drops the whole
					// partial list so it is treated as a failure.
					List<JsonElement> elements = jsonData.getArray("News");
					for (Iterator<JsonElement> i = elements.iterator(); i.hasNext();) {
			            final JsonElement element = i.next();
			            News news = new News();
			            news.id = element.get("ID").getValue();
			            news.newType = element.get("NewsType").getValue();
			            news.releaseDate = element.get("ReleasedDateTimeStr").getValue();
			            news.subject = element.get("Subject").getValue();
			            news.description = element.get("Description").getValue();
			            news.picUrlBase = element.get("PicBase").getValue();
			            // The logo's picture is built from PicBase and LogoUrl.
			            news.logo.setPicture(news.picUrlBase, element.get("LogoUrl").getValue());		            
			            List<JsonElement> elementp = element.getArray("Pictures");
			            for (Iterator<JsonElement> itp = elementp.iterator(); itp.hasNext();) {
			                final JsonElement elementpic = itp.next();
			                news.pictures.add(elementpic.get("PictureUrl").getValue());
			            }		            
			            listnews.add(news);
					}
					succ = true;
				} catch (Exception e) {	
					Log.e(TAG, "parse jsonData failed");
				}
				if (succ) {
					mHandler.obtainMessage(GETIMPNEW_LIST_SUCC, listnews).sendToTarget(); 
				} else {
					// Code 1 marks a parse failure, unlike the request error codes sent from
					// onFail.
					mHandler.obtainMessage(GETIMPNEW_LIST_FAIL, 1).sendToTarget(); 
				}	
			}

			@Override
			public void onFail(RequestFailResult result) {
				mHandler.obtainMessage(GETIMPNEW_LIST_FAIL, result.ex.getCode()).sendToTarget(); 
			}                
        };	
        Net.getInstance().get(message, listener);        
}	
	
    private void getNews() {
        if (ConnectionUtil.getInstance().isConnected()) {
        	// The progress dialog opens only when a connection is present; initViewNewData closes
        	// it whether or not the request succeeded.
        	showProgressDialog();
        }  
    	RequestParameter params = new RequestParameter();
        params.addParam("type", "2");
        params.addParam("pageno", String.valueOf(pageNumber));
        params.addParam("num", "5");
        params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        final RequestMessage message = new RequestMessage(Config.getInstance().getNewsListUrl(),
                    "GET", "data", params);
        message.setBelong("membership_info");
        message.setPriority(Constants.PRIORITY_NORMAL);
        final RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {		
				boolean succ = false;                    
				JsonData jsonData = result.data;
				ArrayList<News> listnews = new ArrayList<News>();
				try {
					List<JsonElement> elements = jsonData.getArray("News");
					Iterator<JsonElement> i = elements.iterator();
					// PageNo is read before the items, so mPageNo can change even when a later
					// item fails to parse, but mServerNewsNumber is updated only on full success.
					mPageNo = Integer.parseInt(jsonData.get("PageNo").getValue());
					while (i.hasNext()) {
			            final JsonElement element = i.next();
			            News news = new News();
			            news.id = element.get("ID").getValue();
			            news.newType = element.get("NewsType").getValue();
			            news.releaseDate = element.get("ReleasedDateTimeStr").getValue();
			            news.subject = element.get("Subject").getValue();
			            news.description = element.get("Description").getValue();
			            news.picUrlBase = element.get("PicBase").getValue();
			            news.logo.setPicture(news.picUrlBase, element.get("LogoUrl").getValue());		            
			            List<JsonElement> elementp = element.getArray("Pictures");
			            for (Iterator<JsonElement> itp = elementp.iterator(); itp.hasNext();) {
			                final JsonElement elementpic = itp.next();
			                news.pictures.add(elementpic.get("PictureUrl").getValue());
			            }			            
			            listnews.add(news);
					}
					succ = true;
				} catch (Exception e) {	
					Log.e(TAG, "parse jsonData failed");
				}
				if (succ) {
					// For example, PageNo 4 gives a limit of 20, so pages up to 4 may be
					// requested.
					mServerNewsNumber = mPageNo * NUM;
					mHandler.obtainMessage(GETNEW_LIST_SUCC, listnews).sendToTarget(); 
				} else {
					mHandler.obtainMessage(GETNEW_LIST_FAIL, 1).sendToTarget(); 
				}	
			}

			@Override
			public void onFail(RequestFailResult result) {
				mHandler.obtainMessage(GETNEW_LIST_FAIL, result.ex.getCode()).sendToTarget(); 
			}                
        };	
        Net.getInstance().get(message, listener);        
}	
    
    /**
     * Downloads the image at pictureUrl, giving that same URL as the local file argument, and asks
     * for a gallery refresh when it is done.
     */
    private void getPicture(final Picture picture) {
        RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", 
        		"image", new RequestParameter());
        message.setLocalFileWithTmp(picture.pictureUrl);
        message.setBelong("food_info");
        RequestDataListener listener = new RequestDataListener(){

            @Override
            public void onSuccess(RequestSuccessResult result) {
                mHandler.obtainMessage(GET_IMPPICTURE).sendToTarget();
            }

            @Override
            public void onFail(RequestFailResult result) {
				// A 404 posts nothing; any other failure still triggers a refresh.
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(GET_IMPPICTURE, picture).sendToTarget();					
				}
            }
        };
        Net.getInstance().get(message, listener);
    }
    
	/**
	 * A null list, meaning failure, hides the gallery. In both cases the first list page is
	 * requested afterwards, so the two requests never run at the same time.
	 */
	private void initViewImpNewData(List<News> newlist, int error_code) {		
		if (newlist != null) {
			mGalleryLayout.setResource(newlist);
			String localPath;
	        // Logos are fetched only when online, and only for a non-blank local path whose file
	        // is not there yet.
	        if (ConnectionUtil.getInstance().isConnected()) {
			    for (int i = 0; i < newlist.size(); i++) {
				    Picture picture = newlist.get(i).logo;
				    localPath = picture.pictureLocal;
				    if (!StringUtils.isBlank(localPath)) {
				        if (!FileUtil.isFileExists(localPath)) {
					        getImpPicture(picture);
				        }
			        }
		        }
	        }
		} else {
			mGalleryLayout.setVisibility(View.GONE);
		}
			   
		// The new Handler posts to the current thread's looper, which here is mHandler's thread,
		// so getNews starts from there 500 ms later.
		new Handler().postDelayed(new Runnable() {  
	         @Override  
	         public void run() { 
	        	getNews();
	         }  

	     }, 500);  		
	}
	
	private void initViewNewData(List<News> newlist, int error_code) {
		if (newlist != null) {
			// The first page replaces what the list held; each later page is added after the ones
			// already shown.
			if (pageNumber == 1) {
				mAdapter.clearData();
			}
			// Goes up only on success, so it always points at the next page not yet shown.
			pageNumber++;
			mNewsLv.setVisibility(View.VISIBLE);
			mAdapter.addData(newlist);
		    mAdapter.notifyDataSetChanged();
		    String localPath;
		    for (int i = 0; i < newlist.size(); i++) {        
		        // Connection is checked again for each item, so logo downloads stop as soon as the
		        // device goes offline.
		        if (ConnectionUtil.getInstance().isConnected()) {
		        	News news = newlist.get(i);
				    Picture picture = news.logo;
				    localPath = picture.pictureLocal;
				    if (!StringUtils.isBlank(localPath)) {
				        if (!FileUtil.isFileExists(localPath)) {
					        getNewsListImage(picture);
				        }
			        }
		        }
		    }
		} else if (mAdapter.getCount() == 0) {
			// Only a failed first page hides the list; a later one keeps the rows shown.
			mNewsLv.setVisibility(View.GONE);
		}	
		// Runs on both paths, closing the dialog that getNews may have opened.
		cancelProgressDialog();
	}
	
	/**
	 * Saves the logo to its pictureLocal path and asks the list to redraw, so rows can show the
	 * newly stored file.
	 */
	private void getNewsListImage(final Picture picture) {
        RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", 
        		"image", new RequestParameter());
        message.setLocalFileWithTmp(picture.pictureLocal);
        message.setBelong("food_list");
        RequestDataListener listener = new RequestDataListener(){

            @Override
            public void onSuccess(RequestSuccessResult result) {
                mHandler.obtainMessage(GET_PICTURE).sendToTarget();
            }

            @Override
            public void onFail(RequestFailResult result) {
				// A 404 leaves the list alone; other failures still redraw it.
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();					
				}
            }
        };
        Net.getInstance().get(message, listener);
    }
	
	
	/**
	 * Same as getNewsListImage, except a finished download refreshes the gallery instead of the
	 * list.
	 */
	private void getImpPicture(final Picture picture) {
        RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", 
        		"image", new RequestParameter());
        message.setLocalFileWithTmp(picture.pictureLocal);
        message.setBelong("food_info");
        RequestDataListener listener = new RequestDataListener(){

            @Override
            public void onSuccess(RequestSuccessResult result) {
                mHandler.obtainMessage(GET_IMPPICTURE).sendToTarget();
            }

            @Override
            public void onFail(RequestFailResult result) {
				if (result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(GET_IMPPICTURE, picture).sendToTarget();					
				}
            }
        };
        Net.getInstance().get(message, listener);
    }
	
    /**
     * Routes clicks by the tag given at construction; only tag 1, the load-more button, does
     * anything.
     */
    public class ClickListenr implements View.OnClickListener {
		
		int tag = 0;
		
		ClickListenr(int value) {
			tag = value;
		}

		@Override
		public void onClick(View v) {
			switch (tag) {
			    case 1: 
			    	loadMore(loadMoreView);
			    	break;
			}			
		}
    }
    
    /*
     * Show Dialog
     */
    private void showBackDialog(String msg, String name) {
        // One dialog instance is reused, and it is only set up and shown when not already added.
        if (mBackDlg == null) {
            mBackDlg = MyBackDialog.newInstance();
        }
        if(!mBackDlg.isAdded()) {
            mBackDlg.setTips(msg);
            mBackDlg.setFragmentBackController(mFragmentBackController, name);            
            mBackDlg.show(getFragmentManager(), "MyBackDialog");
        }
    }
    
    /*
     * Cancel Dialog
     */
    private void cancelBackDialog() {
        // Only an added dialog is cancelled; a null or hidden one is left alone.
        if(mBackDlg != null && mBackDlg.isAdded()) {
            mBackDlg.cancel();
        }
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
    
	/**
	 * Sets the ListView's height to the sum of its rows so it can sit inside a scrolling parent;
	 * with no adapter it returns and changes nothing.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) { 
        // 获取listview的adapter 
        ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter == null) { 
            return; 
        } 
        int totalHeight = 0; 
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目 
            View listItem = listAdapter.getView(i, null, listView); 
            // 计算子项View 的宽高 
            listItem.measure(0, 0);  
            // 统计所有子项的总高度 
            totalHeight += listItem.getMeasuredHeight();  
        } 

        ViewGroup.LayoutParams params = listView.getLayoutParams(); 
        // n rows have n − 1 dividers: for example, 3 rows of 100 px with 2 px dividers give 304.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); 
        listView.setLayoutParams(params); 
    }
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, first row 2 with 4 visible gives index 5.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = mAdapter.getCount() - 1;    // 数据集最后一项的索引   
        // The footer sits just after the adapter's rows, so its position equals the row count;
        // with 5 rows the footer is at 5.
        int lastIndex = itemsLastIndex + 1;  
		// Loads only when scrolling has stopped and the footer is the last visible item, so a
		// fling that passes the footer does not trigger a request.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			// For example, pageNumber 3 and a limit of 10 give 15 > 10, so there are no more pages.
			// Before the first page succeeds the limit is 0, so this always reports no more.
			if (pageNumber * NUM > mServerNewsNumber) {
				showToast("没有更多新闻");
			} else {
			    getNews();
			}
			Log.i("LOADMORE", "loading...");
		}
	}

	/**
	 * Relabels the button, and after 2 s requests the next page and restores the label.
	 */
	public void loadMore(View view) {
		// The same more-pages test as onScrollStateChanged. For example, with a limit of 10 and
		// pageNumber 2, 10 is not greater than 10, so page 2 loads.
		if (pageNumber * NUM > mServerNewsNumber) {
			showToast("没有更多新闻");
		} else {
		    loadMoreButton.setText("正在加载中...");
		    mHandler.postDelayed(new Runnable() {			
			    @Override
			    public void run() {
				    getNews();
				    // visibleLastIndex − visibleItemCount + 1 is the first row visible at the last
				    // scroll, e.g. 5 − 4 + 1 = 2, so the list keeps its place. This runs as soon
				    // as the request is sent, before its rows arrive, and the label is restored
				    // then too.
				    mNewsLv.setSelection(visibleLastIndex - visibleItemCount + 1);
				    loadMoreButton.setText("加载更多");
			    }			
		    }, 2000);
		}		
	}
}
