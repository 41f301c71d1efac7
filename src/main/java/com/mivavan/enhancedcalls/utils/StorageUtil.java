/*
 * Static helpers for app storage: random ids, paths under the external cache folder, deleting
 * cached images, and opening an HTTP GET stream. getMediaCacheFolder and deleteFile both build on
 * getAppCacheFolder and its image subfolder.
 */
package com.mivavan.enhancedcalls.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class StorageUtil {

	public static String genUId() {
        return UUID.randomUUID().toString();
    }

	public static String getAppCacheFolder(Context context) {
		
		File cacheDir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when shared storage is unavailable; the empty string
		// then makes media paths start at the root, e.g. "/image/".
		return cacheDir == null ? "" : cacheDir.getAbsolutePath();
	}
	
	public static File getMediaCacheFolder(Context context) {
		String path = String.format("%s/image/", getAppCacheFolder(context) );
		File mediaFolder = new File( path );
		// Creates any missing parents; the result is ignored, so an existing folder is no error.
		mediaFolder.mkdirs();
		return mediaFolder;
	}
	
	public static void deleteFile(Context context, String imagePath) {
		try {
			//in cache dir
			File f = new File( String.format("%s/image/%s", getAppCacheFolder(context), imagePath ) );
			f.delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
	public static InputStream getInputStream(Context context, URL url) {
		InputStream in = null;
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();
			in = urlConnection.getInputStream();
			Log.e("get input Stream", (in == null) + "");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("get input Stream", "bug when load");
		}
		// Null when connecting or reading fails; the caller must close a non-null stream.
		return in;
	}
	
}
