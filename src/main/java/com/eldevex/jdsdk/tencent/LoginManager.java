/*
 * Runs the login flow at startup. init has SdkInit fetch the game settings, then follows the
 * server's platform_toggle: "jd" goes to the JD account login, anything else to the Tencent YSDK
 * login. On the YSDK path, a stored QQ or WX login record is sent straight to YybHelper.login
 * under a 30-second loading dialog; without one, LoginTypeDialog lets the user pick a platform.
 * All state is static, so the Activity from the last constructor call is used everywhere.
 * loginInProgress is set when init starts and cleared by the JD callback or by SdkInit on a failed
 * request.
 */
package com.eldevex.jdsdk.tencent;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.hodo.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.JDSDK;
import com.eldevex.jdsdk.jd.LoginDialog;
import com.eldevex.jdsdk.jd.LoginLauncher;
import com.eldevex.jdsdk.jd.QBQuickRegisterPhone;
import com.eldevex.jdsdk.listener.LoginListener;
import com.eldevex.jdsdk.listener.SDKListener;
import com.eldevex.jdsdk.utils.ResponseDialogs;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.eldevex.jdsdk.utils.ToastUtils;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

  /**
   * Filled from YSDKApi.getLoginRecord only when a stored QQ or WX login is reused.
   */
  public static UserLoginRet ysdkLoginRecord;
  public static boolean ysdkLoggedIn = false;
  public static boolean loginInProgress = false;
  /**
   * Holds "qq" or "wx", set when a YSDK login starts; the JD path does not set it here.
   */
  public static String loginPlatform;
  /**
   * True only when the settings reply's platform_toggle is "jd".
   */
  public static boolean jdLoginEnabled;
  private static Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Static but assigned per instance, so each new LoginManager replaces the Activity used by every
   * instance and pending callback.
   */
  static Activity activity;

  public LoginManager(Activity activity) {
    this.activity = activity;
  }

  /**
   * Only a record flag of 0 has its platform mapped; any other flag gives ePlatform.None.
   */
  public ePlatform getLoginPlatform() {
    UserLoginRet ret = new UserLoginRet();
    YSDKApi.getLoginRecord(ret);
    ePlatform whoLogin = ePlatform.None;
    if (ret.flag == 0) {
      whoLogin = ePlatform.getEnum(ret.platform);
    }
    return whoLogin;
  }

  /**
   * SdkInit delivers the parsed reply on the UI thread via runOnUiThread. A code other than 1 goes
   * to ResponseDialogs and starts no login. A missing key throws JSONException, which is only
   * printed, so no login starts either.
   */
  public void init(final SDKListener listener) {
    loginInProgress = true;
    SdkInit.create(activity);
    SdkInit.initialize(new SDKListener() {
      @Override
      public void onComplete(JSONObject object) {

        try {
          int code = object.getInt("code");
          if (code == 1) {
            String faild = object.getJSONObject("result").getString("count_faild");
            // count_faild is written only when absent, so a stored value survives later inits; kf
            // is overwritten on every successful reply.
            if (!PrefsUtils.getDefault(activity).contains("count_faild")) {
              PrefsUtils.getDefault(activity).putAndLog("count_faild", faild);
            }
            PrefsUtils.getDefault(activity).putAndLog("kf", object.getJSONObject("result").optString("kf"));
            QBQuickRegisterPhone.qrCodeUrl = object.getJSONObject("result").optString("qrcode_url");
            String toggle = object.getJSONObject("result").getJSONObject("setting").getString("platform_toggle");
            LogUtils.logInfo(SdkInit.class, "toggle:" + toggle);
            // Any other toggle value, including an empty string, takes the YSDK path.
            if (toggle.equals("jd")) {
              jdLoginEnabled = true;
              LoginDialog.qqNumber = object.getJSONObject("result").getString("kf");
              LoginDialog.customerServicePhone = object.getJSONObject("result").getString("kf_phone");
              // The user names are copied into a new list, which replaces LoginDialog's previous
              // list.
              JSONArray userlists = object.getJSONObject("result").getJSONArray("userlists");
              LogUtils.logInfo(SdkInit.class, "传输中");
              List<String> temp = new ArrayList<String>();
              for (int i = 0; i < userlists.length(); i++) {
                String jdUser = userlists.getString(i);
                temp.add(jdUser);
              }
              LoginDialog.accountNames = temp;
              LogUtils.logInfo(SdkInit.class, "传输完成");
              loginWithJd(listener);
            } else {
              jdLoginEnabled = false;
              loginWithYsdk(listener);
            }
          } else {
            ResponseDialogs.handleResultCode(mainHandler, activity, object);
            LogUtils.logInfo(SdkInit.class, "初始化失败，请检查参数");
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * loginInProgress is cleared only after the caller's listener has received the result.
   */
  private void loginWithJd(final SDKListener listener) {
    LoginLauncher.startLogin(activity, new LoginListener() {
      @Override
      public void onComplete(JSONObject object) {
        LogUtils.logInfo(JDSDK.class, "登录回调" + object.toString());
        listener.onComplete(object);
        loginInProgress = false;
      }
    });
  }

  private void loginWithYsdk(final SDKListener listener) {

    // The user listener is installed before any YSDK login call, so replies from both the stored
    // record and the picker reach YybHelper.
    YSDKApi.setUserListener(new YybHelper(activity, listener));
    // Only QQ and WX records are reused directly; any other platform, including None, shows the
    // picker.
    if (getLoginPlatform() == ePlatform.QQ || getLoginPlatform() == ePlatform.WX) {

      // 30 * 1000 gives a 30000 ms timeout; when it expires, the toast shows and LoadingDialog
      // closes itself.
      final LoadingDialog loadingDialog = LoadingDialog.createLoginDialog(activity, 30 * 1000, new LoadingDialog.TimeoutListener() {
        @Override
        public void onTimeout(LoadingDialog dialog) {
          ToastUtils.showShortToast(activity, "连接超时,请检查下网络!");
        }
      });

      ysdkLoggedIn = true;
      ysdkLoginRecord = new UserLoginRet();
      YSDKApi.getLoginRecord(ysdkLoginRecord);
      // The record's open_id and access token serve as the user name and password for
      // YybHelper.login.
      String userName = ysdkLoginRecord.open_id;
      String userPass = ysdkLoginRecord.getAccessToken();
      LogUtils.logInfo(LoginManager.class, "ret:" + ysdkLoginRecord);
      LogUtils.logInfo(LoginManager.class, "ret:" + ysdkLoginRecord.getAccessToken());

      if (getLoginPlatform() == ePlatform.QQ) {
        LogUtils.logInfo(LoginManager.class, "QQ?" + (getLoginPlatform() == ePlatform.QQ));
        loginPlatform = "qq";
      } else {
        LogUtils.logInfo(LoginManager.class, "WX?" + (getLoginPlatform() == ePlatform.WX));
        loginPlatform = "wx";
      }
      YybHelper.login(activity, userName, userPass, loginPlatform, loadingDialog);
    } else {
      ysdkLoggedIn = false;

      showLoginTypeDialog();
    }
  }

  /**
   * QQ is wired to the negative button and WX to the positive one, matching how LoginTypeDialog
   * maps them to its views. Not cancelable, so back does not close it and a platform must be
   * chosen.
   */
  private void showLoginTypeDialog() {
    LoginTypeDialog loginTypeDialog = new LoginTypeDialog.Builder(activity)
        .setNegativeButton(new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            YSDKApi.login(ePlatform.QQ);
            loginPlatform = "qq";
            dialog.dismiss();
          }
        }).setPositiveButton(new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            YSDKApi.login(ePlatform.WX);
            loginPlatform = "wx";
            dialog.dismiss();
          }
        }).setCancelable(false).build();

    loginTypeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    loginTypeDialog.show();
    LogUtils.logInfo(LoginManager.class, "whoLogin：" + loginPlatform);
  }

}
