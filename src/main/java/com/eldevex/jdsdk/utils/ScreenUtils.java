/*
 * Reports the screen size in pixels as a Point(width, height), read from the default display's
 * metrics for the current orientation.
 */
package com.eldevex.jdsdk.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {
    /**
     * 获取屏幕尺寸
     *
     * @param context 上下文信息
     * @return 尺寸
     */
    @SuppressWarnings("deprecation")
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics fills the object passed in rather than returning a new one.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        return new Point(screenWidth, screenHeight);
    }
}
