/*
 * Turns server responses into message dialogs on the thread of a given Handler. handleResponse and
 * handleResultCode read "message" and "code" on the calling thread, then post a runnable that
 * picks the dialog text; handleResponse first dismisses the dialog passed in. The dialogs made by
 * these two and by showLoginSuccess are stored in currentDialog, so dismissCurrent can cancel the
 * latest one.
 */
package com.eldevex.jdsdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 弹窗管理包装工具类
 */

public class ResponseDialogs {
    /**
     * Holds the latest dialog created here. dismissCurrent cancels it but leaves the reference in
     * place.
     */
    private static CommonDialog currentDialog;

    public static void dismissCurrent(){
        if(currentDialog != null){
            DialogUtils.cancelDialog(currentDialog);
        }
    }

    /**
     * A missing "message" or "code" throws JSONException to the caller before anything is posted,
     * by which time the passed dialog has already been dismissed.
     */
    public static void handleResponse(
            final Dialog dialog,
            final Handler handler,
            final Context context,
            final JSONObject json
    ) throws JSONException {
        dialog.dismiss();
        final String message = json.getString("message");
        final int code = json.getInt("code");

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Code -1001 shows the message unchanged. Its button text comes from the response
                // when present and non-empty, otherwise it is "确认".
                if (code == -1001) {
                    try {
                        // getString runs again inside the runnable, so its JSONException is caught
                        // here rather than thrown to the caller.
                        if(json.has("button") && !TextUtils.isEmpty(json.getString("button"))){
                            currentDialog = DialogUtils.createMessageDialog(context, json.getString("button"), message);
                            DialogUtils.showDialog(currentDialog);
                        }else {
                            currentDialog = DialogUtils.createMessageDialog(context, "确认", message);
                            DialogUtils.showDialog(currentDialog);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (json.has("message") && !TextUtils.isEmpty(message)) {
                        // Other codes append the code in brackets: message "超时" with code 500
                        // shows "超时[500]".
                        currentDialog = DialogUtils.createMessageDialog(context, "确认", message+"["+code+"]");
                        DialogUtils.showDialog(currentDialog);
                    }else{
                        // An empty message falls back to a generic text, for example "请求异常：[500]".
                        currentDialog = DialogUtils.createMessageDialog(context, "确认", "请求异常："+"["+code+"]");
                        DialogUtils.showDialog(currentDialog);
                    }
                }
            }
        });

    }

    /**
     * Picks the same dialog as handleResponse, but dismisses no dialog first.
     */
    public static void handleResultCode(
            final Handler handler,
            final Context context,
            final JSONObject json
    ) throws JSONException {
        final String message = json.getString("message");
        final int code = json.getInt("code");

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (code == -1001) {
                    try {
                        if(json.has("button") && !TextUtils.isEmpty(json.getString("button"))){
                            currentDialog = DialogUtils.createMessageDialog(context, json.getString("button"), message);
                            DialogUtils.showDialog(currentDialog);
                        }else {
                            currentDialog = DialogUtils.createMessageDialog(context, "确认", message);
                            DialogUtils.showDialog(currentDialog);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (json.has("message") && !TextUtils.isEmpty(message)) {
                        currentDialog = DialogUtils.createMessageDialog(context, "确认", message+"["+code+"]");
                        DialogUtils.showDialog(currentDialog);
                    }else{
                        currentDialog = DialogUtils.createMessageDialog(context, "确认", "请求异常："+"["+code+"]");
                        DialogUtils.showDialog(currentDialog);
                    }
                }
            }
        });
    }

    public static void showMessage(
            final Handler handler,
            final Context context,
            final String message
    ) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Not stored in currentDialog, so dismissCurrent cannot close this dialog.
                DialogUtils.showDialog(DialogUtils.createMessageDialog(context, "确认", message));
            }
        });

    }

    public static void showLoginSuccess(
            final Handler handler,
            final Context context,
            final JSONObject json
    ) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                // The toast shows first, so it appears even when reading "result" later throws.
                ToastUtils.showShortToast(context,"登录成功");
                // optString returns "" for a missing username, which the check below treats as a
                // failure.
                String userName = json.getJSONObject("result").optString("username");
                // A missing "result" object throws at the first getJSONObject and is caught below,
                // so no dialog appears.
                if (json.getJSONObject("result").has("username") && !TextUtils.isEmpty(userName)) {
                    String message = "您的游戏id为：" + json.getJSONObject("result").getString("username") + "，请保管好您的游戏id！";
                    currentDialog = DialogUtils.createMessageDialog(context, "确认", message);
                    DialogUtils.showDialog(currentDialog);
                } else {
                    currentDialog = DialogUtils.createMessageDialog(context, "确认", "获取用户名失败，请联系客服");
                    DialogUtils.showDialog(currentDialog);
                }
                
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
