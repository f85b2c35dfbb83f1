/*
 * Connects Tencent YSDK login, payment and crash callbacks to a game backend, and reports outcomes
 * to one SDKListener as JSON. A successful login notification stores the YSDK credentials in
 * static fields. Then login queries the backend and hands off to registerAndAuthorize or
 * loginWithGameId, which authorize the account with auto-registration, save tokens in preferences
 * and may retry a failed order. A paid notification leads to queryPayResult, which asks the
 * backend to deliver the order; delivery failures are recorded in preferences so that the next
 * login of the same user calls reissueOrder. The constructor must run first, since the callbacks
 * read the static activity, listener and debugType it sets.
 */
package com.eldevex.jdsdk.tencent;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hodo.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.listener.SDKListener;
import com.eldevex.jdsdk.utils.DeviceUtils;
import com.eldevex.jdsdk.utils.HttpGetUtils;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.ResponseDialogs;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.eldevex.jdsdk.utils.ToastUtils;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object implements all three YSDK listener interfaces. Nearly all state is static, so every
 * instance shares it, and callbacks use the activity and listener of the last constructed
 * instance.
 */
public class YybHelper implements BuglyListener, PayListener, UserListener {
    /**
     * Order number of the current payment. It is never assigned in this class, yet queryPayResult
     * encodes it into the delivery URL and every payment result sends it as order_no, so it has to
     * be set before YSDK reports the payment.
     */
    public static String orderId;
    /**
     * Backend account name, built as loginType followed by openId in both authorize paths, and
     * stored as yybOrderFailUser when a recharge fails.
     */
    private static String username;
    /**
     * YSDK credentials are captured on login success and reloaded from YSDKApi.getLoginRecord
     * before each delivery request; accessToken is sent as openkey.
     */
    private static String accessToken;
    /**
     * Sent as pay_token for qq logins only; wx logins send refreshToken in that place.
     */
    private static String payToken;
    private static String openId;
    private static String pf;
    private static String pfKey;
    /**
     * Read from the amount preference before each delivery request.
     */
    private static String amount;
    /**
     * Receives every login and payment result built in this class; the constructor sets it.
     */
    private static SDKListener listener;
    private String loginMsg;
    /**
     * Account names and access_value_key values loaded from preferences and written back by
     * registerAndAuthorize; each list is deduplicated on its own.
     */
    private static List<String> userList;
    private static List<String> passList;
    /**
     * Text of the last successful YSDK payment, reported as info once the backend confirms
     * delivery.
     */
    private static String payInfo;
    /**
     * Replaces payToken as pay_token when the login platform is wx.
     */
    private static String refreshToken;
    /**
     * DEBUG_TYPE meta-data, appended unencoded as debugtype to the delivery URLs.
     */
    private static String debugType;
    /**
     * Last failure text; only the non-zero ret branches of OnPayNotify send it as info.
     */
    private static String payStatusMessage;
    private static Activity activity;
    /**
     * JDAppId meta-data, filled by login. registerAndAuthorize reads this field, so login must run
     * before it.
     */
    private static String gameId;
    /**
     * Loaded from the desc preference just before a failure message is built, so the message names
     * the product.
     */
    private static String productDesc;

    /**
     * Assigns the shared static activity, listener and debugType; a second instance replaces the
     * values the first one set.
     */
    public YybHelper(Activity activity, SDKListener listener) {
        LogUtils.logInfo(YybHelper.class, "???");
        this.activity = activity;
        this.listener = listener;
        this.debugType = MetaDataUtils.getMetaData(activity, "DEBUG_TYPE");

    }

    /**
     * Dispatches on the YSDK login flag. Flag 0 starts the backend login. Each listed error flag
     * clears LoginManager.loginInProgress, shows a toast and reports the flag as errorCode. Any
     * other flag restarts initialization through a new LoginManager.
     */
    @Override
    public void OnLoginNotify(UserLoginRet userLoginRet) {
        Log.e("TAG", "OnLoginNotify:flag " + userLoginRet.flag);
        switch (userLoginRet.flag) {
            case 0:
                // The dialog is created before the flag-0 branch decides whether to log in. Its
                // timeout listener only shows a connection-timeout toast; it does not touch
                // loginInProgress or the listener.
                final LoadingDialog loginDialog = LoadingDialog.createLoginDialog(activity, 30000, new LoadingDialog.TimeoutListener() {
                    @Override
                    public void onTimeout(LoadingDialog dialog) {
                        ToastUtils.showShortToast(activity, "连接超时,请检查下网络!");
                    }
                });

                LogUtils.logInfo(YybHelper.class, "loginSuccess：" + userLoginRet);
                // Credentials go into the static fields so that payment code can use them;
                // queryPayResult and reissueOrder later overwrite them from the YSDK login record.
                openId = userLoginRet.open_id;
                pf = userLoginRet.pf;
                pfKey = userLoginRet.pf_key;
                accessToken = userLoginRet.getAccessToken();
                LogUtils.logInfo(YybHelper.class, "authorizeLoginPf：" + pfKey);
                payToken = userLoginRet.getPayToken();
                refreshToken = userLoginRet.getRefreshToken();
                loginMsg = userLoginRet.msg;

                // A backend login runs only when LoginManager has not already marked YSDK as
                // logged in; otherwise this callback only logs.
                if (LoginManager.ysdkLoggedIn) {
                    Log.d("TAG", "OnLoginNotify: 自动登录" + LoginManager.ysdkLoggedIn);
                } else {
                    Log.d("TAG", "OnLoginNotify: 普通登录" + LoginManager.ysdkLoggedIn);
                    // The platform name becomes both the logintype parameter and the prefix of the
                    // backend username. The dialog is passed along so the authorize step can
                    // dismiss it.
                    login(YybHelper.activity, openId, accessToken, LoginManager.loginPlatform, loginDialog);
                }
                break;
            case 1001:
                // Flag 1001 reaches the listener twice: first as a bare message fail, then through
                // notifyErrorCode with errorCode 1001.
                JSONObject flag = new JSONObject();
                try {
                    flag.put("message", "fail");
                    listener.onComplete(flag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LoginManager.loginInProgress = false;
                notifyErrorCode(userLoginRet.flag);
                break;
            case 1002:
                // Each listed error flag keeps the same order: clear loginInProgress so a new
                // login can start, show the platform-specific toast, then notify the listener with
                // the flag.
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "QQ登录失败，请重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;
            case 1003:
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "QQ登录异常，请重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;
            case 1004:
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "手机未安装手Q，请安装后重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;
            case 1005:
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "手机手Q版本太低，请升级后重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;
            case 2000:
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "手机未安装微信，请安装后重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;
            case 2001:
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "手机微信版本太低，请升级后重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;

            case 2002:
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "用户取消微信授权，请重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;
            case 2003:
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "用户拒绝了微信授权，请重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;
            case 2004:
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "微信登录失败，请重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;
            case 3100:
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "您尚未登录或者之前的登录已过期，请重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;
            case 3101:
                LoginManager.loginInProgress = false;
                Toast.makeText(YybHelper.activity, "您的账号没有进行实名认证，请实名认证后重试", Toast.LENGTH_LONG).show();
                notifyErrorCode(userLoginRet.flag);
                break;
            // An unlisted flag is not reported as an error; a new LoginManager is built on the
            // shared activity and initialized again with the same listener.
            default:
                LoginManager loginManager = new LoginManager(YybHelper.activity);
                loginManager.init(listener);
                break;
        }
    }

    /**
     * Sends a message fail with an errorCode to the listener. For example, notifyErrorCode(3100)
     * yields errorCode 3100. The value -1 is used here for a failed request or an unparsable
     * response rather than a YSDK flag.
     */
    private static void notifyErrorCode(int errorCode) {
        JSONObject flag = new JSONObject();
        try {
            flag.put("message", "fail");
            flag.put("errorCode",errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.logInfo(YybHelper.class, "flag：" + flag);
        listener.onComplete(flag);
    }

    /**
     * Wake-up and relation notifications are accepted and ignored.
     */
    @Override
    public void OnWakeupNotify(WakeupRet wakeupRet) {

    }

    @Override
    public void OnRelationNotify(UserRelationRet userRelationRet) {

    }

    /**
     * Authorizes the backend account for a YSDK login and creates it if needed
     * (auto_register=true). It then saves the returned tokens and user id, reports success,
     * retries any recorded failed order for this user and adds the account to the saved lists.
     */
    private static void registerAndAuthorize(Context context, String loginType, String openId,
                                             final LoadingDialog dialog) {

        // Example: loginType qq and openId ABC give username qqABC, and ABC itself is sent as the
        // password.
        username = loginType + openId;
        // JDChannelId meta-data is sent as package_id.
        String channelId = MetaDataUtils.getMetaData(context, "JDChannelId");

        try {
            // gameId comes from the static field that login sets and is appended unencoded, as is
            // channelId; the device id is trimmed first.
            String path_auth = "https://api.gamesdk.example/index.php?r=auth/Authorize&username=" + Uri.encode(username)
                    + "&password=" + Uri.encode(openId)
                    + "&game_id=" + gameId
                    + "&package_id=" + channelId + "&auto_register=true&imei="
                    + DeviceUtils.getDeviceId(context).trim();

            // UI work inside the callback is posted to the main thread. The surrounding catch
            // covers only building the URL and dispatching the request, not the callback, which
            // runs later.
            HttpGetUtils.fetchInBackground(path_auth,
                    new HttpGetUtils.StringCallback() {
                        @Override
                        public void onResult(String string) {
                            try {
                                // A null body means the request failed: the dialog is closed on
                                // the main thread, loginInProgress is cleared and errorCode -1 is
                                // reported.
                                if (string == null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            ToastUtils.showShortToast(activity, "请求失败");
                                        }
                                    });
                                    LogUtils.logInfo(YybHelper.class, "请求失败");
                                    LoginManager.loginInProgress = false;
                                    notifyErrorCode(-1);
                                } else {
                                    JSONObject jsonObject = new JSONObject(string);
                                    // Code 1 is the backend's success value; any other code goes
                                    // to ResponseDialogs.handleResultCode.
                                    if (jsonObject.getInt("code") == 1) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        });
                                        LoginManager.loginInProgress = false;
                                        LogUtils.logInfo(YybHelper.class, "1");
                                        // The listener receives the server's own JSON, with
                                        // message success added next to its code and result
                                        // fields.
                                        jsonObject.put("message", "success");
                                        LogUtils.logInfo(YybHelper.class, "2");
                                        LogUtils.logInfo(YybHelper.class, "3");
                                        // Preferences written here are yyb_user, access_token
                                        // (through the application context), token_type 1 and
                                        // login_user_id. handleRechargeFail later copies
                                        // login_user_id into orderFailUserId.
                                        PrefsUtils.getDefault(context).putAndLog("yyb_user", username);
                                        LogUtils.logInfo(YybHelper.class, "4");
                                        String accessToken = jsonObject.getJSONObject("result").getString
                                                ("access_token");
                                        LogUtils.logInfo(YybHelper.class, "5");
                                        LogUtils.logInfo(YybHelper.class, "获取access_token  开始保存");

                                        PrefsUtils.getDefault(context.getApplicationContext()).putAndLog("access_token", accessToken);
                                        LogUtils.logInfo(YybHelper.class, "获取access_token  保存结束");
                                        LogUtils.logInfo(YybHelper.class, "6");
                                        //保存登录方式至tokentype
                                        PrefsUtils.getDefault(context).putAndLog("token_type", "1");
                                        LogUtils.logInfo(YybHelper.class, "7");
                                        PrefsUtils.getDefault(context).putAndLog("login_user_id", jsonObject.getJSONObject("result").
                                                getString("user_id"));
                                        LogUtils.logInfo(YybHelper.class, "8");

                                        //判断充值失败用户再次登陆后是否为orderid付款的用户
                                        String login_user_id = jsonObject.getJSONObject("result").
                                                getString("user_id");
                                        LogUtils.logInfo(YybHelper.class, "9");
                                        String orderFailUserId = PrefsUtils.getDefault(context).getString("orderFailUserId");
                                        LogUtils.logInfo(YybHelper.class, "10");
                                        // The listener learns of the login before the failed-order
                                        // check, so any reissue runs after the game already has
                                        // the new session.
                                        listener.onComplete(jsonObject);
                                        LogUtils.logInfo(YybHelper.class, "orderFailUserId：" + orderFailUserId);
                                        // A reissue needs all three conditions: a stored
                                        // yybJdOrderID, a non-empty orderFailUserId, and that id
                                        // equal to the user_id just returned. Example: a recharge
                                        // failed for user 123; logging in as 123 retries that
                                        // order, while logging in as 456 leaves it stored.
                                        if (PrefsUtils.getDefault(context).contains("yybJdOrderID") && !TextUtils.isEmpty(orderFailUserId) && login_user_id.equals(orderFailUserId)) {
                                            String failOrderID = PrefsUtils.getDefault(context).getString("yybJdOrderID");
                                            String newAccessToken = jsonObject.getJSONObject("result").
                                                    getString
                                                            ("access_token");
                                            LogUtils.logInfo(YybHelper.class, "充值失败，正在补单......");
                                            // The access token from this response is passed on,
                                            // not YybPayManager.accessToken.
                                            reissueOrder(newAccessToken, failOrderID);
                                        } else {
                                            LogUtils.logInfo(YybHelper.class, "正常");
                                        }
                                        //保存登陆账号密码至登陆账号列表
                                        userList = PrefsUtils.getDefault(context).getStringList(context, "yybuserlist");
                                        passList = PrefsUtils.getDefault(context).getStringList(context, "yybpasslist");
                                        if (!userList.contains(jsonObject.getJSONObject("result").
                                                getString("username"))) {
                                            userList.add(jsonObject.getJSONObject("result").
                                                    getString("username"));
                                        }
                                        if (!passList.contains(jsonObject.getJSONObject("result").
                                                getString("access_value_key"))) {
                                            passList.add(jsonObject.getJSONObject("result").
                                                    getString("access_value_key"));
                                        }
                                        PrefsUtils.getDefault(context).putStringList(context, "yybuserlist", userList);
                                        PrefsUtils.getDefault(context).putStringList(context, "yybpasslist", passList);
                                        ResponseDialogs.showLoginSuccess(mainHandler, context, jsonObject);
                                    } else {
                                        // On a non-success code the dialog and loginInProgress are
                                        // reset before the code-specific handling.
                                        dialog.dismiss();
                                        LoginManager.loginInProgress = false;
                                        ResponseDialogs.handleResultCode(mainHandler, context, jsonObject);
                                    }
                                }
                            } catch (JSONException e) {
                                // A parse failure, including a missing code or result field,
                                // reports errorCode -1.
                                e.printStackTrace();
                                notifyErrorCode(-1);
                            }

                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler on the main looper, shared by all network callbacks to post toasts and dialogs to
     * the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * With ret 0, payState says how the payment ended: -1 and 0 are both treated as paid and sent
     * to the backend for delivery, while 1 and 2 report failure with YSDK's own msg. A non-zero
     * ret is mapped by flag to a fixed message. Every branch that reports clears
     * YybPayManager.payInProgress.
     */
    @Override
    public void OnPayNotify(PayRet payRet) {
        if (payRet.ret == 0) {
            // A payState other than -1, 0, 1 or 2 matches no case, so nothing is reported and
            // payInProgress keeps its value.
            switch (payRet.payState) {
                case -1:
                case 0:
                    YybPayManager.payInProgress = false;
                    LogUtils.logInfo(YybHelper.class, "用户支付成功，支付金额" + payRet.realSaveNum + ";使用渠道：" + payRet.payChannel
                            + ";发货状态：" + payRet.provideState + ";业务类型：" + payRet.extendInfo
                            + ";建议查询余额：" + payRet.toString());
                    // The parts are joined with no separators. For example, extendInfo X,
                    // realSaveNum 6, channel Y and provideState 0 give X6Y0, followed by the
                    // PayRet text.
                    payInfo = payRet.extendInfo + payRet.realSaveNum + payRet.payChannel + payRet.provideState +
                            payRet.toString();
                    // Success reaches the listener only after the backend confirms delivery in
                    // queryPayResult.
                    queryPayResult();
                    break;
                case 1:
                    YybPayManager.payInProgress = false;
                    Log.e("TAG", "取消支付" + payRet.toString());
                    payStatusMessage = "取消支付";
                    // Cancel and failure send YSDK's msg as info; payStatusMessage is only stored.
                    sendResult("fail", payRet.msg,orderId);
                    break;
                case 2:
                    YybPayManager.payInProgress = false;
                    Log.e("TAG", "支付失败" + payRet.toString());
                    payStatusMessage = "支付失败";
                    sendResult("fail",payRet.msg,orderId);
                    break;
            }
        } else {
            switch (payRet.flag) {
                // In the non-zero ret branches, payStatusMessage itself becomes the info text.
                case 3100:
                    YybPayManager.payInProgress = false;
                    Log.e("TAG", "登陆态过期，请重新登陆：" + payRet.toString());
                    payStatusMessage = "登陆态过期，请重新登陆";
                    sendResult("fail",payStatusMessage,orderId);
                    break;
                case 4001:
                    YybPayManager.payInProgress = false;
                    Log.e("TAG", "YSDK 支付失败，用户取消" + payRet.toString());
                    payStatusMessage = "YSDK 支付失败，用户取消";
                    sendResult("fail",payStatusMessage,orderId);
                    break;
                case 4002:
                    YybPayManager.payInProgress = false;
                    Log.e("TAG", "YSDK 支付失败，参数错误" + payRet.toString());
                    payStatusMessage = "YSDK 支付失败，参数错误";
                    sendResult("fail",payStatusMessage,orderId);
                    break;
                default:
                    YybPayManager.payInProgress = false;
                    Log.e("TAG", "YSDK 支付异常" + payRet.toString());
                    payStatusMessage = "YSDK 支付异常";
                    sendResult("fail",payStatusMessage,orderId);
                    break;
            }
        }
    }

    /**
     * Asks the backend to deliver the order just paid, using fresh YSDK credentials, and turns the
     * answer into a listener result. Two failure codes also record the order so it can be reissued
     * on the next login.
     */
    private void queryPayResult() {
        try {
            // Only whether the backend token is present is logged; its value is shown as ***.
            LogUtils.logInfo(YybHelper.class, "access_token：" + (TextUtils.isEmpty(YybPayManager.accessToken) ? "" : "***"));

            // Fills a new UserLoginRet from YSDK's stored login record and copies it into the
            // static credential fields, replacing the values saved at login.
            UserLoginRet ret = new UserLoginRet();
            YSDKApi.getLoginRecord(ret);

            amount = PrefsUtils.getDefault(activity).getString("amount");

            openId = ret.open_id;
            payToken = ret.getPayToken();
            accessToken = ret.getAccessToken();
            refreshToken = ret.getRefreshToken();
            pf = ret.pf;
            pfKey = ret.pf_key;

            String url = "";
            if (LoginManager.loginPlatform.equals("qq")) {
                // The qq and wx URLs differ only in pay_token: qq sends payToken, wx sends
                // refreshToken. Every value except debugtype is URL-encoded as UTF-8, and
                // access_token is the backend session token held by YybPayManager.
                url = "https://api.gamesdk.example/index.php?" +
                        "r=order/payorderforyyb&" +
                        "access_token=" + URLEncoder.encode(YybPayManager.accessToken, "utf-8") +
                        "&order_no=" + URLEncoder.encode(orderId, "utf-8") +                                       //订单
                        "&logintype=" + URLEncoder.encode(LoginManager.loginPlatform, "utf-8") +
                        "&openid=" + URLEncoder.encode(openId, "utf-8") +
                        "&openkey=" + URLEncoder.encode(accessToken, "utf-8") +
                        "&pay_token=" + URLEncoder.encode(payToken, "utf-8") +
                        "&pf=" + URLEncoder.encode(pf, "utf-8") +
                        "&pfkey=" + URLEncoder.encode(pfKey, "utf-8") +
                        "&debugtype=" + debugType;
            } else if (LoginManager.loginPlatform.equals("wx")) {
                //微信登录时以refreshToken作为pay_token
                url = "https://api.gamesdk.example/index.php?" +
                        "r=order/payorderforyyb&" +
                        "access_token=" + URLEncoder.encode(YybPayManager.accessToken, "utf-8") +
                        "&order_no=" + URLEncoder.encode(orderId, "utf-8") +                                       //订单
                        "&logintype=" + URLEncoder.encode(LoginManager.loginPlatform, "utf-8") +
                        "&openid=" + URLEncoder.encode(openId, "utf-8") +
                        "&openkey=" + URLEncoder.encode(accessToken, "utf-8") +
                        "&pay_token=" + URLEncoder.encode(refreshToken, "utf-8") +
                        "&pf=" + URLEncoder.encode(pf, "utf-8") +
                        "&pfkey=" + URLEncoder.encode(pfKey, "utf-8") +
                        "&debugtype=" + debugType;
            }
            HttpGetUtils.requestAsync(activity, url, new HttpGetUtils.StringCallback() {
                            @Override
                            public void onResult(String string) {
                                // A null body only shows a toast and logs, so no result reaches
                                // the listener for this order.
                                if (string == null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.showShortToast(activity, "请求失败");
                                        }
                                    });
                                    LogUtils.logInfo(YybHelper.class, "请求失败");
                                } else {
                                    JSONObject jsonObject = null;
                                    try {
                                        jsonObject = new JSONObject(string);
                                        // Code 1 confirms delivery and sends success with payInfo
                                        // as info. Code 20000002 means delivery failed and
                                        // 20000001 means the recharge was not credited; both go
                                        // through handleRechargeFail. Any other code sends a plain
                                        // fail.
                                        if (jsonObject.getInt("code") == 1) {
                                            sendResult("success",payInfo,orderId);
                                        } else {
                                            // The desc preference supplies the product name quoted
                                            // in the message.
                                            productDesc = PrefsUtils.getDefault(activity).getString("desc");
                                            if (jsonObject.getInt("code") == 20000002) {
                                                handleRechargeFail("充值失败，您购买的\"" + productDesc + "\"发货失败，请重新登录游戏，引导发货完成");
                                            } else if (jsonObject.getInt("code") == 20000001) {
                                                handleRechargeFail("充值失败，您购买的\"" + productDesc + "\"充值未到账，请重新登录游戏，引导充值完成");
                                            } else {
                                                sendResult("fail", "充值失败！", orderId);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        sendResult("fail","json解析错误",orderId);
                                    }
                                    // Also runs when parsing failed, in which case jsonObject is
                                    // still null.
                                    LogUtils.logInfo(YybHelper.class, "jsonObject：" + jsonObject);
                                }
                            }
                        }

            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the failure, then records who failed and which order, so that the next login as the
     * same user calls reissueOrder. The parameter holds the full dialog text, not only a product
     * description.
     */
    private void handleRechargeFail(String productDesc) {
        sendResult("fail", "充值失败！",orderId);
        // login_user_id was saved by the last successful authorize. It becomes orderFailUserId,
        // the value both login paths compare against.
        String login_user_id = PrefsUtils.getDefault(activity).getString("login_user_id");
        PrefsUtils.getDefault(activity).putAndLog("orderFailUserId", login_user_id);
        // Only one failed order is kept; a later failure overwrites yybJdOrderID.
        PrefsUtils.getDefault(activity).putAndLog("yybJdOrderID", orderId);
        PrefsUtils.getDefault(activity).putAndLog("yybOrderFailUser", username);
        ResponseDialogs.showMessage(mainHandler, activity, productDesc);
    }


    /**
     * Repeats the delivery request of queryPayResult for a stored failed order, using the access
     * token from the new login. Success clears the stored order; a backend failure leaves it
     * stored for the next login and shows a message pointing to customer support.
     */
    private static void reissueOrder(final String newAccessToken, final String failOrderID) {
        UserLoginRet ret = new UserLoginRet();
        try {
            // Credentials are reloaded from YSDK's login record rather than taken from the login
            // callback.
            YSDKApi.getLoginRecord(ret);

            amount = PrefsUtils.getDefault(activity).getString("amount");

            openId = ret.open_id;
            payToken = ret.getPayToken();
            accessToken = ret.getAccessToken();
            refreshToken = ret.getRefreshToken();
            pf = ret.pf;
            pfKey = ret.pf_key;

            String url = "";

            // Same qq/wx pay_token split as queryPayResult, but with the new token and the stored
            // order number.
            if (LoginManager.loginPlatform.equals("qq")) {
                url =  "https://api.gamesdk.example/index.php?" +
                        "r=order/payorderforyyb&" +
                        "access_token=" + URLEncoder.encode(newAccessToken, "utf-8") +
                        "&order_no=" + URLEncoder.encode(failOrderID, "utf-8") +                                       //订单
                        "&logintype=" + URLEncoder.encode(LoginManager.loginPlatform, "utf-8") +
                        "&openid=" + URLEncoder.encode(openId, "utf-8") +
                        "&openkey=" + URLEncoder.encode(accessToken, "utf-8") +
                        "&pay_token=" + URLEncoder.encode(payToken, "utf-8") +
                        "&pf=" + URLEncoder.encode(pf, "utf-8") +
                        "&pfkey=" + URLEncoder.encode(pfKey, "utf-8") +
                        "&debugtype=" + debugType;
            } else if (LoginManager.loginPlatform.equals("wx")) {
                url = "https://api.gamesdk.example/index.php?" +
                        "r=order/payorderforyyb&" +
                        "access_token=" + URLEncoder.encode(newAccessToken, "utf-8") +
                        "&order_no=" + URLEncoder.encode(failOrderID, "utf-8") +                                       //订单
                        "&logintype=" + URLEncoder.encode(LoginManager.loginPlatform, "utf-8") +
                        "&openid=" + URLEncoder.encode(openId, "utf-8") +
                        "&openkey=" + URLEncoder.encode(accessToken, "utf-8") +
                        "&pay_token=" + URLEncoder.encode(refreshToken, "utf-8") +
                        "&pf=" + URLEncoder.encode(pf, "utf-8") +
                        "&pfkey=" + URLEncoder.encode(pfKey, "utf-8") +
                        "&debugtype=" + debugType;
            }

            HttpGetUtils.requestAsync(activity, url,
                            new HttpGetUtils.StringCallback() {
                                @Override
                                public void onResult(String string) {
                                    // A failed request only shows a toast; the stored order
                                    // remains, so the next login of that user retries it.
                                    if (string == null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.showShortToast(activity, "请求失败");
                                            }
                                        });
                                        LogUtils.logInfo(YybHelper.class, "请求失败");
                                    } else {
                                        JSONObject jsonObject = null;
                                        try {
                                            jsonObject = new JSONObject(string);
                                            // Removing yybJdOrderID is enough to stop further
                                            // retries, because the login check requires it;
                                            // orderFailUserId stays stored.
                                            if (jsonObject.getInt("code") == 1) {
                                                LogUtils.logInfo(YybHelper.class, "补发成功");
                                                PrefsUtils.getDefault(activity).remove("yybJdOrderID");
                                                PrefsUtils.getDefault(activity).remove("yybOrderFailUser");
                                            } else {
                                                LogUtils.logInfo(YybHelper.class, "补发失败");
                                                // The failure message is built on the main thread.
                                                // It includes the failed order number and the kf
                                                // preference as the support QQ contact.
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String kf = PrefsUtils.getDefault(activity).
                                                                getString("kf");
                                                        productDesc = PrefsUtils.getDefault(activity).getString("desc");
                                                        ResponseDialogs.showMessage(mainHandler, activity, "您上次购买的\"" + productDesc + "\"，订单号为：" +
                                                                failOrderID + "补单失败，请联系游戏客服(客服QQ：" +
                                                                kf + ")，我们客服会为您进行补单操作。");
                                                    }
                                                });
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // A parse error reports fail against the current
                                            // orderId, not against failOrderID.
                                            sendResult("fail","json解析错误",orderId);
                                        }
                                        LogUtils.logInfo(YybHelper.class, "jsonObject：" + jsonObject);
                                    }
                                }
                            }

                    );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the payment result: success sets code 1 and fail sets code 0, both as strings, and
     * any other message leaves code out. Example: sendResult("fail", "x", "A1") gives code 0,
     * message fail, info x and result.order_no A1. A null info or orderNo leaves that key absent,
     * because JSONObject.put removes a key given null.
     */
    private static void sendResult(String message, String info, String orderNo) {
        JSONObject dataObject = new JSONObject();
        JSONObject resultObject = new JSONObject();
        try {
            if (message.equals("success")) {
                dataObject.put("code", "1");
            } else if (message.equals("fail")) {
                dataObject.put("code", "0");
            }
            dataObject.put("message", message);
            dataObject.put("info", info);
            resultObject.put("order_no", orderNo);
            dataObject.put("result", resultObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onComplete(dataObject);
    }


    /**
     * No extra crash data or message is attached to Bugly reports: an empty byte array here and
     * null below.
     */
    @Override
    public byte[] OnCrashExtDataNotify() {
        return new byte[0];
    }

    @Override
    public String OnCrashExtMessageNotify() {
        return null;
    }

    /**
     * Sends the YSDK openId and token to the backend user lookup. Whatever the response, it
     * continues with loginWithGameId if LoginManager.ysdkLoggedIn is set when the reply arrives,
     * and with registerAndAuthorize otherwise. It also sets the static gameId that
     * registerAndAuthorize reads.
     */
    public static void login(final Context context, String openId, String accessToken,
                             final String loginType, final LoadingDialog dialog) {
        gameId = MetaDataUtils.getMetaData(activity, "JDAppId");
        LogUtils.logInfo(YybHelper.class, "game_id：" + gameId);
        // This local debugType hides the static field; both come from DEBUG_TYPE.
        String debugType = MetaDataUtils.getMetaData(activity, "DEBUG_TYPE");
        // type is fixed to yingyongbao. loginType, gameId, debugType and the device id are
        // appended unencoded; only the token and openId are encoded.
        String path = "https://api.gamesdk.example/index.php?r=user/getuserforandroid&type=yingyongbao&logintype=" +
                loginType
                + "&gameid=" + gameId
                + "&openkey=" + Uri.encode(accessToken)
                + "&openid=" + Uri.encode(openId)
                +"&debugtype=" + debugType
                + "&imei=" + DeviceUtils.getDeviceId(activity);
        HttpGetUtils.fetchInBackground(
                path,
                new HttpGetUtils.StringCallback() {
                    @Override
                    public void onResult(String string) {
                        // The response body is only logged, so even a null body proceeds to the
                        // authorize step.
                        LogUtils.logInfo(YybHelper.class, "loginResult：" + string);
                        if (LoginManager.ysdkLoggedIn) {
                            // openId here is the parameter of login, not the static field.
                            loginWithGameId(context, gameId, loginType, openId, dialog);
                        } else {
                            registerAndAuthorize(context, loginType, openId, dialog);
                        }
                    }
                }
        );

    }

    /**
     * Sends the same authorize request as registerAndAuthorize and handles success the same way.
     * It differs in four points: it takes gameId as a parameter, writes preferences through the
     * activity, dismisses the dialog directly in the callback and leaves the saved account lists
     * untouched.
     */
    private static void loginWithGameId(Context context, String gameId, final String loginType,
                                        final String openId, final LoadingDialog dialog) {

        // Example: loginType wx and openId ABC give username wxABC, and ABC itself is the
        // password.
        username = loginType + openId;
        String channelId = MetaDataUtils.getMetaData(context, "JDChannelId");

        try {
            String path_auth = "https://api.gamesdk.example/index.php?r=auth/Authorize&username=" + Uri.encode(username)
                    + "&password=" + Uri.encode(openId)
                    + "&game_id=" + gameId
                    + "&package_id=" + channelId + "&auto_register=true&imei="
                    + DeviceUtils.getDeviceId(context).trim();

            HttpGetUtils.fetchInBackground(path_auth,
                    new HttpGetUtils.StringCallback() {
                        @Override
                        public void onResult(String string) {
                            try {
                                // A failed request closes the dialog on the main thread, clears
                                // loginInProgress and reports errorCode -1.
                                if (string == null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            ToastUtils.showShortToast(activity, "请求失败");
                                        }
                                    });
                                    LogUtils.logInfo(YybHelper.class, "请求失败");
                                    LoginManager.loginInProgress = false;
                                    notifyErrorCode(-1);
                                } else {
                                    LogUtils.logInfo(YybHelper.class, "1");
                                    JSONObject jsonObject = new JSONObject(string);
                                    LogUtils.logInfo(YybHelper.class, "2");
                                    // On code 1 the server JSON gains message success and the
                                    // session values are saved: access_token through the
                                    // application context, token_type 1 and login_user_id.
                                    if (jsonObject.getInt("code") == 1) {
                                        LogUtils.logInfo(YybHelper.class, "3");
                                        dialog.dismiss();
                                        LogUtils.logInfo(YybHelper.class, "4");
                                        LoginManager.loginInProgress = false;
                                        LogUtils.logInfo(YybHelper.class, "5");
                                        jsonObject.put("message", "success");
                                        LogUtils.logInfo(YybHelper.class, "6");
                                        LogUtils.logInfo(YybHelper.class, "7");
                                        String accessToken = jsonObject.getJSONObject("result").getString
                                                ("access_token");
                                        LogUtils.logInfo(YybHelper.class, "8");
                                        LogUtils.logInfo(YybHelper.class, "获取access_token  开始保存");
                                        PrefsUtils.getDefault(activity.getApplicationContext()).putAndLog("access_token", accessToken);
                                        LogUtils.logInfo(YybHelper.class, "获取access_token  保存结束");
                                        LogUtils.logInfo(YybHelper.class, "9");
                                        PrefsUtils.getDefault(activity).putAndLog("token_type", "1");
                                        LogUtils.logInfo(YybHelper.class, "10");
                                        PrefsUtils.getDefault(activity).putAndLog("login_user_id", jsonObject.getJSONObject("result").
                                                getString("user_id"));
                                        LogUtils.logInfo(YybHelper.class, "11");
                                        //判断充值失败用户再次登陆后是否为orderid付款的用户
                                        String login_user_id = jsonObject.getJSONObject("result").
                                                getString("user_id");
                                        LogUtils.logInfo(YybHelper.class, "12");
                                        String orderFailUserId = PrefsUtils.getDefault(activity).getString("orderFailUserId");
                                        LogUtils.logInfo(YybHelper.class, "13");
                                        // The listener is told of the login before the
                                        // failed-order check, so any reissue runs after the game
                                        // has the new session.
                                        listener.onComplete(jsonObject);
                                        LogUtils.logInfo(YybHelper.class, "orderFailUserId：" + orderFailUserId);
                                        // Same three-part check as registerAndAuthorize: a stored
                                        // order, a non-empty orderFailUserId, and a match with the
                                        // returned user_id.
                                        if (PrefsUtils.getDefault(activity).contains("yybJdOrderID") && !TextUtils.isEmpty(orderFailUserId) && login_user_id.equals(orderFailUserId)) {
                                            String failOrderID = PrefsUtils.getDefault(activity).getString("yybJdOrderID");
                                            String newAccessToken = jsonObject.getJSONObject("result").
                                                    getString
                                                            ("access_token");
                                            LogUtils.logInfo(YybHelper.class, "充值失败，正在补单......");
                                            reissueOrder(newAccessToken, failOrderID);
                                        } else {
                                            LogUtils.logInfo(YybHelper.class, "正常");
                                        }
                                        ResponseDialogs.showLoginSuccess(mainHandler, context, jsonObject);
                                    } else {
                                        // A non-success code resets the dialog and
                                        // loginInProgress, then leaves the rest to
                                        // ResponseDialogs.handleResultCode.
                                        dialog.dismiss();
                                        LoginManager.loginInProgress = false;
                                        ResponseDialogs.handleResultCode(mainHandler, context, jsonObject);
                                    }
                                }
                            } catch (JSONException e) {
                                // A parse failure, including a missing code or result field,
                                // reports errorCode -1.
                                e.printStackTrace();
                                notifyErrorCode(-1);
                            }

                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
