/*
 * Two-level in-memory bitmap cache keyed by URL: a hard map keeps up to 100 bitmaps in
 * least-recently-used order, and each entry pushed out of it moves into a map of soft references
 * that the garbage collector may clear. Lookups check the hard map first, then the soft map.
 * newInstance replaces the static instance and releases the previous one.
 */
package net.bribetra.smartmallmobile.data.Storage;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
	public static final String TAG = "ImageCache";
	/**
	 * Set by newInstance and cleared by release, so getInstance returns null before the first
	 * newInstance and after release.
	 */
	public static ImageCache mImageCache = null;
	// (張數滿了由前面來回收的方法，同時將資源放入軟式資源)
	private LinkedHashMap<String, Bitmap> mHardBitmapCache = null;
	// (軟式資源，全部都可以回收)
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = null;

	private static final int HARD_CACHE_CAPACITY = 100;
	private static final int SOFT_CACHE_CAPACITY = 100;

	public ImageCache(Context context){
		init(context);
	}
	public static ImageCache getInstance(){
		return mImageCache;
	}
	public static ImageCache newInstance(Context context){
		// Releasing recycles every bitmap the old instance still holds, so callers must stop
		// drawing bitmaps they got from it.
		if(mImageCache != null){
			mImageCache.release();
			mImageCache = null;
		}
		
		mImageCache = new ImageCache(context);
		return mImageCache;
	}
	public void init(Context context) {
		mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
				SOFT_CACHE_CAPACITY / 2);

		// The third argument true makes this an access-order map: each get or put moves the key to
		// the youngest end, so the eldest is the least recently used. Putting a 101st entry makes
		// removeEldestEntry copy that eldest bitmap into the soft map as a SoftReference before it
		// is dropped.
		mHardBitmapCache = new LinkedHashMap<String, Bitmap>(
				SOFT_CACHE_CAPACITY / 2, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, Bitmap> eldest) {
				if (size() > HARD_CACHE_CAPACITY) {
					mSoftBitmapCache.put(eldest.getKey(),
							new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				}
				return false;
			}
		};
	}
	/**
	 * After this the maps are null, so this instance must not be used again; synchronized on a
	 * null map throws NullPointerException.
	 */
	public void release() {
		synchronized (mHardBitmapCache) {
			Collection<Bitmap> bitmaps = mHardBitmapCache.values();
			Iterator<Bitmap> iterator = bitmaps.iterator();
			Bitmap bitmap = null;
			while (iterator.hasNext()) {
				bitmap = iterator.next();
				if (bitmap != null && !bitmap.isRecycled()) { 
					bitmap.recycle();
				}
			}

			mHardBitmapCache.clear();
			mHardBitmapCache = null;
		}

		synchronized (mSoftBitmapCache) {
			Set<String> set = mSoftBitmapCache.keySet();
			Iterator<String> iterator = set.iterator();
			SoftReference<Bitmap> softReference = null;
			Bitmap bitmap = null;
			while (iterator.hasNext()) {
				softReference = mSoftBitmapCache
						.get(iterator.next());
				if (softReference != null) {
					bitmap = softReference.get();
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}

			mSoftBitmapCache.clear();
			mSoftBitmapCache = null;
		}
		
		mImageCache = null;
	}
	public void putBitmapToCache(String url, Bitmap bm) {
		synchronized (mHardBitmapCache) {
			mHardBitmapCache.put(url, bm);
		}
		
	}
	public Bitmap getBitmapFromCache(String url) {
		Bitmap bm = null;

		synchronized (mHardBitmapCache) {
			bm = mHardBitmapCache.get(url);

			if (bm != null) {
				mHardBitmapCache.remove(url);
				mHardBitmapCache.put(url, bm);
				return bm;
			}
		}

		synchronized (mSoftBitmapCache) {
			SoftReference<Bitmap> bitmapBm = mSoftBitmapCache
					.get(url);

			// A reference the collector has cleared is removed from the map. A live soft hit is
			// returned without being moved back into the hard map.
			if (bitmapBm != null) {
				bm = bitmapBm.get();
				if (bm != null) {
					return bm;
				} else {
					mSoftBitmapCache.remove(url);
				}
			}

		}

		return null;
	}
}
