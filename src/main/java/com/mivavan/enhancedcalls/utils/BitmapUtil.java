/*
 * Decodes image files into Bitmaps and shrinks them, either to a pixel budget (resizeBitmap) or to
 * the screen size by power-of-two subsampling (decodeBitmapFixUI). getInstance keeps one shared
 * instance and records the display width and height on its first call. saveBitmapFixUI uses those
 * limits to decode a cached file, re-encode it as PNG and put it back into CacheManager under the
 * same id. Helpers convert between Bitmaps and in-memory streams and measure a Bitmap's size in
 * bytes across API levels.
 */
package com.mivavan.enhancedcalls.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.mivavan.enhancedcalls.cache.CacheManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	public Context mContext;
	private static BitmapUtil mInstance;
	// maximum pixel count (width * height) before resizing
	public static final int MAX_SIZE = 512000;
	/**
	 * Set only inside getInstance on its first call, and 0 until then.
	 */
	private static int MAX_WIDTH;
	private static int MAX_HIEGHT;

	public BitmapUtil(Context context) {
		mContext = context;
	}

	public static BitmapUtil getInstance(Context context) {
		// Only the first caller's context is kept; later calls return the same instance whatever
		// context they pass.
		if (mInstance == null) {
			mInstance = new BitmapUtil(context);
			MAX_WIDTH = mInstance.getMaxSize(context).widthPixels;
			MAX_HIEGHT = mInstance.getMaxSize(context).heightPixels;
		}

		return mInstance;
	}

	public Bitmap decodeBitmapFromInputStream(String str_url) {

		Bitmap bMap = null;

		try {

			bMap = BitmapFactory.decodeFile(str_url);

		} catch (Throwable e) {

			e.printStackTrace();
		}

		return bMap;

	}

	public Bitmap resizeBitmap(String str_url) {

		Bitmap bit_map = BitmapFactory.decodeFile(str_url);

		float float_new_width;

		float float_new_hiegth;

		float float_base_width = bit_map.getWidth();

		float float_base_hiegth = bit_map.getHeight();

		float float_base = float_base_width * float_base_hiegth;

		if (float_base > MAX_SIZE) {
		
			Log.e("Base",float_base+"");
			Log.e("MAX_SIZE",MAX_SIZE+"");

			// Dividing both sides by sqrt(pixels / MAX_SIZE) brings the area to about MAX_SIZE and
			// keeps the aspect ratio. For example, 1600x1200 is 1,920,000 pixels, giving a ratio
			// of 3.75 and a factor of about 1.936, which yields 826x619, about 511,000 pixels.
			float float_value = (float) Math.sqrt((float_base / (float) MAX_SIZE));
			
			Log.e("Value",float_value+"");

			float_new_width = float_base_width / float_value;

			float_new_hiegth = float_base_hiegth / float_value;

			bit_map = Bitmap.createScaledBitmap(bit_map, (int)float_new_width,
					(int) float_new_hiegth, false);
		
			return bit_map;

		}
		return bit_map;
	}

	public void saveBitmapFixUI(String str_picture_id) {
		
		CacheManager cme = CacheManager.getInstance();	
		File file = cme.getFile(mContext,str_picture_id);
		String  str_url=file.getAbsolutePath();
		
		// Whatever the original format, the file is decoded, then below written back as PNG.
		Bitmap bit_map_new = decodeBitmapFixUI(str_url, MAX_WIDTH, MAX_HIEGHT);
		// A missing or undecodable file is left as it is.
		if (bit_map_new == null)
			return;
		
		InputStream in = bitmapToInputStream(bit_map_new);
	
		cme.putInputStream(str_picture_id, in);
		
	

	}

	public Bitmap decodeBitmapFixUI(String str_url, int requestWidth,
			int requestHiegth) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight without allocating pixels; the second
		// pass decodes for real at the chosen sample size.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(str_url, options);
		options.inSampleSize = calculateSize(options, requestWidth, requestHiegth);
		
		Log.e("SampleSize",options.inSampleSize+"");
		

		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeFile(str_url, options);

	}

	public int calculateSize(BitmapFactory.Options options, int requestWidth,
			int requestHiegth) {

		final int int_hiegth = options.outHeight;
		final int int_width = options.outWidth;
		int inSampleSize = 1;

		// Doubles the sample size until both sides fit. For example, 4000x3000 against a 1080x1920
		// screen: at 2 the width of 2000 is still over 1080, and at 4 it is 1000x750, so the
		// result is 4.
		if (int_hiegth > requestHiegth || int_width > requestWidth) {
			while ((int_hiegth / inSampleSize) > requestHiegth
					|| (int_width / inSampleSize) > requestWidth) {

				inSampleSize *= 2;

			}

		}

		return inSampleSize;
	}

	public DisplayMetrics getMaxSize(Context context) {

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		return metrics;

	}

	public int byteSizeOf(Bitmap bit_map) {

		final int int_sdk = Build.VERSION.SDK_INT;

		// Allocation size can exceed getByteCount when a bitmap reuses a larger buffer, so it is
		// preferred where it exists.
		if (int_sdk >= Build.VERSION_CODES.KITKAT) {

			return bit_map.getAllocationByteCount();

		}

		if (int_sdk >= Build.VERSION_CODES.HONEYCOMB_MR1) { // up to kitkat

			return bit_map.getByteCount();

		} else {

			return bit_map.getRowBytes() * bit_map.getHeight();
		}

	}

	public InputStream bitmapToInputStream(Bitmap bit_map) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bit_map.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */,
				bos);
		byte[] bitmapdata = bos.toByteArray();
		// The whole encoded PNG is held in memory as a byte array.
		return new ByteArrayInputStream(bitmapdata);
	}

	/**
	 * Closes in once it is decoded.
	 */
	public Bitmap getBitmapFromInputStream(InputStream in) {
		Bitmap bm = BitmapFactory.decodeStream(in);
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}
	

}
