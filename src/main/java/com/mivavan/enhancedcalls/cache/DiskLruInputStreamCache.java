/*
 * Wraps DiskLruCache so callers can store and read whole InputStreams by string key. put copies a
 * stream into a new entry's single value and commits it, or aborts the edit when the write fails;
 * reads open the matching file in the cache folder directly. The constructor opens the cache once.
 * Every public method except getCacheFolder first checks that the cache opened.
 */
package com.mivavan.enhancedcalls.cache;

import android.content.Context;
import android.util.Log;

import com.mivavan.enhancedcalls.utils.StorageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskLruInputStreamCache {

	/**
	 * Each entry holds one value, which writeInPutStreamToFile writes at index 0.
	 */
	private static final int VALUE_COUNT = 1;
	private DiskLruCache mDiskCache;
	private static final int APP_VERSION = 1;
	public static int IO_BUFFER_SIZE = 8 * 1024;

	/**
	 * If open fails, mDiskCache stays null and the cache works as an empty one that keeps
	 * nothing.
	 */
	public DiskLruInputStreamCache(Context c, long diskCacheSize) {
		try {
			mDiskCache = DiskLruCache.open(
					StorageUtil.getMediaCacheFolder(c), APP_VERSION,
					VALUE_COUNT, diskCacheSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean writeInPutStreamToFile(InputStream in , DiskLruCache.Editor editor) throws IOException, FileNotFoundException {

		OutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0));

			byte[] b = new byte[IO_BUFFER_SIZE];
			int read;
			// read returns -1 at the end of the stream and may fill only part of the buffer, so
			// only the bytes actually read are written.
			while ((read = in.read(b)) != -1) {
				out.write(b, 0, read);
			}

			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("input bug", "input bug");
			return false;
		} finally {

			if (out != null) {
				out.close();
				Log.e("input okie", "input okie");
			}
		}

		return true;
	}

	public String put(String uri, InputStream in) {

		DiskLruCache.Editor editor = null;
		// Returns an empty string without reading the stream when the cache did not open or when
		// no editor is given.
		if (mDiskCache == null) return "";
		try {
			editor = mDiskCache.edit(uri);

			if (editor == null) {
				return "";
			}

			// On success the cache is flushed and then the edit is committed; on failure the edit
			// is aborted and no entry is added.
			if (writeInPutStreamToFile(in, editor)) {
                mDiskCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }

		} catch (IOException e) {
			try {
				if (editor != null) {
                    editor.abort();
                }
			}
			catch (IOException ignored) {
			    // abort failed; the key is still returned
			}
		}

        // The key is also returned after a write failure or an abort, so a returned key does not
        // prove the entry exists; containsKey can check this.
        return uri;
	}

	public InputStream getInputStream(String uri) {

		if (mDiskCache == null) return null;
		// Looks up the file named exactly by the key in the cache directory instead of going
		// through the cache's own get; the caller must close the returned stream.
		File file = new File(getCacheFolder(), uri);
		if (file.exists()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public boolean containsKey(String uri) {

		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;
		if (mDiskCache == null) return false;
		try {
			snapshot = mDiskCache.get(uri);
			contained = snapshot != null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The snapshot is closed on every path, including after an IOException.
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return contained;
	}

	public void clearCache() {
		if (mDiskCache == null) return;
		try {
			mDiskCache.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public File getCacheFolder() {
		// Has no null check here; getInputStream calls it only after its own check.
		return mDiskCache.getDirectory();
	}

	public void setMaxSizeCache(int maxSizeCache) {
		long giga = 1024 * 1024 * 1024;
		if (mDiskCache == null) return;
		// maxSizeCache is in gigabytes and is multiplied as a long, so a value of 3 gives
		// 3221225472 bytes.
		mDiskCache.setMaxSize(maxSizeCache * giga);
	}

	public void rebuildCache() {
		if (mDiskCache == null) return;
		try {
			mDiskCache.rebuildJournal();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
