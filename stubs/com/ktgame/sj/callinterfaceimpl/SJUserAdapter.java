package com.ktgame.sj.callinterfaceimpl;

import com.ktgame.sj.bean.SJUserExtraData;

/** Stand-in for the SJSDK host's user plug-in base: every call does nothing until overridden. */
public abstract class SJUserAdapter {
    public void login() {}
    public void logout() {}
    public void submitExtraData(SJUserExtraData data) {}
    public void exit() {}
    public boolean isSupportMethod(String methodName) { return false; }
}
