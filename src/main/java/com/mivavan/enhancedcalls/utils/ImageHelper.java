/*
 * Draws the bitmap through a clamped BitmapShader as a rounded rectangle into a new ARGB_8888
 * bitmap of the same size, so the cut-off corners stay transparent.
 */
package com.mivavan.enhancedcalls.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class ImageHelper {

    /**
     * A copy of the bitmap with its corners rounded by the given radius in pixels.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, Context context) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // pixels serves as both corner radii; a 100×100 bitmap with pixels 50 comes out as a
        // circle.
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                pixels, pixels, paint);
        return output;
    }
}
