/*
 * Lets the SJ platform call login, logout, extra-data submission and exit, passing each to the
 * EldeVex singleton.
 */
package com.sj.sdk;

import android.app.Activity;
import android.util.Log;

import com.ktgame.sj.bean.SJUserExtraData;
import com.ktgame.sj.callinterfaceimpl.SJUserAdapter;
import com.ktgame.sj.platform.SJSDK;
import com.ktgame.sj.utils.Util;

/**
 * Forwards user calls to the EldeVex singleton. Building one runs SDK initialization with the
 * current SJSDK params.
 */
public class JingDianUser extends SJUserAdapter {
    /**
     * isSupportMethod checks names against this list only, so pay is not reported as supported
     * here.
     */
    private String[] supportedMethods = {"login", "logout", "submitExtraData", "exit"};
    private Activity context;

    public JingDianUser(Activity context) {
        this.context = context;
        EldeVex.getInstance().initSDK(SJSDK.getInstance().getSDKParams());
    }

    @Override
    public void login() {
        EldeVex.getInstance().login();
    }

    @Override
    public void logout() {
        EldeVex.getInstance().logout();
    }

    @Override
    public void submitExtraData(SJUserExtraData data) {
        Log.i("SJSDK", "submitExtraData=======0");
        EldeVex.getInstance().submitGameData(data);
    }

    @Override
    public void exit() {
        // The base class exit runs first, and then the JDSDK exit flow, which may ask for
        // confirmation.
        super.exit();
        EldeVex.getInstance().gameExit(context);
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return Util.contain(supportedMethods, methodName);
    }
}
