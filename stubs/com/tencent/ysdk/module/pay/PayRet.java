package com.tencent.ysdk.module.pay;

/** Stand-in for YSDK's recharge result. */
public class PayRet {
    public int ret;
    public int flag;
    public String msg;
    public int payState;
    public int realSaveNum;
    public int payChannel;
    public int provideState;
    public String extendInfo;
}
