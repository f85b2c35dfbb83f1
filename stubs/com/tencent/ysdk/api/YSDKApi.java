package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.UUID;

/**
 * Stand-in for Tencent's YSDK sign-in and billing service. login signs in a record for the
 * platform and tells the user listener on the main thread; recharge answers unpaid unless a
 * test's own call set it paid. The lifecycle calls are only logged.
 */
public class YSDKApi {
    private static final String TAG = "YSDK";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static UserListener userListener;
    private static UserLoginRet record;
    private static boolean rechargePaid;
    private static int nextLoginFlag;

    /** For a test's own call only: the next recharge is paid (or not). */
    public static void setRechargePaid(boolean paid) {
        rechargePaid = paid;
    }

    /** For a test's own call only: the next login fails with this flag. */
    public static void failNextLogin(int flag) {
        nextLoginFlag = flag;
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    /**
     * Unlike YSDK, which hands off to the QQ or WeChat app to authorize, this signs in at once
     * with random tokens; a flag set by failNextLogin is used once and then cleared.
     */
    public static void login(ePlatform platform) {
        final UserLoginRet ret = new UserLoginRet();
        ret.flag = nextLoginFlag;
        nextLoginFlag = 0;
        if (ret.flag == 0) {
            ret.platform = platform.val();
            ret.open_id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            ret.pf = "desktop_m_" + platform.name().toLowerCase();
            ret.pf_key = UUID.randomUUID().toString();
            ret.accessToken = UUID.randomUUID().toString();
            ret.payToken = UUID.randomUUID().toString();
            ret.refreshToken = UUID.randomUUID().toString();
            record = ret;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userListener.OnLoginNotify(ret);
            }
        });
    }

    public static int getLoginRecord(UserLoginRet ret) {
        if (record == null) {
            ret.flag = 3100;
            ret.platform = ePlatform.None.val();
            return ret.flag;
        }
        ret.flag = 0;
        ret.platform = record.platform;
        ret.open_id = record.open_id;
        ret.pf = record.pf;
        ret.pf_key = record.pf_key;
        ret.accessToken = record.accessToken;
        ret.payToken = record.payToken;
        ret.refreshToken = record.refreshToken;
        return 0;
    }

    public static void logout() {
        record = null;
        Log.i(TAG, "logout");
    }

    /**
     * Unlike YSDK, no payment screen opens and nothing is charged: the outcome depends only on
     * setRechargePaid and a login record, and the zone, resData and isCanChange are ignored.
     */
    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] resData, String ysdkExtInfo,
            final PayListener listener) {
        final PayRet ret = new PayRet();
        if (rechargePaid && record != null) {
            ret.ret = 0;
            ret.payState = 0;
            ret.realSaveNum = Integer.parseInt(saveValue);
            ret.payChannel = 0;
            ret.provideState = 0;
            ret.extendInfo = ysdkExtInfo;
        } else {
            ret.ret = 1;
            ret.flag = 4001;
            ret.msg = "user cancelled";
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.OnPayNotify(ret);
            }
        });
    }

    /**
     * These lifecycle calls only log, whereas YSDK does its own work in them.
     */
    public static void onCreate(Activity activity) { Log.i(TAG, "onCreate"); }
    public static void onResume(Activity activity) { Log.i(TAG, "onResume"); }
    public static void onPause(Activity activity) { Log.i(TAG, "onPause"); }
    public static void onStop(Activity activity) { Log.i(TAG, "onStop"); }
    public static void onRestart(Activity activity) { Log.i(TAG, "onRestart"); }
    public static void onDestroy(Activity activity) { Log.i(TAG, "onDestroy"); }
    public static void handleIntent(Intent intent) { Log.i(TAG, "handleIntent"); }
    public static void onActivityResult(int requestCode, int resultCode, Intent data) { Log.i(TAG, "onActivityResult"); }
}
