/*
 * Builds WindowManager layout parameters for an overlay window that sits above other apps. Every
 * window gets the same type, flags and translucent pixel format, and only its size and position
 * vary.
 */
package com.mivavan.enhancedcalls.service;

import android.graphics.PixelFormat;
import android.view.ViewGroup;
import android.view.WindowManager;

class CornerUtils {

    /**
     * The window never takes input focus, passes touches outside its bounds to the windows behind
     * it, and is notified of those outside touches.
     */
    private static final int LOCK_FLAG = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

    private static final int PIXEL_FORMAT = PixelFormat.TRANSLUCENT;
    private static final int WINDOW_TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

    static WindowManager.LayoutParams createDefaultLayoutParams() {
        // Fills the whole screen from the origin.
        return createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
    }

    static WindowManager.LayoutParams createLayoutParams(int w, int h, int x, int y) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                w, h, x, y,
                WINDOW_TYPE, LOCK_FLAG, PIXEL_FORMAT);
        return layoutParams;
    }
}
