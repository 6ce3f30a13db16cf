/*
 * Shows one news item (subject, date, description and up to three pictures) whose fields arrive as
 * string arguments. onCreateView copies the arguments into a News object. initView then fills the
 * text views and the gallery, and while connected it requests a download for each picture whose
 * local path is set but whose file is missing. Download results come back through mHandler, which
 * tells the gallery to reload its images. Resuming reports a page code to StatisticsAgent, and the
 * title and back controllers must be set through the setters before onCreateView and onResume.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.entity.News;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.constant.Constants;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.view.GalleryWithIndicatorView;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

public class BoCheFeagment extends FragmentBase {
	
	public static final String TAG = "LoadingFragment";
	/**
	 * Message code posted after a picture download attempt; mHandler acts on this code alone.
	 */
	public static final int GET_IMPPICTURE = 21;
	public static final int GET_CATEGORY_SUCC = 1;
	public static final int GET_CATEGORY_FAIL = 2;
	private static final int REFRESH_PICTURE = 3;
	
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	
	private TextView mSubject;
	private TextView mDate;
	private TextView mDescription;
	/**
	 * Filled from the arguments in onCreateView and read by initView.
	 */
	private News mNews = new News();
	/**
	 * Read from getArguments on the first onCreateView and reused on later calls.
	 */
	private Bundle mBundle;
	
	private String[] mImages;
	
	private GalleryWithIndicatorView mGalleryLayout;
	
	/**
	 * Copies each map entry into the argument Bundle as a string; a null map yields empty
	 * arguments.
	 */
	public static BoCheFeagment newInstance(Map<String, String> param) {
		BoCheFeagment instance = new BoCheFeagment();
		
		Bundle bundle = new Bundle();
		if (param != null) {
			Iterator<String> it = param.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				bundle.putString(key, param.get(key));
			}
		}
		instance.setArguments(bundle);
		
		return instance;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("shop_first_category");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports page code 2 (Shop_First_Category) to statistics each time the page resumes.
		StatisticsAgent.onResume(StatisticsEnum.Page.Shop_First_Category.getValue());
		
		mTitleController.setLeftButton(new View.OnClickListener(){
			public void onClick(View arg0) {
				// The back button returns through the back controller under the name "boche".
				mFragmentBackController.replaceBack("boche");
			}});
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(mBundle == null) {
			mBundle = getArguments();
		}
		if(mBundle != null) {
			// Each field is copied only when its key is present, so missing keys leave the News
			// defaults in place.
			if (mBundle.getString("id") != null) {
				mNews.id = mBundle.getString("id");
			}
			if (mBundle.getString("newType") != null) {
				mNews.newType = mBundle.getString("newType");
			}
			if (mBundle.getString("releaseDate") != null) {
				mNews.releaseDate = mBundle.getString("releaseDate");
			}
			if (mBundle.getString("subject") != null) {
				mNews.subject = mBundle.getString("subject");
			}
			if (mBundle.getString("description") != null) {
				mNews.description = mBundle.getString("description");
			}
			if (mBundle.getString("picUrlBase") != null) {
				mNews.picUrlBase = mBundle.getString("picUrlBase");
			}
			// Pictures are built only when picUrlBase is non-blank. Keys pictures0 to pictures2
			// each add at most one NORMAL picture, in that order. For example, if only pictures0
			// and pictures2 are set, the list gains two pictures, pictures0 first.
			if(!StringUtils.isBlank(mNews.picUrlBase)){
				//当picUrlBase不空且pictures0不空时，将url和localpath填进去
				if (mBundle.getString("pictures0") != null) {
					Picture picture = new Picture(Picture.PictureType.NORMAL);
					picture.setPicture(mNews.picUrlBase, mBundle.getString("pictures0"));
					mNews.picturelist.add(picture);
				}
				//当picUrlBase不空且pictures1不空时，将url和localpath填进去
				if (mBundle.getString("pictures1") != null) {
					Picture picture = new Picture(Picture.PictureType.NORMAL);
					picture.setPicture(mNews.picUrlBase, mBundle.getString("pictures1"));
					mNews.picturelist.add(picture);
				}
				//当picUrlBase不空且pictures2不空时，将url和localpath填进去
				if (mBundle.getString("pictures2") != null) {
					Picture picture = new Picture(Picture.PictureType.NORMAL);
					picture.setPicture(mNews.picUrlBase, mBundle.getString("pictures2"));
					mNews.picturelist.add(picture);
				}
			}
		}
		
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("新闻");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);

		
		View v = null;
		// On first creation this inflates and caches the view. When the fragment is reattached, it
		// reuses the cached view and detaches it from its old parent, because a view can have only
		// one parent.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.boche, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			if (v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
		}

		return v;
	}
	
	private void initView(View v) {		
		mSubject = (TextView) v.findViewById(R.id.subject);
		mDate = (TextView) v.findViewById(R.id.date);
		mDescription = (TextView) v.findViewById(R.id.description);
		if(!StringUtils.isBlank(mNews.subject)){
			mSubject.setText(mNews.subject);
		}
		if (!StringUtils.isBlank(mNews.releaseDate)) {
			mDate.setText(mNews.releaseDate);
		}
		if (!StringUtils.isBlank(mNews.description)) {
			mDescription.setText(mNews.description);
		}
		mGalleryLayout = (GalleryWithIndicatorView) v.findViewById(R.id.news_gallery);
		// The gallery is left untouched when there are no pictures.
		if(mNews.picturelist.size() > 0){
			List<Picture> pictures = mNews.picturelist;
			// Downloads start only while connected. Offline, the gallery still receives the local
			// paths even though those files may not exist yet.
			if(ConnectionUtil.getInstance().isConnected()){
				for(int i=0; i < mNews.picturelist.size(); i++){
					Picture picture = pictures.get(i);
					String localPath = picture.pictureLocal;
					//当存在pictruelocal的路径但文件不存在时候,该笔数据有图片，因此发起下载请求
					if(!StringUtils.isBlank(localPath) && !FileUtil.isFileExists(localPath)) {
						getPicture(picture);
					}
				}
			}
			// The gallery gets local file paths in list order, including files still downloading;
			// mHandler calls refreshResource after each download attempt.
			String[] images = new String[mNews.picturelist.size()];
			for(int i=0; i < mNews.picturelist.size(); i++){
				images[i] = pictures.get(i).pictureLocal;
			}
			mGalleryLayout.setResource(images);
		}
	}
	
	private void getPicture(final Picture picture) {
		// Builds a GET request for the picture's URL, with its local path as the file target.
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET",
				"image", new RequestParameter());
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("food_info");
		
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				//下载图片成功，更新本地图片缓存
				mHandler.obtainMessage(GET_IMPPICTURE).sendToTarget();
			}
			@Override
			public void onFail(RequestFailResult result) {
				// A 404 posts nothing, so the gallery is not refreshed for an image the server
				// lacks. Any other failure, like a success, posts GET_IMPPICTURE and so triggers a
				// refresh.
				if(result.ex.getCode() != Constants.HTTP_RESPONSE_404) {
					mHandler.obtainMessage(GET_IMPPICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(message, listener);
	}

	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 * Network callbacks post here so that the gallery is updated on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_IMPPICTURE:
				mGalleryLayout.refreshResource();
			break;
			}
		}; 
	};
	
	/**
	 * Must be called before the view is created, because onCreateView calls the title controller
	 * directly.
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
