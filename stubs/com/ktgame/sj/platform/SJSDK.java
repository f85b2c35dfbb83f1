package com.ktgame.sj.platform;

import android.app.Activity;
import android.util.Log;

import com.ktgame.sj.bean.SJSDKParams;

/**
 * Stand-in for the SJSDK host that loads the plug-in: it keeps the game's activity and params
 * that the host part hands it, and keeps and logs the last result of each kind the plug-in reports.
 */
public class SJSDK {
    private static final SJSDK instance = new SJSDK();
    private Activity context;
    private SJSDKParams params;
    public String initResult;
    public String loginResult;
    public String payResult;
    public Integer logoutResult;

    public static SJSDK getInstance() {
        return instance;
    }

    public void init(Activity context, SJSDKParams params) {
        this.context = context;
        this.params = params;
    }

    public Activity getContext() {
        return context;
    }

    public SJSDKParams getSDKParams() {
        return params;
    }

    public void onInitResult(int code, String msg) {
        initResult = code + " " + msg;
        Log.i("SJSDK", "onInitResult " + initResult);
    }

    public void onLoginResult(int code, String result) {
        loginResult = code + " " + result;
        Log.i("SJSDK", "onLoginResult " + loginResult);
    }

    public void onLogout(int code) {
        logoutResult = code;
        Log.i("SJSDK", "onLogout " + code);
    }

    public void onPayResult(int code, String msg) {
        payResult = code + " " + msg;
        Log.i("SJSDK", "onPayResult " + payResult);
    }
}
