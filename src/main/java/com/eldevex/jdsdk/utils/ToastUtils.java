/*
 * Shows toasts in three styles: plain short or long toasts gated by enabled, a single reused long
 * toast with larger text, and a toast built from the "jd_toast" layout pinned to the top. The
 * enabled flag applies only to showShortToast and showLongToast.
 */
package com.eldevex.jdsdk.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * description: toast工具类
 */

public class ToastUtils {
    /**
     * 是否显示toast
     */
    public static boolean enabled = true;

    /**
     * 缓存的toast
     */
    private static Toast cachedToast = null;

    /**
     * 自定义toast
     */
    private static Toast customToast;
    /**
     * Description: 显示短时间的Toast
     *
     */
    public static void showShortToast(Context context, CharSequence msg) {
        if (enabled) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示长时间的toast
     */
    public static void showToast(Context context, String str) {
        // Created once on the application context and then reused. Later calls only replace the
        // text, so rapid calls update one toast instead of queuing several.
        if (cachedToast == null) {
            cachedToast = Toast.makeText(context.getApplicationContext(), str, Toast.LENGTH_LONG);
            // Relies on the default toast view being a LinearLayout whose first child shows the
            // message; the 16 sp size is set only when the toast is created.
            LinearLayout linearLayout = (LinearLayout) cachedToast.getView();
            TextView messageTextView = (TextView) linearLayout.getChildAt(0);
            messageTextView.setTextSize(16);
        } else {
            cachedToast.setText(str);
        }
        cachedToast.show();
    }

    /**
     * Description: 显示长时间的Toast
     *
     */
    public static void showLongToast(Context context, CharSequence msg) {
        if (enabled) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    //应用内显示指定layout的toast
    public static void showCustomToast(Context context, String message) {
        View layout = View.inflate(context, ResUtils.getLayoutId(context,
                "jd_toast"), null);//toast容器
        TextView text = layout.findViewById(ResUtils.getViewId
                (context, "jd_toast_msg"));//注意：这里是layout里toast根布局内的控件
        // A new Toast is made on each call, and customToast keeps only the latest one.
        customToast = new Toast(context);//新建toast
        text.setText(message);//设置toast主体文字
        customToast.setView(layout);//自定义toast视图
        customToast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);//位置
        customToast.setDuration(Toast.LENGTH_SHORT);//时长
        customToast.show();//显示toast

    }


}
