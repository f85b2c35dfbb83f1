/*
 * Runs an in-game purchase. pay marks a payment as in progress and builds an order-creation
 * request from the caller's fields, then sends it behind a loading dialog with a 30-second
 * timeout. The reply picks the channel: a non-empty session, or the login manager's flag, opens a
 * web payment activity; otherwise the YSDK recharge API is called with the returned order number.
 * The activity, access token, channel and in-progress flag are static and shared by every
 * instance, and the constructor must run before pay because it sets the activity and token.
 */
package com.eldevex.jdsdk.tencent;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hodo.reportsdk.utils.HttpUtils;
import com.hodo.reportsdk.utils.LogUtils;
import com.hodo.reportsdk.utils.SpUtils;
import com.eldevex.jdsdk.listener.PayListener;
import com.eldevex.jdsdk.listener.SDKListener;
import com.eldevex.jdsdk.utils.ResponseDialogs;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.eldevex.jdsdk.utils.ToastUtils;
import com.tencent.ysdk.api.YSDKApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class YybPayManager {
    //成员变量
    private Handler mainHandler;
    /**
     * Written by each constructor through this.activity, so the most recently built instance's
     * activity is the one every instance and the static showWebViewDialog use.
     */
    static Activity activity;
    static String accessToken;
    /**
     * Set to "jdPay" or "yybPay" only once a successful order reply arrives; stays at its previous
     * value on a refused order.
     */
    public static String payChannel;
    private String orderNo;
    private String orderUrl;
    public static boolean payInProgress;
    public static YybPayManager instance = null;

    public YybPayManager(Activity act) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.activity = act;
        PrefsUtils prefsUtils = PrefsUtils.getDefault(activity.getApplicationContext());
        // The token is read once here, so a later change in the stored preferences is seen only by
        // a newly built instance.
        accessToken = prefsUtils.getString("access_token");
    }

    //将字符串类型的金额乘以10后取整, 作为应用宝充值数量
    private String toRechargeQuantity(String yuan) {
        // Truncates rather than rounds: "6.0" gives 60.0 and then 60, while "0.99" gives 9.9 and
        // then 9. Input must parse as a double; the caller passes String.valueOf of a double,
        // which always does.
        double amount = Double.parseDouble(yuan);
        int quantity = (int) (amount * 10);
        return String.valueOf(quantity);
    }


    /**
     * Expects the order reply's result object. With an order_no it records the number for
     * YybHelper, converts the amount, closes the dialog and starts the recharge. Without one it
     * closes the dialog and hands the whole reply to the listener.
     */
    private void openYybPay(final LoadingDialog loadingDialog, final double orderAmount, final JSONObject jsonObject, final SDKListener sdkListener) {
        try {
            if (jsonObject.getJSONObject("result").has("order_no")) {
                LogUtils.logInfo(YybPayManager.class, "openYybPay");
                orderNo = jsonObject.getJSONObject("result").getString("order_no");
                LogUtils.logInfo(YybPayManager.class, "order_no：" + orderNo);

                YybHelper.orderId = orderNo;

                String payAmount = toRechargeQuantity(String.valueOf(orderAmount));
                ActivityManager manager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
                manager.killBackgroundProcesses("android.os.BinderProxy");
                loadingDialog.dismiss();
                // The order number and a new YybHelper built from the activity and listener go
                // with the request; the helper is the callback that receives the recharge outcome.
                YSDKApi.recharge("1", payAmount, false, null, orderNo, new YybHelper(activity, sdkListener));
            } else {
                loadingDialog.dismiss();
                sdkListener.onComplete(jsonObject);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The dialog is closed before the web activity starts, and the wrapping PayListener passes the
     * web result to the SDK listener unchanged.
     */
    private void openWebPay(final LoadingDialog loadingDialog, final String session, final String out_trade_no, final SDKListener listener) {

        loadingDialog.dismiss();
        //显示webView对话框
        showWebViewDialog(session, out_trade_no, new PayListener() {
            @Override
            public void onComplete(JSONObject result) {
                listener.onComplete(result);
            }
        });

    }

    /**
     * Order data reaches WebViewDialog through its static fields, so they must be set before
     * startActivity. NEW_TASK is needed because the start comes from the application context, not
     * from an Activity.
     */
    private static void showWebViewDialog(String session, String out_trade_no, PayListener payListener) {
        WebViewDialog.payUrl = session;
        WebViewDialog.orderId = out_trade_no;
        WebViewDialog.payListener = payListener;
        Intent intent = new Intent(activity.getApplicationContext(), WebViewDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(intent);
    }


    /**
     * 入口方法
     */
    public void pay(final double orderAmount, String remark, String description, String code, String notifyUrl,
                    String server, String player, String ext, SDKListener listener) {
        // Cleared only when the order reply has a code other than 1 or lacks its result fields.
        // Both success paths leave it set.
        payInProgress = true;
        createOrder(orderAmount, remark, description, code, notifyUrl, server, player, ext, listener);
    }

    /**
     * 创建订单
     */
    public void createOrder(final double orderAmount, String remark, String description, String code, String notifyUrl,
                            String server, String player, String ext, final SDKListener listener) {

        try {
            // Each value is URL-encoded as UTF-8, which Java always supports, so the catch below
            // is not reached in practice. The description is sent twice, as Description and as
            // Name.
            orderUrl = "https://api.1017sy.cn/index.php?r=order/orderCreate" + "&access_token=" + URLEncoder.encode(accessToken, "utf-8")
                    + "&Amount=" + URLEncoder.encode(String.valueOf(orderAmount), "utf-8") + "&NotifyUrl=" + URLEncoder.encode(notifyUrl, "utf-8")
                    + "&Code=" + URLEncoder.encode(code, "utf-8") + "&Player=" + URLEncoder.encode(player, "utf-8")
                    + "&Server=" + URLEncoder.encode(server, "utf-8") + "&remark=" + URLEncoder.encode(remark, "utf-8")
                    + "&Description=" + URLEncoder.encode(description, "utf-8") + "&Name=" + URLEncoder.encode(description, "utf-8") + "&EXT=" + URLEncoder.encode(ext, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        //创建带超时提示的加载对话框
        LoadingDialog loadingDialog = LoadingDialog.createWithTimeout(activity, 30000L, new LoadingDialog.TimeoutListener()
        {
            @Override
            public void onTimeout(LoadingDialog dialog)
            {
                ToastUtils.showShortToast(activity, "连接超时,请检查下网络!");
            }
        });

        HttpUtils.requestJson(activity, this.orderUrl, null, new HttpUtils.Callback() {
            @Override
            public void onResponse(Object result) {

                JSONObject jsonObject = (JSONObject) result;
                try {
                    // Only code 1 counts as a created order; any other code takes the refusal
                    // branch below.
                    if (jsonObject.getInt("code") == 1) {

                        String jdSession = jsonObject.getJSONObject("result").getString("session");
                        //判断是否有session
                        if (!TextUtils.isEmpty(jdSession) || LoginManager.jdLoginEnabled) {
                            payChannel = "jdPay";
                            //获取session, 直接打开web支付页面
                            String session = jsonObject.getJSONObject("result").getString("session");
                            // The web flow stores the order number and amount through SpUtils. The
                            // YSDK branch stores amount and desc through PrefsUtils instead.
                            SpUtils.putString(activity, "orderNo", jsonObject.getJSONObject("result").getString("order_no"));
                            SpUtils.putString(activity, "amount", String.valueOf(orderAmount));
                            openWebPay(loadingDialog, session, jsonObject.getJSONObject("result").getString("order_no"), listener);
                        } else {
                            //否则, 打开应用宝支付界面
                            payChannel = "yybPay";
                            // The amount and description are stored here so the YSDK channel has
                            // them after the recharge call returns.
                            PrefsUtils.getDefault(activity).putAndLog("amount", String.valueOf(orderAmount));
                            PrefsUtils.getDefault(activity).putAndLog("desc", description);
                            openYybPay(loadingDialog, orderAmount, jsonObject, listener);
                        }
                    } else {
                        // On refusal the dialog closes and ResponseDialogs reacts to the reply on
                        // the main handler. The SDK listener is not called.
                        loadingDialog.dismiss();
                        ResponseDialogs.handleResultCode(mainHandler, activity, jsonObject);
                        payInProgress = false;
                    }
                } catch (JSONException e2) {
                    // A reply without the result fields ends as a refused order does; the listener
                    // is not called.
                    e2.printStackTrace();
                    loadingDialog.dismiss();
                    payInProgress = false;
                }
            }
        });
    }


}
