/*
 * Logs a user in against the auth/authorize endpoint and routes the JSON reply to the next screen.
 * Each entry point builds a GET URL from the username, password, game id, package id and device
 * id, fetches it through HttpGetUtils, and treats a reply code of 1 as success. Success work is
 * posted to mainHandler: it sets LoginDialog.isLoggedIn, adds HDChannelId and message to the
 * reply, stores the access token in PrefsUtils, dismisses the loading dialog and finishes the
 * activity. Where is_certificate is read, 0 opens CertificationActivity and reports the login or
 * registration, and any other value completes the listener and then shows a phone or
 * quick-register screen. Any other code goes to ResponseDialogs and the listener gets message
 * "fail"; certifying, quickRegisterFirst and the LoginDialog flags are static state shared by
 * these calls.
 */
package com.eldevex.jdsdk.jd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hodo.reportsdk.sdk.HodoTrack;
import com.hodo.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.JDSDK;
import com.eldevex.jdsdk.listener.LoginListener;
import com.eldevex.jdsdk.tencent.LoadingDialog;
import com.eldevex.jdsdk.utils.DeviceUtils;
import com.eldevex.jdsdk.utils.HttpGetUtils;
import com.eldevex.jdsdk.utils.HttpGetUtils.StringCallback;
import com.eldevex.jdsdk.utils.JsonUtils;
import com.eldevex.jdsdk.utils.ResponseDialogs;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.eldevex.jdsdk.utils.ToastUtils;
import com.reyun.tracking.sdk.Tracking;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {
    /**
     * Set to true only in openCertification; finishCertifiedLogin and the certified branch of
     * loginWithPasswordDialog set it back to false.
     */
    public static boolean certifying = false; // 已打开实名认证页面时为 true
    /**
     * Bound to the main looper, so the UI steps posted from network callbacks (dialogs, toasts,
     * activity starts) run on the main thread whatever thread delivers the reply.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * On a new install, the first call while this class is loaded opens QBQuickRegisterPhone and
     * clears quickRegisterFirst, so every later call opens QuickRegisterPhone; without a new
     * install QuickRegisterPhone is always opened.
     */
    public static void openQuickRegister(final Activity activity) {
        LogUtils.logInfo(LoginUtils.class, "LoginUtils：" + LoginDialog.isNewInstall);

        if (LoginDialog.isNewInstall && quickRegisterFirst) {
            activity.startActivity(new Intent(activity, QBQuickRegisterPhone.class));
            quickRegisterFirst = false;
        } else {
            activity.startActivity(new Intent(activity, QuickRegisterPhone.class));
        }
    }

    /**
     * One-shot flag read and cleared only by openQuickRegister; being static, it keeps its value
     * for as long as the class stays loaded.
     */
    private static boolean quickRegisterFirst = true;

    /**
     * Full login with a 30 second loading dialog: on code 1 it hands off to
     * finishLoginForCertification when is_certificate is 0, otherwise to finishCertifiedLogin.
     * Only the second of those calls the listener, so a login that needs certification never
     * reaches listener.onComplete from here.
     */
    public static void loginWithPassword(final Activity activity, final LoginListener listener,
            final String username, final String password, final String gameId, final String packageId) {

        // Only username and password go through Uri.encode; gameId, packageId and the device id
        // are appended as they are, so they must already be URL-safe.
        final String url = "https://api.sdkserver.example/index.php?r=auth/authorize&UnallowToke=true&username=" + Uri.encode(username)
                + "&password=" + Uri.encode(password) + "&game_id=" + gameId + "&package_id=" + packageId + "&auto_register=true"
                + "&imei=" + DeviceUtils.getDeviceId(activity);


        // The timeout callback only shows a toast; the dialog itself is dismissed by the success
        // helpers or passed to ResponseDialogs on failure.
        final LoadingDialog dialog = LoadingDialog.createWithTimeout(activity, 30 * 1000, new LoadingDialog.TimeoutListener() {
            @Override
            public void onTimeout(LoadingDialog loadingDialog) {
                ToastUtils.showShortToast(activity, "连接超时,请检查下网络!");
            }
        });

        HttpGetUtils.fetchInBackground(url, new StringCallback() {

            @Override
            public void onResult(String result) {
                LogUtils.logInfo(LoginUtils.class, "result：" + result);

                // A body that is not JSON, or a success reply missing result, access_token or
                // is_certificate, ends in this catch, which only prints the trace: the listener is
                // not called and the dialog is not dismissed here.
                try {
                    final JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    if (code == 1) {
                        final String accessToken = object.getJSONObject("result").getString("access_token");
                        final int isCertificate = object.getJSONObject("result").getInt("is_certificate");

                        if (isCertificate == 0) { // 打开实名认证

                            finishLoginForCertification(object, accessToken, packageId, activity, username, password, dialog);

                        } else { // 查询手机号是否已绑定

                            finishCertifiedLogin(object, accessToken, packageId, listener, activity, username, password, dialog, gameId);

                        }

                        // Reads is_certificate again for logging only. The helpers above have just
                        // posted their work, so this log can come before that work has run.
                        LogUtils.logInfo(LoginUtils.class, "is_certificate：" + object.getJSONObject("result").getInt("is_certificate"));
                    } else {
                        // On failure the listener is called directly in the network callback, not
                        // posted to mainHandler, with message overwritten to "fail".
                        ResponseDialogs.handleResponse(dialog, mainHandler, activity, object);
                        object.put("message", "fail");
                        listener.onComplete(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * The handler argument is used only on the registration branch. Both branches share the same
     * "quick login" dialog and finish through loginWithPasswordDelayed, which waits one second
     * before completing.
     */
    public static void loginOrRegister(final Activity activity, final String username, final String password, final Handler handler, final String gameId, final String packageId, final LoginListener listener) {
        final LoadingDialog dialog = LoadingDialog.createWithMessage(activity, "快速登录中，请稍后......", 30 * 1000, new LoadingDialog.TimeoutListener() {
            @Override
            public void onTimeout(LoadingDialog loadingDialog) {
                ToastUtils.showShortToast(activity, "连接超时,请检查下网络!");
            }
        });

        // 用户名或密码为空，则自动注册并登录，否则直接登录
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            // TextUtils.isEmpty treats null and "" alike, so a missing password alone is enough to
            // register a new random account instead of logging in.
            RegisterUtils.registerWithDialog(activity, handler, gameId, packageId, listener, dialog);
        } else {
            loginWithPasswordDelayed(activity, username, password, gameId, packageId, listener, dialog);
        }
    }


    /**
     * Asks the server for the phone bound to this username. Only an empty "phone" string leads to
     * BandPhoneActivity; a non-empty value does nothing, and a missing "phone" key throws and is
     * only printed.
     */
    public static void checkPhoneBound(final Activity activity, String username, String gameId, String packageId) {
        String url = "https://api.sdkserver.example/index.php?r=user/callphonenumbyusername&username=" + Uri.encode(username) + "&game_id="
                + gameId + "&package_id=" + packageId;
        HttpGetUtils.fetchInBackground(url, new StringCallback() {

            @Override
            public void onResult(String jsonResult) {
                LogUtils.logInfo(LoginUtils.class, "jsonResult：" + jsonResult);

                try {
                    JSONObject object = new JSONObject(jsonResult);
                    int code = object.getInt("code");
                    if (code == 1) {
                        JSONObject resultObject = object.getJSONObject("result");
                        if (resultObject.getString("phone").equals("")) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //弹框提示去绑定手机号
                                    Intent intent = new Intent(activity, BandPhoneActivity.class);
                                    activity.startActivity(intent);
                                }
                            });
                        }

                    } else {
                        // A non-1 code is handed to ResponseDialogs.handleResultCode; no listener
                        // exists on this path to report the failure.
                        ResponseDialogs.handleResultCode(mainHandler, activity, object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does the same as the login branch of loginOrRegister but without the empty-credential check,
     * so blank credentials are sent to the server as they are.
     */
    public static void quickLogin(final Activity activity, final String username, final String password, final String gameId, final String packageId, final LoginListener listener) {

        final LoadingDialog dialog = LoadingDialog.createWithMessage(activity, "快速登录中，请稍后......", 30 * 1000, new LoadingDialog.TimeoutListener() {
            @Override
            public void onTimeout(LoadingDialog loadingDialog) {
                ToastUtils.showShortToast(activity, "连接超时,请检查下网络!");
            }
        });

        loginWithPasswordDelayed(activity, username, password, gameId, packageId, listener, dialog);
    }

    /**
     * Same request as loginWithPassword, with the success steps written out inline. Unlike those
     * helpers, the certification branch here does not store methodType or reset isRegistered, and
     * the certified branch opens the quick-register screen instead of checking the phone binding.
     * RegisterUtils calls it right after a registration succeeds.
     */
    public static void loginWithPasswordDialog(final Activity activity, final String username, final String password, final String gameId, final String packageId, final LoginListener listener, final Dialog dialog) {
        String url = "https://api.sdkserver.example/index.php?r=auth/authorize&UnallowToke=true&username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&game_id=" + gameId + "&package_id=" + packageId + "&auto_register=true"
                + "&imei=" + DeviceUtils.getDeviceId(activity);

        HttpGetUtils.fetchInBackground(url, new StringCallback() {
            @Override
            public void onResult(String result) {
                LogUtils.logInfo(LoginDialog.class, "result：" + result);

                try {
                    final JSONObject object = new JSONObject(result);
                    // getIntOrDefault with 0 means a reply with no "code" key is treated as
                    // failure instead of throwing.
                    int code = JsonUtils.getIntOrDefault(object, "code", 0);
                    if (code == 1) {

                        final String accessToken = object.getJSONObject("result").getString("access_token");
                        final int isCertificate = object.getJSONObject("result").getInt("is_certificate");

                        if (isCertificate == 0) { // 打开实名认证
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        LoginDialog.isLoggedIn = true;
                                        // HDChannelId and message must be added before
                                        // openCertification serializes the object into the intent,
                                        // or CertificationActivity would receive the reply without
                                        // them.
                                        object.put("HDChannelId", packageId);
                                        object.put("message", "success");
                                        PrefsUtils.getDefault(activity).putAndLog("access_token", accessToken);
                                        PrefsUtils.getDefault(activity).putAndLog("name", username);
                                        PrefsUtils.getDefault(activity).putAndLog("pwd", password);
                                        dialog.dismiss();
                                        ToastUtils.showToast(activity, username + "欢迎回来");
                                        activity.finish();
                                        // The activity is finished first, then certification is
                                        // opened and reported. reportLoginOrRegister still sees
                                        // isRegistered as set by a preceding registration, because
                                        // this branch never clears it.
                                        LoginUtils.openCertification(activity, object);
                                        LoginUtils.reportLoginOrRegister(activity, object);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        } else { // 打开快速注册手机页面
                            // certifying is cleared both here, at once in the callback, and again
                            // inside the posted runnable.
                            certifying = false;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        LoginDialog.isLoggedIn = true;
                                        object.put("HDChannelId", packageId);
                                        object.put("message", "success");
                                        // The listener runs before the token and credentials are
                                        // saved, so code inside onComplete cannot yet read the new
                                        // access_token from PrefsUtils.
                                        listener.onComplete(object);
                                        PrefsUtils.getDefault(activity).putAndLog("access_token", accessToken);
                                        PrefsUtils.getDefault(activity).putAndLog("name", username);
                                        PrefsUtils.getDefault(activity).putAndLog("pwd", password);
                                        dialog.dismiss();
                                        ToastUtils.showToast(activity, username + "欢迎回来");
                                        activity.finish();
                                        LoginUtils.openQuickRegister(activity);
                                        // Clearing isRegistered after this login means a later
                                        // reportLoginOrRegister counts the next session as a login
                                        // unless a new registration sets the flag again.
                                        LoginDialog.isRegistered = false;
                                        certifying = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }

                    } else {
                        ResponseDialogs.handleResponse(dialog, mainHandler, activity, object);
                        object.put("message", "fail");
                        listener.onComplete(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    // 登录成功后延时1秒回调并关闭页面
    public static void loginWithPasswordDelayed(final Activity activity, final String username, final String password, String gameId, String packageId, final LoginListener listener, final Dialog dialog) {
        // Ignores is_certificate and stores only access_token, not name or pwd, so neither
        // certification nor the phone check follows this login.
        String url = "https://api.sdkserver.example/index.php?r=auth/authorize&UnallowToke=true&username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&game_id=" + gameId + "&package_id=" + packageId + "&auto_register=true"
                + "&imei=" + DeviceUtils.getDeviceId(activity);
        HttpGetUtils.fetchInBackground(url, new StringCallback() {
            @Override
            public void onResult(String result) {
                LogUtils.logInfo(LoginDialog.class, "result：" + result);
                try {
                    final JSONObject object = new JSONObject(result);
                    int code = JsonUtils.getIntOrDefault(object, "code", 0);
                    if (code == 1) {
                        final String accessToken = object.getJSONObject("result").getString("access_token");
                        // The success steps run 1000 ms after the reply; for that second the
                        // dialog stays up and the listener has not been called.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LoginDialog.isLoggedIn = true;
                                    object.put("HDChannelId", packageId);
                                    object.put("message", "success");
                                    listener.onComplete(object);
                                    PrefsUtils.getDefault(activity).putAndLog("access_token", accessToken);
                                    dialog.dismiss();
                                    ToastUtils.showCustomToast(activity, username + "欢迎回来");
                                    activity.finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }, 1000);
                    } else {
                        ResponseDialogs.handleResponse(dialog, mainHandler, activity, object);
                        object.put("message", "fail");
                        listener.onComplete(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }


    /**
     * Success path when certification is still needed: the listener is not called here; the login
     * JSON goes to CertificationActivity instead. It also saves name, pwd and methodType "2" next
     * to the token.
     */
    private static void finishLoginForCertification(final JSONObject object, final String accessToken, final String packageId, final Activity activity, final String username, final String password, final Dialog dialog) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LoginDialog.isLoggedIn = true;
                    object.put("HDChannelId", packageId);
                    object.put("message", "success");
                    PrefsUtils.getDefault(activity).putAndLog("access_token", accessToken);
                    PrefsUtils.getDefault(activity).putAndLog("name", username);
                    PrefsUtils.getDefault(activity).putAndLog("pwd", password);
                    PrefsUtils.getDefault(activity).putAndLog("methodType", "2");
                    dialog.dismiss();
                    ToastUtils.showCustomToast(activity, username + "欢迎回来！");
                    activity.finish();
                    LoginUtils.openCertification(activity, object);
                    // reportLoginOrRegister reads LoginDialog.isRegistered, so it must run before
                    // the next line clears the flag; swapping the two would report every new
                    // registration as a login.
                    LoginUtils.reportLoginOrRegister(activity, object);
                    LoginDialog.isRegistered = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Success path for a certified account: the listener gets the reply first, then credentials
     * and methodType "2" are saved, the dialog is dismissed, isRegistered is cleared and the
     * activity finishes.
     */
    private static void finishCertifiedLogin(final JSONObject object, final String accessToken, final String packageId, final LoginListener listener, final Activity activity, final String username, final String password, final LoadingDialog dialog, final String gameId) {

        certifying = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LoginDialog.isLoggedIn = true;
                    object.put("HDChannelId", packageId);
                    object.put("message", "success");
                    listener.onComplete(object);
                    PrefsUtils.getDefault(activity).putAndLog("access_token", accessToken);
                    PrefsUtils.getDefault(activity).putAndLog("name", username);
                    PrefsUtils.getDefault(activity).putAndLog("pwd", password);
                    PrefsUtils.getDefault(activity).putAndLog("methodType", "2");
                    dialog.dismiss();
                    LoginDialog.isRegistered = false;
                    ToastUtils.showCustomToast(activity, username + "欢迎回来！");
                    activity.finish();

                    // 查询手机号是否已绑定
                    LoginUtils.checkPhoneBound(activity, username, gameId, packageId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Marks certification as open and passes the whole reply, including the fields added by the
     * caller, as the "loginJson" string extra.
     */
    private static void openCertification(Activity activity, JSONObject object) {
        certifying = true;
        Intent intent = new Intent(activity, CertificationActivity.class);
        intent.putExtra("loginJson", object.toString());
        activity.startActivity(intent);
    }

    /**
     * Needs result.gameuserid; if it is missing the JSONException reaches the caller's catch and
     * nothing is reported. If result has no is_new key, nothing is reported or saved either.
     */
    private static void reportLoginOrRegister(Activity activity, JSONObject object) throws JSONException {
        JSONObject resultObject = object.getJSONObject("result");
        String gameUserId = resultObject.getString("gameuserid");
        if (resultObject.has("is_new")) {
            LogUtils.logInfo(JDSDK.class, "isNew:" + resultObject.getString("is_new"));
            // A registration is reported only when the server says is_new is "1" and this session
            // set isRegistered. For example, is_new "1" with isRegistered false is reported as a
            // login. getString also turns a numeric 1 into "1".
            if ("1".equals(resultObject.getString("is_new")) && LoginDialog.isRegistered) {
                LogUtils.logInfo(JDSDK.class, "是用户名注册用户，LoginDialog.isRegist ： " + LoginDialog.isRegistered);
                LogUtils.logInfo(JDSDK.class, "是用户名注册用户，gameUserId是 ： " + gameUserId);
                LogUtils.logInfo(JDSDK.class, "热云上报注册开始");
                Tracking.setRegisterWithAccountID(gameUserId);
                LogUtils.logInfo(JDSDK.class, "热云上报注册结束");

                // 经典统计注册上报
                LogUtils.logInfo(JDSDK.class, "经典统计上报注册开始");
                HodoTrack.resgisterReport(activity, gameUserId);
                LogUtils.logInfo(JDSDK.class, "经典统计上报注册结束");
                // Both branches save gameUserId, so after either report it holds the id from the
                // latest login.
                PrefsUtils.getDefault(activity).putAndLog("gameUserId", gameUserId);

            } else {

                LogUtils.logInfo(JDSDK.class, "是登录用户，LoginDialog.isRegist ： " + LoginDialog.isRegistered);
                LogUtils.logInfo(JDSDK.class, "是登录用户");

                // 热云上报登录
                LogUtils.logInfo(JDSDK.class, "热云上报登录开始");
                Tracking.setLoginSuccessBusiness(gameUserId);
                LogUtils.logInfo(JDSDK.class, "热云上报登录结束");

                // 经典统计登录
                LogUtils.logInfo(JDSDK.class, "经典统计上报登录开始");
                HodoTrack.loginReport(activity, gameUserId);
                LogUtils.logInfo(JDSDK.class, "经典统计上报登录结束");
                // 本地保存当前用户id
                PrefsUtils.getDefault(activity).putAndLog("gameUserId", gameUserId);

            }
        }
    }


}
