/*
 * Creates, shows and cancels CommonDialog instances styled with "MyUsualDialog". The create
 * methods differ in click behaviour: createDialog's button only disables itself, while
 * createMessageDialog's button dismisses the dialog under a fixed title. showDialog and
 * cancelDialog log instead of acting when given null.
 */
package com.eldevex.jdsdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.hodo.reportsdk.utils.LogUtils;

/**
 * description: 弹窗sdk内部公用弹窗
 */

public class DialogUtils {

    /**
     * 创建弹窗
     *
     * @param title    标题
     * @param message  内容
     */
    public static CommonDialog createDialog(final Activity activity, String title, String button, String message) {
        // CommonDialog is non-cancelable and this listener never dismisses, so the dialog stays
        // open after the click until code cancels it.
        CommonDialog commonDialog = new CommonDialog.Builder(activity, ResUtils.getStyleId(activity, "MyUsualDialog"))
                .setTitle(title)
                .setMessage(message)
                .setButton(button, new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(Dialog dialog, View view) {
                        view.setEnabled(false);
                    }
                }).build();
        return commonDialog;
    }

    /**
     *
     * @param button  设置按钮名称
     * @param message 提示消息
     */
    public static CommonDialog createMessageDialog(final Context context, String button, String message) {
        // The title is fixed. An empty message or button text leaves the layout's own text in
        // place.
        CommonDialog commonDialog = new CommonDialog.Builder(context, ResUtils.getStyleId(context, "MyUsualDialog"))
                .setTitle("温馨提示")

                .setMessage(message)
                .setButton(button, new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(Dialog dialog, View view) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).build();
        return commonDialog;
    }


    /**
     * 显示弹窗
     */
    public static void showDialog(CommonDialog dialog) {
        if (dialog != null) {
            dialog.show();
        } else {
            LogUtils.logInfo(DialogUtils.class, "dialog为空");
        }
    }


    /**
     * 隐藏弹窗
     */
    public static void cancelDialog(CommonDialog dialog) {
        if (dialog != null) {
            // cancel runs any cancel listener before dismissing, which dismiss alone would not.
            dialog.cancel();
        } else {
            LogUtils.logInfo(DialogUtils.class, "dialog为空");
        }
    }

}
