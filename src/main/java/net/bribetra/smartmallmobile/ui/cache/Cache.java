/*
 * Application-wide helper that loads bitmaps through a shared in-memory image cache, with a
 * bundled resource as fallback. It also keeps a list of favourite shops, serialized as one object
 * in a file under the data directory. newInstance must be called before getInstance returns
 * anything but null. Saving reads the whole list, removes any entry with the same id, appends the
 * new one and writes the list back, so favourites stay unique by id, with the latest save last.
 */
package net.bribetra.smartmallmobile.ui.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.entity.ShopInfo;
import net.bribetra.smartmallmobile.utils.ImageUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class Cache {

	public final static String TAG = "Cache";
	public static final String SHOP_FAVORITE_FILE = "shop_favorite";

	private static Cache mCache = null;
	
	private Context mContext = null;
	
	public Cache(Context context) {
		mContext = context;
	}
	
	public static void newInstance(Context context) {
		mCache = new Cache(context);
	}
	
	public static Cache getInstance() {
		return mCache;
	}
	
	/**
	 * Tries the memory cache under the path, then decodes the file and caches the result. If that
	 * yields nothing (blank path, missing or undecodable file), it tries the memory cache under
	 * defaultKey, then decodes defaultResId and caches that. It can still return null if the
	 * resource does not decode.
	 */
	public Bitmap getBitmap(String localPath, String defaultKey, int defaultResId) {
		Bitmap bitmap = null;
		
		if (!StringUtils.isBlank(localPath)) {
			bitmap = ImageCache.getInstance().getBitmapFromCache(localPath);
			if (bitmap == null) {
				File f = new File(localPath);
				if (f.exists()) {
					bitmap = ImageUtil.decodeBitmapByFile(localPath);
					if (bitmap != null) {
						ImageCache.getInstance().putBitmapToCache(localPath, bitmap);
					}
				}
			}
		}

		if (bitmap == null) {
			bitmap = ImageCache.getInstance().getBitmapFromCache(defaultKey);			
			if (bitmap == null) {
				bitmap = ImageUtil.decodeBitmapByResource(mContext.getResources(), defaultResId);
				if (bitmap != null) {
					ImageCache.getInstance().putBitmapToCache(defaultKey, bitmap);
				}
			}
		}
		
		return bitmap;
	}

	public boolean saveShopFavorite(ShopInfo info) {
		boolean result = false;
		
		String base = DiskStorage.getInstance().getDataDir();
		String fname = base + "/" + SHOP_FAVORITE_FILE;

		FileOutputStream fout = null;
		ObjectOutputStream out = null;
		try {
			ArrayList<ShopInfo> list = readShopFavorite();
			
			// Example: with ids [a, b, c], saving b gives [a, c, b].
			for (int i = 0; i < list.size(); i++) {
				if (info.id.equals(list.get(i).id)) {
					list.remove(i);
					break;
				}
			}
			
			list.add(info);

			File f = new File(fname);
			fout = new FileOutputStream(f);
			out = new ObjectOutputStream(fout);
			out.writeObject(list);
			fout.close();
			
			result = true;
		} catch(Exception e) {
			Log.e(TAG, "saveShopFavorite failed");
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	public ArrayList<ShopInfo> readShopFavorite() {
		ArrayList<ShopInfo> list = null;
		
		String base = DiskStorage.getInstance().getDataDir();
		String fname = base + "/" + SHOP_FAVORITE_FILE;
		
		FileInputStream fin = null;
		ObjectInputStream in = null;
		
		try {			
			File f = new File(fname);
			// A missing file is created empty and an empty list is returned. When the file exists
			// but is empty, building the object stream throws; the outer catch logs it and an
			// empty list is still returned.
			if (!f.exists()) {
				f.createNewFile();
			} else {
				fin = new FileInputStream(f);
				in = new ObjectInputStream(fin);
				
				try {
					Object obj = in.readObject();
					list = (ArrayList<ShopInfo>)obj;
				} catch (Exception e) {
					// unreadable content falls back to an empty list below
				}
				fin.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "readShopFavorite failed");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (fin != null) {
				// the object stream was never made: the file stream is closed on its own
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Callers get a non-null list whether the file is missing, empty or unreadable.
		if (list == null) {
			list = new ArrayList<ShopInfo>();
		}
		
		return list;
	}
}
