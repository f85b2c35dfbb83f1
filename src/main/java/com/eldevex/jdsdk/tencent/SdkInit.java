/*
 * Fetches the game's startup settings from the SDK server and hands the parsed JSON to a listener.
 * create stores the Activity and reads the JDAppId and JDChannelId metadata into static fields, so
 * it must run before initialize, which builds the request URL from them and from device
 * identifiers. A progress dialog stays up during the background fetch. Each outcome is posted to
 * the UI thread, where the dialog is closed; a missing or non-JSON reply shows a toast and clears
 * LoginManager.loginInProgress.
 */
package com.eldevex.jdsdk.tencent;

import android.app.Activity;

import com.hodo.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.listener.SDKListener;
import com.eldevex.jdsdk.utils.CommonDialog;
import com.eldevex.jdsdk.utils.DeviceUtils;
import com.eldevex.jdsdk.utils.DialogUtils;
import com.eldevex.jdsdk.utils.HttpGetUtils;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.eldevex.jdsdk.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInit {
  /**
   * Holds the last instance created; the methods use only the static fields.
   */
  private static SdkInit instance = null;

  private static Activity activity;
  private static String channelId;
  private static String appId;
  private static List<String> userList = new ArrayList<String>();

  /**
   * Writes static fields, so each new instance replaces the Activity and IDs that initialize uses.
   */
  public SdkInit(Activity activity) {
    this.activity = activity;
    appId = MetaDataUtils.getMetaData(this.activity, "JDAppId");
    channelId = MetaDataUtils.getMetaData(this.activity, "JDChannelId");
  }

  public static SdkInit create(Activity activity) {
    instance = new SdkInit(activity);
    return instance;
  }

  public static void initialize(final SDKListener listener) {
    userList = PrefsUtils.getDefault(activity).getStringList(activity, "yybuserlist");
    LogUtils.logInfo(SdkInit.class, "user_list：" + userList);

    String idfa = DeviceUtils.getDeviceId(activity);
    String identif = DeviceUtils.getFingerprintHash();
    String initUrl = "http://api.sdk.example/index.php?r=game/setting&game_id=" +
        appId + "&package_id=" + channelId +
        "&idfa=" + idfa + "&identif=" + identif;
    final CommonDialog dialog = DialogUtils.createDialog(activity, "初始化", "确认", "初始化登录中，请稍后......");
    DialogUtils.showDialog(dialog);

    HttpGetUtils.fetchInBackground(initUrl, new HttpGetUtils.StringCallback() {
      @Override
      public void onResult(final String result) {
        LogUtils.logInfo(SdkInit.class, "result：" + result);
        if (result == null) {
          // A null result closes the dialog, shows a -500 toast and ends the login attempt.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              DialogUtils.cancelDialog(dialog);
              ToastUtils.showShortToast(activity, "请求失败[-500]");
              LoginManager.loginInProgress = false;
            }
          });
        } else {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              DialogUtils.cancelDialog(dialog);
              JSONObject resultJson = null;
              try {
                resultJson = new JSONObject(result);
                // Any valid JSON object is passed on, whatever its code; LoginManager checks the
                // code itself.
                listener.onComplete(resultJson);
              } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showShortToast(activity, "请求失败[-500]");
                LoginManager.loginInProgress = false;
              }
            }
          });
        }
      }
    });
  }
}
