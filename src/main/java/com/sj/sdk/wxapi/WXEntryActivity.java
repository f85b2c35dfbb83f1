/*
 * Gives YSDK's WeChat entry activity a class in this app's wxapi package, adding no behaviour.
 */
package com.sj.sdk.wxapi;

import com.tencent.ysdk.module.user.impl.wx.YSDKWXEntryActivity;

public class WXEntryActivity extends YSDKWXEntryActivity {}
