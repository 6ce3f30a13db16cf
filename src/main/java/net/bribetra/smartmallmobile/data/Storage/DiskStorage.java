/*
 * Manages the app's on-disk cache. It resolves and creates the data, file, image and temp
 * directories, writes strings, streams and bitmaps into files, and trims the cache. A single
 * shared instance is kept in the static mDiskStorage through newInstance, and each instance
 * registers a broadcast receiver that tracks whether external storage is mounted. Before every
 * write, isNeedFreeCache checks whether the directory is over its size limit or the volume is low
 * on space; if so, removeCache empties temp and then deletes the oldest images. Failures are
 * logged or ignored rather than thrown.
 */
package net.bribetra.smartmallmobile.data.Storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import net.bribetra.smartmallmobile.utils.FileUtil;

public class DiskStorage {
    public final static String TAG = "DiskStorage";
    
    private static final String APP_DIR = "smartmallmobile";
    /**
     * Upper bound, in bytes, for the total size of the base directory (20 MB = 20971520).
     */
    private static final int CACHE_SIZE = 20 * 1024 * 1024;
    /**
     * Minimum free space on the base directory's volume, in whole megabytes, compared against
     * freeSpace.
     */
    private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 20;
    private static final int KB = 1024;
    private static final int MB = KB * KB;
    private static final long EXPIRED_INTERVAL = 7L * 24 * 60 * 60 * 1000; // 7 days, in ms
    private static final String INNER_ROOT_DIR = "/data/data/net.bribetra.smartmallmobilehospital";
    
    /**
     * Context used both to register and to unregister the receiver; both calls must use the same
     * object.
     */
    private Context mContext = null;
    /**
     * Written from the receiver as media events arrive, and read by isSdCardAvail.
     */
    private boolean mSdCardAvail = false;
    public static DiskStorage mDiskStorage = null;

    /**
     * Because the receiver is registered in the constructor, every instance must later go through
     * unregisterListener exactly once, or the receiver stays attached to the context.
     */
    public DiskStorage(Context context) {
        mContext = context;
        mSdCardAvail = false;
        if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            mSdCardAvail = true;
        
        registerListener();
    }

    /**
     * Returns null until newInstance has been called, and again after release.
     */
    public static DiskStorage getInstance() {
        return mDiskStorage;
    }

    /**
     * Unregisters the previous instance's receiver before replacing it, so only one receiver stays
     * registered through this path.
     */
    public static DiskStorage newInstance(Context context) {
        if (mDiskStorage != null) {
            mDiskStorage.unregisterListener();
            mDiskStorage = null;
        }
        mDiskStorage = new DiskStorage(context);
        return mDiskStorage;
    }

    /**
     * Calling this twice on the same instance would unregister a receiver that is already gone,
     * which Android rejects with IllegalArgumentException.
     */
    public void release() {
        unregisterListener();
        mDiskStorage = null;
    }
    
    public boolean isSdCardAvail() {
        return mSdCardAvail;
    }
    
    public String getSdCardRootDir() {
        return Environment.getExternalStorageDirectory().getPath();
    }
    
    public String getBaseDir() {
        String rootDir = "";
        if (isSdCardAvail())
            rootDir = getSdCardRootDir() + '/' + "." + APP_DIR;
        // the internal directory is used in every case
        rootDir = INNER_ROOT_DIR + '/' + APP_DIR;
        return rootDir;
    }
    
    /**
     * Each directory getter builds its path under getBaseDir and creates the directory on demand,
     * so the returned path exists unless creation failed.
     */
    public String getDataDir() {
        String rootPath = getBaseDir() + '/' + "data";
        File fp = new File(rootPath);
        
        if(!fp.exists())
            FileUtil.createDir(rootPath);
    
        return rootPath;
    }

    
    public String getFileDir() {
        String rootPath = getBaseDir() + '/' + "file";
        File fp = new File(rootPath);
        
        if(!fp.exists())
            FileUtil.createDir(rootPath);
        return rootPath;
    }
    
    /**
     * Unlike the other getters, this one always builds under the external storage root, whatever
     * mSdCardAvail says.
     */
    public String getOFileDir() {
        String rootPath = getSdCardRootDir() 
                        + '/' + "." + APP_DIR 
                        + '/' + "file";
        File fp = new File(rootPath);
        
        if(!fp.exists())
            FileUtil.createDir(rootPath);
        return rootPath;
    }

    public String getImageDir() {
        String rootPath = getBaseDir() + '/' + "image";
        File fp = new File(rootPath);
        
        if(!fp.exists())
            FileUtil.createDir(rootPath);

        return rootPath;
    }
    
    public String getTempDir() {
        String rootPath = getBaseDir() + '/' + "temp";
        File fp = new File(rootPath);
        
        if(!fp.exists())
            FileUtil.createDir(rootPath);

        return rootPath;
    }
    
    public void registerListener() {
        IntentFilter intentFilter = new IntentFilter(); 
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED); 
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED); 
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED); 
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL); 
        // The media broadcasts carry file: URIs, so without this data scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("file"); 
        
        mContext.registerReceiver(mSdcardListener, intentFilter);
    }
    
    public void unregisterListener() {
        mContext.unregisterReceiver(mSdcardListener);
    }
    
    private BroadcastReceiver mSdcardListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                mSdCardAvail = true;
            } else if (Intent.ACTION_MEDIA_REMOVED.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
                mSdCardAvail = false;
            }
        }
    };

    /**
     * Encodes data with the platform default charset. Any exception, including one from a null
     * data, is logged and yields false.
     */
    public boolean saveDataToFile(String filepath, String data) {
        boolean result = false;
        try {
            InputStream in = new ByteArrayInputStream(data.getBytes());
            result = saveDataToFile(filepath, in);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }
    
    /**
     * Splits at the last slash: "a/b/c.txt" gives root "a/b" and name "c.txt". A path with no
     * slash gives root "", and the file is written as "/" + name.
     */
    public boolean saveDataToFile(String filepath, InputStream in) {
        String root = "";
        String name = filepath;
        int pos = filepath.lastIndexOf("/");
        if (pos >= 0) {
            root = filepath.substring(0, pos);
            name = filepath.substring(pos + 1);
        }
        return saveDataToFile(root, name, in);
    }
    
    /**
     * The parent directory must already exist, because createNewFile does not create it; a missing
     * parent ends in a logged IOException and a false result. The input stream is read to its end
     * but not closed here, so the caller still owns it. Cache trimming runs before the write, so
     * the new file is never removed by it.
     */
    public boolean saveDataToFile(String root, String name, InputStream in) {
        boolean result = false;
        if (in != null){
            if(isNeedFreeCache())
                removeCache();

            String tmpFilePath = root + '/' + name;

            OutputStream outStream = null;
            try {
                File file = new File(tmpFilePath);
                file.createNewFile();

                outStream = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                // Copies in 4 KB chunks until read returns -1. The result becomes true only after
                // the last chunk has been written and flushed.
                for (;;) {
                    int len = in.read(buffer);
                    if (len == -1)
                        break;

                    outStream.write(buffer, 0, len);
                }
                outStream.flush();
                result = true;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFoundException");
            } catch (IOException e) {
                Log.e(TAG, "IOException");
            } finally {
                if(outStream != null) {
                    try {
                        outStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
            
        return result;
    }

    public void saveBitmapToFile(String filepath, Bitmap bm) {
        String root = "";
        String name = filepath;
        int pos = filepath.lastIndexOf("/");
        if (pos >= 0) {
            root = filepath.substring(0, pos);
            name = filepath.substring(pos + 1);
        }

        saveBitmapToFile(root, name, bm);
    }
    
    /**
     * Uses the same path and trimming rules as the stream version, but writes a JPEG at quality
     * 100 and reports no result, so a failed write shows only in the log.
     */
    private void saveBitmapToFile(String root, String name, Bitmap bm) {
        if (bm != null){
            if(isNeedFreeCache())
                removeCache();

            String tmpFilePath = root + '/' + name;

            OutputStream outStream = null;
            try {
                File file = new File(tmpFilePath);
                file.createNewFile();

                outStream = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFoundException");
            } catch (IOException e) {
                Log.e(TAG, "IOException");
            } finally {
                if(outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }    
    }

    /**
     * Compares the directory size in bytes with CACHE_SIZE, but the free space in megabytes with
     * FREE_SD_SPACE_NEEDED_TO_CACHE.
     */
    public boolean isNeedFreeCache() {
        boolean isneed = false;
        if(dirLength() > CACHE_SIZE || freeSpace() < FREE_SD_SPACE_NEEDED_TO_CACHE)
            isneed = true;

        return isneed;
    }

    /**
     * Free space in whole megabytes, truncated: 5120 available blocks of 4096 bytes is exactly 20
     * MB, so it returns 20, which is not below the limit.
     */
    private int freeSpace() {
        String filePath = getBaseDir();
        StatFs stat = new StatFs(filePath + '/');
        double sdFreeMB = 
                    ((double) stat.getAvailableBlocks() * (double)stat.getBlockSize()) 
                    / MB;
        return (int) sdFreeMB;
    }
    
    /**
     * The byte total from FileUtil is narrowed to int.
     */
    private int dirLength() {
        String filePath = getBaseDir();
        File file = new File(filePath);
        return (int) FileUtil.getDirLength(file);
    }

    /** 
     * Traverse down 10 times by increasing the number of clearing cache file
     */
    public void removeCache() {
        // First empties the temp directory, deleting only its direct children. If space is still
        // needed, it makes up to ten passes over the image directory, re-listing and sorting
        // oldest first on each pass and deleting a growing share. With 50 images, pass 1 deletes
        // (int)(0.1*50+1) = 6; with 44 left, pass 2 deletes (int)(0.2*44+1) = 9. It stops as soon
        // as isNeedFreeCache reports false.
        if(isNeedFreeCache()) {
            File fDirs = new File(getTempDir());
            File[] files = fDirs.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }

        if(isNeedFreeCache()) {
            File dirs = new File(getImageDir());
            int total = 10;
            for (int i = 1; i <= total; i++) {
                if (!isNeedFreeCache())
                        break;
                File[] files = dirs.listFiles();
                int count = (int) ((float) i / total * files.length + 1);
                Arrays.sort(files, new FileLastModifSortor());
                for (int j = 0; j < count && j < files.length; j++) {
                    files[j].delete();
                }
            }
        }
    }

    /**
     * Deletes the direct children of root; a missing or unreadable directory lists as null and is
     * skipped. Non-empty subdirectories stay, because File.delete fails on them.
     */
    public void removeCache(String root) {
        File fDirs = new File(root);
        File[] files = fDirs.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Deletes the file once its last change is more than EXPIRED_INTERVAL old. A missing file
     * reports lastModified 0, so it counts as expired and the delete simply returns false.
     */
    public void removeExpiredCache(String name) {
        File file = new File(name);
        if ((System.currentTimeMillis() - file.lastModified()) > EXPIRED_INTERVAL) {
            file.delete();
        }
    }

    public void removeExpiredCache(String root, String name) {
        File file = new File(root, name);
        if ((System.currentTimeMillis() - file.lastModified()) > EXPIRED_INTERVAL) {
            file.delete();
        }
    }

    /**
     * Sorts files oldest first. It compares the sign of the long difference instead of casting the
     * difference to int, which could overflow and flip the order.
     */
    private class FileLastModifSortor implements Comparator<File> {
        public int compare(File file1, File file2) {
            long diff = file1.lastModified() - file2.lastModified();
            if (diff > 0)
                return 1;
            else if (diff == 0)
                return 0;
            else
                return -1;
        }
    }
}
