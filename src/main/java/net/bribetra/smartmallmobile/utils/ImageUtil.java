/*
 * Bitmap helpers: rounding corners, grayscale conversion, copying a stream to a file, and decoding
 * files or resources at reduced size. The decode methods first read only the image bounds, then
 * pick a sample size through computeSampleSize and computeInitialSampleSize so the result holds
 * about targetWidth times targetHeight pixels, and decode in RGB_565.
 */
package net.bribetra.smartmallmobile.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具类
 */
public class ImageUtil {

	private static final String TAG = "ImageUtil";
	public static final int DEFAULT_WIDTH = 180;
	public static final int DEFAULT_HEIGHT = 180;
	
	/**
	 * 获取圆角图片
	 * @param bitmap
	 * @param pixels
	 * @return
	 */
	public static Bitmap getRoundCornerBitmap(Bitmap bitmap, float pixels) {
		// Draws an opaque rounded rectangle, then draws the source with SRC_IN so only pixels
		// inside the rectangle survive; the rectangle's colour itself never shows.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);

		paint.setColor(0xff424242);
		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent so the areas outside the corners stay
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		// Recycles the caller's bitmap, which cannot be drawn after this call.
		bitmap.recycle();
		
		return output;
	}
	
	/**
	 * 获取灰度处理的Bitmap 
	 * @param bitmap
	 * @return
	 */
	public  Bitmap getGrayScaleBitmap(Bitmap bitmap){
		// Draws the source through a zero-saturation matrix into an RGB_565 copy, which has no
		// alpha channel, so transparency is not kept.
		Bitmap grayBitmap=Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
		Canvas c=new Canvas(grayBitmap);
		Paint paint=new Paint();
		ColorMatrix cm=new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter cf=new ColorMatrixColorFilter(cm);
		paint.setColorFilter(cf);
		c.drawBitmap(bitmap, 0, 0, paint);
		return grayBitmap;
	}
	
	/**
	 * 获取灰度处理的Drawable
	 * @param drawable
	 * @return
	 */
	public Drawable getGrayScaleDrawable(Drawable drawable){
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
		// Changes the given drawable itself rather than a copy, and returns that same object.
		drawable.setColorFilter(colorMatrixFilter);
		return drawable;
	}
	
	/**
	 * 将InputStream写入到指定文件
	 * @param in
	 * @param path
	 * @return
	 */
	public static boolean writeFileByInputStream(InputStream in, String path) {
		// Deletes any existing file, then copies the stream in 10 KB chunks; returns false if the
		// file cannot be opened or a read or write fails. The input stream is left open for the
		// caller.
		boolean ret = true;
		
		int bytesRead = 0;
		byte[] buffer = new byte[10240];
		FileOutputStream out = null;
		
		try {
			FileUtil.deleteFile(path);
			
			out = new FileOutputStream(path);
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		} 
		catch (FileNotFoundException e) {
			ret = false;
			Log.e(TAG, "FileNotFoundException e = " + e);
		}		
		catch (IOException e) {
			ret = false;
			Log.e(TAG, "IOException e = " + e);
		} 
		finally {
			// Flush and close errors are ignored and do not change the result.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} 
				catch (IOException e) {}
			}
		}
		return ret;
	}
	
	public static Bitmap decodeBitmapByFile(String filePath){
		return decodeBitmapByFile(filePath, -1, -1);
	}
	
	public static Bitmap decodeBitmapByFile(String filePath, int targetWidth, int targetHeight){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Downsampling needs both targets other than -1; -1 in either decodes at full size.
		if((targetWidth!=-1)&&(targetHeight!=-1)){
			opts.inJustDecodeBounds = true;
			// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFile(filePath, opts);
			
			// The sample size comes from the pixel budget alone, since minSideLength -1 disables
			// the side limit.
			opts.inSampleSize = computeSampleSize(opts, -1, targetWidth*targetHeight);
			opts.inJustDecodeBounds = false;
			opts.inDither = false;
			opts.inPurgeable = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		else{
			opts.inJustDecodeBounds = false;
			opts.inDither = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		
		Bitmap bm = null;
		FileInputStream fs = null;
		try {
			File file = new File(filePath);
			fs = new FileInputStream(file);
			// Any failure, including a missing file, leaves the result null.
			bm = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, opts);
		} 
		catch (Exception e) {}
		finally {
			if(fs != null) {
				try {
					fs.close();
				} 
				catch (IOException e) {}
			}
		}
		return bm;
	}
	
	public static Bitmap decodeBitmapByResource(Resources res, int id){
		return decodeBitmapByResource(res, id, -1, -1);
	}
	
	public static Bitmap decodeBitmapByResource(Resources res, int id, int targetWidth, int targetHeight){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if((targetWidth!=-1)&&(targetHeight!=-1)){
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, id, opts);
			
			opts.inSampleSize = computeSampleSize(opts, -1, targetWidth*targetHeight);
			opts.inJustDecodeBounds = false;
			opts.inDither = false;
			opts.inPurgeable = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		else{
			opts.inJustDecodeBounds = false;
			opts.inDither = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		
		return BitmapFactory.decodeResource(res, id, opts);
	}
	
	/**
	 * Rounds up to a power of two for sizes up to 8 and to a multiple of 8 above that: 3 becomes
	 * 4, 5 becomes 8, and 10 becomes 16.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} 
		else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		
		return roundedSize;
	}
	
	public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		
		// lowerBound is the smallest factor keeping the pixel count within the budget: a 1000x800
		// image with a 180x180 budget (32400) gives ceil(sqrt(24.69)) = 5. Without a minimum side,
		// upperBound is 128.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}
		
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} 
		else if (minSideLength == -1) {
			return lowerBound;
		} 
		else {
			return upperBound;
		}
	}
	
}
