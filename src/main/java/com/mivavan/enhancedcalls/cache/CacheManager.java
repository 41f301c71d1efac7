/*
 * Gives the app one shared entry point to a size-limited disk cache of input streams. init must be
 * called before any other method that uses the cache; RedlineApp does this at startup with a 1
 * gigabyte limit. Streams are stored under a key the caller supplies or under a random UUID, and
 * files are resolved under the media cache folder.
 */
package com.mivavan.enhancedcalls.cache;

import android.content.Context;

import com.mivavan.enhancedcalls.utils.StorageUtil;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class CacheManager {

    /**
     * 1024^3 fits in an int, and init multiplies it as a long, so 2 gigabytes gives 2147483648
     * without overflow.
     */
    private static long DISK_IMAGECACHE_SIZE_1GB = 1024 * 1024 * 1024;
    private DiskLruInputStreamCache mDiskCache;
    private static CacheManager mInstance;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static CacheManager getInstance() {

        if (mInstance == null) {
            mInstance = new CacheManager();
        }
        return mInstance;
    }

    public void init(Context c, int maxSizeGb) {

        mDiskCache = new DiskLruInputStreamCache(c, maxSizeGb * DISK_IMAGECACHE_SIZE_1GB);
    }

    public InputStream getInputStream(String uri) {

        try {
            return mDiskCache.getInputStream(uri);
        } catch (NullPointerException e) {
            throw new IllegalStateException("Disk Cache Not initialized");
        }
    }

    /**
     * Only builds the path; the file does not need to exist.
     */
    public File getFile(Context c, String uri) {

        File folder = StorageUtil.getMediaCacheFolder(c);
        return new File(folder, uri);
    }

    public void deleteFile(Context c, String uri) {

        try {
            File file = getFile(c, uri);
            file.delete();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the stream under a fresh random UUID and returns the cache's result, which is the
     * key, or an empty string when the cache is not open or no editor is given.
     */
    public String putInputStream(InputStream is) {

        return mDiskCache.put(genUId(), is);
    }

    public void putInputStream(String uri, InputStream is) {

        try {
            mDiskCache.put(uri, is);
        } catch (NullPointerException e) {
            throw new IllegalStateException("Disk Cache Not initialized");
        }
    }

    public DiskLruInputStreamCache getDiskLruCache() {

        return mDiskCache;
    }

    public String genUId() {

        return UUID.randomUUID().toString();
    }

    public void setMaxSizeCache(int maxSize) {

        mDiskCache.setMaxSizeCache(maxSize);
    }

    public void clearData() {

        mDiskCache.clearCache();
    }

    public void rebuldCache() {

        mDiskCache.rebuildCache();
    }
}
