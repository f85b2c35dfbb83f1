/*
 * Wraps the YSDKApi lifecycle, login, role reporting and payment behind static methods that a game
 * calls. init must run first, because the other methods pass the mActivity it sets. Login hands
 * LoginManager's result to the caller and then reports registration or login to HodoTrack and
 * Tracking, keeping gameUserId for later payment reports. order throttles purchases with a list of
 * time stamps stored in PrefsUtils under "timeList". pay then validates the order, appends a
 * stamp, reports the order start and runs YybPayManager, whose success callback triggers
 * paymentReport.
 */
package com.eldevex.jdsdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.hodo.reportsdk.sdk.HodoTrack;
import com.hodo.reportsdk.utils.LogUtils;
import com.hodo.reportsdk.utils.SpUtils;
import com.eldevex.jdsdk.jd.LoginUtils;
import com.eldevex.jdsdk.listener.SDKListener;
import com.eldevex.jdsdk.report.RoleCreateReporter;
import com.eldevex.jdsdk.report.RoleLevelUpReporter;
import com.eldevex.jdsdk.report.RoleLoginReporter;
import com.eldevex.jdsdk.report.RoleRenameReporter;
import com.eldevex.jdsdk.tencent.LoginManager;
import com.eldevex.jdsdk.tencent.YybPayManager;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.ResponseDialogs;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.eldevex.jdsdk.utils.ToastUtils;
import com.reyun.tracking.sdk.Tracking;
import com.tencent.ysdk.api.YSDKApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JDSDK {
    /**
     * Set only by loginAndRegReport from result.gameuserid and read by startReport and
     * paymentReport, so payments made before any login report a null user id.
     */
    private static String gameUserId;
    private static String version;
    /**
     * The purchase limit, read again from PrefsUtils on every order call and defaulting to "30"
     * when absent or empty; a non-numeric stored value makes Integer.parseInt in order throw
     * NumberFormatException.
     */
    public static String count_faild;

    /**
     * Reassigned from the stored "timeList" inside pay before it is changed; order decides from
     * the stored list, not from this field.
     */
    private static List<String> timeList = new ArrayList<>();
    /**
     * Reassigned from the stored "timeList" on each order call; only its size and first element
     * are read.
     */
    private static List<String> buyList = new ArrayList<>();
    /**
     * Set by init; every call that hands it to YSDKApi, PrefsUtils or a reporter depends on init
     * having run.
     */
    public static Activity mActivity = null;

    public static void ActivityResult(int requestCode, int resultCode, Intent data) {
        YSDKApi.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears loginInProgress first, so a following Login is not skipped. With jdLoginEnabled, only
     * the stored "methodType" is removed; otherwise YSDKApi.logout runs. Both paths report
     * "success", and a JSONException is only printed, leaving the listener uncalled.
     */
    public static void ChangeAccount(final SDKListener l) {
        LoginManager.loginInProgress = false;
        try {
            JSONObject jsonObject = new JSONObject();
            if (LoginManager.jdLoginEnabled) {
                jsonObject.put("message", "success");
                jsonObject.put("info", "经典账号退出成功");
                PrefsUtils.getDefault(mActivity).remove("methodType");
            } else {
                YSDKApi.logout();
                jsonObject.put("message", "success");
                jsonObject.put("info", "应用宝账号退出成功");
            }
            l.onComplete(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void ChangePlayerName(String serverId, String roleId, String newname) {
        RoleRenameReporter.reportRename(mActivity, roleId, serverId, newname);
    }
    public static void CreateRoleReport(String roleId, String serverId, String serverName, String roleName) {
        RoleCreateReporter.reportCreate(mActivity, roleId, serverId, serverName, roleName);
    }
    public static void Destroy() {
        YSDKApi.onDestroy(mActivity);
        ResponseDialogs.dismissCurrent();
    }
    /**
     * While loginInProgress is true the call only logs and the listener is never called.
     */
    public static void Login(final SDKListener listener) {
        if (LoginManager.loginInProgress) {
            LogUtils.logInfo(JDSDK.class, "正在拉起登录");
        } else {
            final LoginManager loginManager = new LoginManager(mActivity);
            loginManager.init(new SDKListener() {
                @Override
                public void onComplete(JSONObject object) {
                    try {
                        LogUtils.logInfo(JDSDK.class, "登录返回给cp的参数：" + object);
                        // The caller is notified before reporting, so a result lacking "result" or
                        // "gameuserid" still reaches the game; the JSONException that
                        // loginAndRegReport then throws is only printed.
                        listener.onComplete(object);
                        loginAndRegReport(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }
    public static void LoginReport(String roleId, String serverId) {
        RoleLoginReporter.reportLogin(mActivity, roleId, serverId);
    }
    public static void NewInstance(Intent data) {
        YSDKApi.handleIntent(data);
    }
    public static void Pause() {
        YSDKApi.onPause(mActivity);
    }
    public static void Restart() {
        YSDKApi.onRestart(mActivity);
    }
    public static void Resume() {
        YSDKApi.onResume(mActivity);
    }
    /**
     * Nothing is forwarded to YSDKApi on start.
     */
    public static void Start() {
    }
    public static void Stop() {
        YSDKApi.onStop(mActivity);
    }

    /**
     * Only logs the role data; nothing is stored or reported.
     */
    public static void SubmitData(String roleId, String roleName, long roleLevel, long roleCtime, String zoneId, String zoneName) {
        LogUtils.logInfo(JDSDK.class, "CP传递过来的数据 -- roleId：" + roleId + ",roleName:" + roleName + ",roleLevel:" + roleLevel + ",roleCtime:" + roleCtime + ",zoneId:" + zoneId + ",zoneName:" + zoneName);
    }

    public static void UpGradeReport(String roleId, String serverId, String roleLevel) {
        RoleLevelUpReporter.reportLevelUp(mActivity, roleId, serverId, roleLevel);
    }
    /**
     * The listener gets the same JSONObject that exitRelease reads next, so a listener that
     * changes "message" stops Tracking.exitSdk from running.
     */
    public static void exit(final SDKListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", "exit");
            json.put("bounced", "true");
            listener.onComplete(json);
            exitRelease(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private static void exitRelease(JSONObject json) throws JSONException {
        if (json.getString("message").equals("exit")) {
            Tracking.exitSdk();
        }
    }
    public static void init(Activity activity, final SDKListener listener) {
        version = "2.6.0";
        LogUtils.logInfo(JDSDK.class, "YYB_JD_Version：YYB：1.4.5，JD：" + version);
        // Assigned before YSDKApi.onCreate and the preference logging below, since both use
        // mActivity.
        mActivity = activity;
        YSDKApi.onCreate(mActivity);
        LogUtils.logInfo(JDSDK.class, "InitstrDate：" + PrefsUtils.getDefault(mActivity).getStringList(mActivity, "timeList"));
        LogUtils.logInfo(JDSDK.class, "userList：" + PrefsUtils.getDefault(mActivity).getStringList(mActivity, "yybuserlist"));
        // Only the size of "yybpasslist" is logged, not its entries.
        LogUtils.logInfo(JDSDK.class, "userList：" + PrefsUtils.getDefault(mActivity).getStringList(mActivity, "yybpasslist").size());
        initReport(activity);
        // The launch intent is handed to YSDKApi only after onCreate.
        YSDKApi.handleIntent(mActivity.getIntent());
        JSONObject json = new JSONObject();
        try {
            json.put("code", 1);
            json.put("message", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener always receives code 1 and "success", whether or not reporting was set up.
        listener.onComplete(json);
    }

    /**
     * Both trackers are set up only when the ReportAppKey metadata is non-empty; RYAppkey and
     * JDChannelId are not checked, and Tracking gets a null channel id.
     */
    private static void initReport(Activity activity) {
        String RYAppkey = MetaDataUtils.getMetaData(activity, "RYAppkey");
        String ReportAppKey = MetaDataUtils.getMetaData(activity, "ReportAppKey");
        String channelId = MetaDataUtils.getMetaData(activity, "JDChannelId");
        if (ReportAppKey != null && !ReportAppKey.equals("")) {
            LogUtils.logInfo(JDSDK.class, "经典统计初始化开始");
            HodoTrack.initReport(activity, ReportAppKey, channelId);
            LogUtils.logInfo(JDSDK.class, "经典统计初始化结束");
            LogUtils.logInfo(JDSDK.class, "热云初始化开始");
            Tracking.initWithKeyAndChannelId(activity, RYAppkey, null);
            LogUtils.logInfo(JDSDK.class, "热云初始化结束");
        }
    }

    /**
     * gameUserId is updated even while LoginUtils.certifying blocks reporting. Without "is_new"
     * nothing is reported. For example, is_new 1 sends the register reports, while is_new 0 or any
     * other number sends HodoTrack.loginReport and Tracking.setLoginSuccessBusiness. Both
     * reporting branches save the id under "hdgameUserId".
     */
    private static void loginAndRegReport(JSONObject result) throws JSONException {
        gameUserId = result.getJSONObject("result").getString("gameuserid");
        if (LoginUtils.certifying) {
            LogUtils.logInfo(JDSDK.class, "注册已经上报：" + LoginUtils.certifying);
        } else if (result.getJSONObject("result").has("is_new")) {
            LogUtils.logInfo(JDSDK.class, "isNew:" + result.getJSONObject("result").getString("is_new"));
            if (result.getJSONObject("result").getInt("is_new") == 1) {
                LogUtils.logInfo(JDSDK.class, "是注册用户，gameUserId是 ： " + gameUserId);
                LogUtils.logInfo(JDSDK.class, "经典统计上报注册开始");
                HodoTrack.resgisterReport(mActivity, gameUserId);
                LogUtils.logInfo(JDSDK.class, "经典统计上报注册结束");
                LogUtils.logInfo(JDSDK.class, "热云上报注册开始");
                Tracking.setRegisterWithAccountID(gameUserId);
                LogUtils.logInfo(JDSDK.class, "热云上报注册结束");
                SpUtils.putString(mActivity, "hdgameUserId", gameUserId);
            } else {
                LogUtils.logInfo(JDSDK.class, "是登录用户");
                LogUtils.logInfo(JDSDK.class, "经典统计上报登录开始");
                HodoTrack.loginReport(mActivity, gameUserId);
                LogUtils.logInfo(JDSDK.class, "经典统计上报登录结束");
                LogUtils.logInfo(JDSDK.class, "热云上报登录开始");
                Tracking.setLoginSuccessBusiness(gameUserId);
                LogUtils.logInfo(JDSDK.class, "热云上报登录结束");
                SpUtils.putString(mActivity, "hdgameUserId", gameUserId);
            }
        }
    }

    /**
     * The whole call is dropped, with no listener callback, while YybPayManager.payInProgress is
     * true. Refused orders below also never call the listener, and only show a toast.
     */
    public static void order(final double amount, final String productName, final String productDes, final String gameOrderId, final String notifyUrl, final String serverId, final String userId, final String jsonext, final SDKListener listener) {

        if (!YybPayManager.payInProgress) {
            long nowTime;
            long elapsedMillis;
            long elapsedHours;
            count_faild = PrefsUtils.getDefault(mActivity).getString("count_faild");
            if (count_faild == null || count_faild.equals("")) {
                count_faild = "30";
            }
            nowTime = System.currentTimeMillis();
            buyList = PrefsUtils.getDefault(mActivity).getStringList(mActivity, "timeList");
            // Once the count reaches the limit, the oldest stamp decides. pay appends stamps, so
            // index 0 is the earliest. For example, with 30 stored stamps and the oldest from 2
            // hours ago, the list is cleared and the order goes ahead with a fresh one-stamp list.
            if (buyList.size() >= Integer.parseInt(count_faild)) {
                // Stamps are parsed as longs because pay writes them with String.valueOf of
                // currentTimeMillis.
                elapsedMillis = nowTime - Long.parseLong(buyList.get(0));
                // hours elapsed since the oldest purchase
                elapsedHours = elapsedMillis / (1000 * 60 * 60);
                // In whole hours: for example, 90 minutes gives 1 and payment goes ahead, 30 minutes
                // gives 0 and payment is refused.
                if (elapsedHours >= 1) {
                    LogUtils.logInfo(JDSDK.class, "strDate：清空list继续充值");
                    // Cleared before pay, so pay reads an empty list and the new stamp starts the
                    // next window.
                    PrefsUtils.getDefault(mActivity).removeStringList(mActivity, "timeList");
                    pay(amount, productName, productDes, gameOrderId, notifyUrl, serverId, userId, jsonext, listener, nowTime);
                } else {
                    // A negative value means the device clock is now earlier than the oldest
                    // stored stamp.
                    if (elapsedHours < 0) {
                        ToastUtils.showShortToast(mActivity, "当前时间与标准时间不一致。");
                        LogUtils.logInfo(JDSDK.class, "strDate：你改了时间，请调回时间！");
                    } else {
                        LogUtils.logInfo(JDSDK.class, "strDate：爆了，无法充值");
                        ToastUtils.showShortToast(mActivity, "系统检测到您充值次数过于频繁，请一小时后再进行充值。");
                    }
                }
            } else {
                pay(amount, productName, productDes, gameOrderId, notifyUrl, serverId, userId, jsonext, listener, nowTime);
            }
        }

    }

    /**
     * Returns true at the first failing check, in this order: amount exactly 0, then each string
     * null or empty by TextUtils.isEmpty. The failing field is logged. A negative amount passes.
     * jsonext is not checked, since pay swaps null for "". pay then does nothing and the listener
     * is not called.
     */
    private static boolean orderIsEmpty(double amount, String productName, String productDes, String gameOrderId, String notifyUrl, String serverId, String userId) {
        if (amount == 0) {
            Log.e("JDSDK", "orderError: amount=0");
        } else if (TextUtils.isEmpty(productName)) {
            Log.e("JDSDK", "orderError: name为空");
        } else if (TextUtils.isEmpty(productDes)) {
            Log.e("JDSDK", "orderError: description为空");
        } else if (TextUtils.isEmpty(gameOrderId)) {
            Log.e("JDSDK", "orderError: code为空");
        } else if (TextUtils.isEmpty(notifyUrl)) {
            Log.e("JDSDK", "orderError: notifyUrl为空");
        } else if (TextUtils.isEmpty(serverId)) {
            Log.e("JDSDK", "orderError: server为空");
        } else if (TextUtils.isEmpty(userId)) {
            Log.e("JDSDK", "orderError: player为空");
        } else {
            return false;
        }
        return true;
    }

    private static void pay(final double amount, String productName, String productDes, String gameOrderId, String notifyUrl, String serverId, String userId, String jsonext, final SDKListener listener, long nowTime) {
        // Only orders that pass orderIsEmpty count toward the limit. The stamp joins the stored
        // list, which keeps those of an earlier process and is empty after order clears it.
        if (!orderIsEmpty(amount, productName, productDes, gameOrderId, notifyUrl, serverId, userId)) {
            timeList = PrefsUtils.getDefault(mActivity).getStringList(mActivity, "timeList");
            timeList.add(String.valueOf(nowTime));
            PrefsUtils.getDefault(mActivity).putStringList(mActivity, "timeList", timeList);
            // Reported before YybPayManager runs, so the order start is already sent, and the
            // stamp already stored, even if pay throws.
            startReport(amount);
            final YybPayManager mPayManager = new YybPayManager(mActivity);
            try {
                mPayManager.pay(amount, productName, productDes, gameOrderId, notifyUrl, serverId, userId, jsonext == null ? "" : jsonext,
                        new SDKListener() {
                            @Override
                            public void onComplete(JSONObject msg) {
                                try {
                                    listener.onComplete(msg);
                                    // getString coerces the value to text, so both a numeric 1 and
                                    // a string "1" count as success. A missing "code" throws only
                                    // after the caller already has msg, and only payment reporting
                                    // is skipped.
                                    if (msg.getString("code").equals("1")) {
                                        paymentReport(amount, msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (Exception e) {
                // An exception from YybPayManager.pay is only printed; the listener is not called,
                // and the stamp and start report stay.
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires result.order_no in the payment response; a missing key throws JSONException, which
     * the pay callback prints.
     */
    private static void paymentReport(final double amount, JSONObject paymentReportJson) throws JSONException {
        LogUtils.logInfo(JDSDK.class, "paymentReportJson：" + paymentReportJson.toString());
        LogUtils.logInfo(JDSDK.class, "paymentReportJson：" + amount);
        LogUtils.logInfo(JDSDK.class, "经典统计上报payment开始");
        boolean payFlag;
        if (YybPayManager.payChannel.equals("yybPay"))
            payFlag = HodoTrack.paymentReport(mActivity, String.valueOf(amount), paymentReportJson.getJSONObject("result").getString("order_no"), gameUserId);
        else
            payFlag = HodoTrack.paymentReport(mActivity, String.valueOf(amount), paymentReportJson.getJSONObject("result").getString("order_no"), gameUserId);
        LogUtils.logInfo(JDSDK.class, "经典统计上报payment结束");
        // Tracking.setPayment runs only when HodoTrack.paymentReport returns true; otherwise this
        // is just logged.
        if (payFlag) {
            LogUtils.logInfo(JDSDK.class, "热云上报payment开始");
            // The amount reaches Tracking through its string form, for example 6.0 becomes "6.0"
            // and then 6.0f.
            Tracking.setPayment(paymentReportJson.getJSONObject("result").getString("order_no"), "alipay", "RMB", Float.parseFloat(String.valueOf(amount)));
            LogUtils.logInfo(JDSDK.class, "热云上报payment结束");
        } else {
            LogUtils.logInfo(JDSDK.class, "热云重复上报支付");
        }

    }

    /**
     * Sends the amount to Tracking as a float cast and to HodoTrack as String.valueOf, for example
     * 6.0 becomes "6.0", with a null order number and whatever gameUserId login last stored.
     */
    private static void startReport(double amount) {

        LogUtils.logInfo(JDSDK.class, "热云上报下单开始");
        Tracking.setPaymentStart("123456", "alipay", "CNY", (float) amount);
        LogUtils.logInfo(JDSDK.class, "热云上报下单结束");

        LogUtils.logInfo(JDSDK.class, "经典统计上报下单开始");
        HodoTrack.startpayReport(mActivity, String.valueOf(amount), null, gameUserId);
        LogUtils.logInfo(JDSDK.class, "经典统计上报下单结束");
    }

}
