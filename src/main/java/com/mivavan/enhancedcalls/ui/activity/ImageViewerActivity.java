/*
 * Shows a title-less screen with an image decoded by BitmapUtil from the stream that CacheManager
 * holds under a key passed in the launching intent.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.mivavan.enhancedcalls.cache.CacheManager;
import com.mivavan.enhancedcalls.ui.view.TouchImageView;
import com.mivavan.enhancedcalls.utils.BitmapUtil;
import com.mirivex.R;

public class ImageViewerActivity extends Activity {
    public static final String EXTRA_KEY_PHOTO_VIEWER = "_EXTRA_KEY_PHOTO_VIEWER";
    private TouchImageView mImgContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("Fuck", "Fuck");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_viewer);
        mImgContent = (TouchImageView) findViewById(R.id.imgViewer);
        // Launching intents must carry extras with EXTRA_KEY_PHOTO_VIEWER set to the cache key of
        // the image.
        String key = getIntent().getExtras().getString(EXTRA_KEY_PHOTO_VIEWER);
        Bitmap bm = BitmapUtil.getInstance(this).getBitmapFromInputStream(CacheManager.getInstance().getInputStream(key));
        mImgContent.setImageBitmap(bm);
    }
}
