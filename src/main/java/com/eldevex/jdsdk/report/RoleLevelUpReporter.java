/*
 * Reports a role level-up. It sends route=levelup with the stored access token, the device id, and
 * the player id, server id and new level, each URL-encoded as UTF-8, as a background GET whose
 * reply is only logged.
 */
package com.eldevex.jdsdk.report;

import android.content.Context;

import com.hodo.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.utils.DeviceUtils;
import com.eldevex.jdsdk.utils.HttpGetUtils;
import com.eldevex.jdsdk.utils.PrefsUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 *
 *  角色升级数据上报
 */

public class RoleLevelUpReporter {
    public static void reportLevelUp(Context context, String playerId, String serverId, String levelValue){
        String access_token = PrefsUtils.getDefault(context).getString("access_token");
        String udid = DeviceUtils.getDeviceId(context);
        // If encoding throws, url keeps this starting value and is still handed to
        // fetchInBackground.
        String url="";
        try {
            // The level is passed as a string and sent as player_level. Encoding leaves a plain
            // number such as "35" unchanged.
            url = "https://api.sdkserver.example/index.php?r=pay/upGradeGameUserRoles&"+
                    "access_token="+ URLEncoder.encode(access_token,"utf-8")+
                    "&route="+ URLEncoder.encode("levelup","utf-8")+
                    "&player_id="+URLEncoder.encode(playerId,"utf-8")+
                    "&server_id="+URLEncoder.encode(serverId,"utf-8")+
                    "&player_level="+URLEncoder.encode(levelValue,"utf-8")+
                    "&device_id="+URLEncoder.encode(udid,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpGetUtils.fetchInBackground(url, new HttpGetUtils.StringCallback() {
            @Override
            public void onResult(String result) {
                // The reply is only written to the log and never returned or checked.
                LogUtils.logInfo(RoleLevelUpReporter.class,"角色升级上报结果："+result);
            }
        });
    }
}
