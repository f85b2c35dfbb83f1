package com.tencent.ysdk.module.user;

/** Stand-in for YSDK's login record. */
public class UserLoginRet {
    public int flag;
    public String msg;
    public int platform;
    public String open_id;
    public String pf;
    public String pf_key;
    public String accessToken;
    public String payToken;
    public String refreshToken;

    public String getAccessToken() { return accessToken; }
    public String getPayToken() { return payToken; }
    public String getRefreshToken() { return refreshToken; }
}
