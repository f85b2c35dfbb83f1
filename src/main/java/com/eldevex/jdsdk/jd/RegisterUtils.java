/*
 * Creates accounts through the user/register endpoint and then logs in with the same credentials
 * through LoginUtils, so a successful registration ends logged in. registerRandom and
 * registerWithDialog first call fetchRandomAccount, which gets a username and password from
 * user/rand and passes them on through RandomAccountCallback; registerAccount uses credentials
 * supplied by the caller and first checks that a network is available. On code 1 each path sets
 * LoginDialog.isRegistered before the login call, and reportLoginOrRegister in LoginUtils reads
 * that flag to report a registration. On any other code the caller's handler dismisses the dialog
 * and shows the server's message.
 */
package com.eldevex.jdsdk.jd;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.hodo.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.listener.LoginListener;
import com.eldevex.jdsdk.tencent.LoadingDialog;
import com.eldevex.jdsdk.utils.DeviceUtils;
import com.eldevex.jdsdk.utils.HttpGetUtils;
import com.eldevex.jdsdk.utils.HttpGetUtils.StringCallback;
import com.eldevex.jdsdk.utils.JsonUtils;
import com.eldevex.jdsdk.utils.NetworkUtils;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.eldevex.jdsdk.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUtils {
    /**
     * Receives the generated credentials from fetchRandomAccount; it is called only when the
     * user/rand reply has both result.username and result.password.
     */
    public interface RandomAccountCallback {
        void onRandomAccount(String username, String password);
    }

    /**
     * Registers a random account with its own 30 second dialog, then logs in through
     * loginWithPasswordDialog, which dismisses that dialog on success.
     */
    public static void registerRandom(final Activity activity, final Handler handler, final String gameId, final String packageId, final LoginListener listener) {
        //生成一个加载在线程框
        final LoadingDialog dialog = LoadingDialog.createWithTimeout(activity, 30 * 1000, new LoadingDialog.TimeoutListener() {
            @Override
            public void onTimeout(LoadingDialog loadingDialog) {
                ToastUtils.showShortToast(activity, "连接超时,请检查下网络!");
            }
        });
        fetchRandomAccount(gameId, packageId, new RandomAccountCallback() {
            @Override
            public void onRandomAccount(String username, String password) {
                // The request also carries the device id as idfa and
                // DeviceUtils.getFingerprintHash() as identif; gameId and packageId are not
                // encoded.
                String url = "https://api.sdkserver.example/index.php?r=user/register&username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&game_id=" + gameId + "&package_id=" + packageId +
                        "&idfa=" + DeviceUtils.getDeviceId(activity) + "&identif=" + DeviceUtils.getFingerprintHash();

                HttpGetUtils.fetchInBackground(url, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            final JSONObject object = new JSONObject(result);
                            // The server's message is read before it is overwritten with
                            // "success", so the failure toast shows the server's own text. A reply
                            // with no "message" key throws here even when the code is 1.
                            final String res_message = object.getString("message");
                            int code = object.getInt("code");
                            if (code == 1) {
                                object.put("message", "success");
                                if (object.getString("message").equals("success")) {
                                    // 登录
                                    LoginDialog.isRegistered = true;
                                    LoginUtils.loginWithPasswordDialog(activity, username, password, gameId, packageId, listener, dialog);
                                }
                            } else {
                                // 结束 关闭dialog
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        ToastUtils.showShortToast(activity, res_message);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                });
            }
        });
    }

    /**
     * Registration step of LoginUtils.loginOrRegister: it reuses that caller's dialog and finishes
     * through loginWithPasswordDelayed, so success completes after the one second delay.
     */
    public static void registerWithDialog(final Activity activity, final Handler handler, final String gameId, final String packageId,
                                          final LoginListener listener, final Dialog dialog) {
        fetchRandomAccount(gameId, packageId, new RandomAccountCallback() {
            @Override
            public void onRandomAccount(String username, String password) {
                String url = "https://api.sdkserver.example/index.php?r=user/register&username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&game_id=" + gameId + "&package_id=" + packageId +
                        "&idfa=" + DeviceUtils.getDeviceId(activity) + "&identif=" + DeviceUtils.getFingerprintHash();

                HttpGetUtils.fetchInBackground(url, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            final JSONObject object = new JSONObject(result);
                            final String res_message = object.getString("message");
                            int code = object.getInt("code");
                            if (code == 1) {
                                object.put("message", "success");
                                if (object.getString("message").equals("success")) {
                                    // 登录
                                    PrefsUtils.getDefault(activity).putAndLog("quickUsername", username);
                                    PrefsUtils.getDefault(activity).putAndLog("quickPassword", password);
                                    LoginDialog.isRegistered = true;
                                    LoginUtils.loginWithPasswordDelayed(activity, username, password, gameId, packageId, listener, dialog);
                                }
                            } else {
                                // 结束 关闭dialog
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        ToastUtils.showShortToast(activity, res_message);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                });
            }
        });
    }


    /**
     * Registers the credentials the user chose. The URL is built before the network check, but
     * with no network only a toast is shown: no dialog is created and the listener is not called.
     */
    public static void registerAccount(final Activity activity, final Handler handler, final String username,
                                       final String password, final String gameId, final String packageId, final LoginListener listener) {

        final String url = "https://api.sdkserver.example/index.php?r=user/register&username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&game_id=" + gameId + "&package_id=" + packageId +
                "&idfa=" + DeviceUtils.getDeviceId(activity) + "&identif=" + DeviceUtils.getFingerprintHash();

        if (NetworkUtils.isNetworkAvailable(activity)) {

            final LoadingDialog dialog = LoadingDialog.createWithTimeout(activity, 30 * 1000, new LoadingDialog.TimeoutListener() {
                @Override
                public void onTimeout(LoadingDialog loadingDialog) {
                    ToastUtils.showShortToast(activity, "连接超时,请检查下网络!");
                }
            });

            HttpGetUtils.fetchInBackground(url, new StringCallback() {
                @Override
                public void onResult(String result) {
                    LogUtils.logInfo(RegisterUtils.class, "jsonResult：" + result);
                    try {
                        final JSONObject object = new JSONObject(result);
                        final String res_message = object.getString("message");
                        // Unlike the random-account paths, a missing "code" counts as 0, that is
                        // failure, instead of throwing; "message" is still read with getString
                        // above and must be present.
                        int code = JsonUtils.getIntOrDefault(object, "code", 0);
                        if (code == 1) {
                            object.put("message", "success");
                            Log.d("TAG", "onRequestComplete: " + object.toString());
                            if (JsonUtils.getStringOrDefault(object, "message", "").equals("success")) {
                                // 登录
                                LoginDialog.isRegistered = true;
                                // isRegistered is set just before this login so a new account
                                // created here is reported as a registration when the
                                // certification branch runs.
                                LoginUtils.loginWithPasswordDialog(activity, username, password, gameId, packageId, listener, dialog);
                            }
                        } else {
                            // 结束 关闭dialog
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    ToastUtils.showShortToast(activity, res_message);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            //没有网络时提示
            ToastUtils.showShortToast(activity, "没有网络！");
        }
    }

    // 获取随机用户名密码
    private static void fetchRandomAccount(final String gameId, final String packageId, final RandomAccountCallback callback) {
        // Only gameId and packageId are sent; the server picks the username and password and
        // returns them under "result".
        HttpGetUtils.fetchInBackground("https://api.sdkserver.example/index.php?r=user/rand&game_id=" + gameId + "&package_id=" + packageId, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    LogUtils.logInfo(RegisterUtils.class, "result：" + result);
                    JSONObject object = new JSONObject(result);
                    String username = object.getJSONObject("result").getString("username");
                    String password = object.getJSONObject("result").getString("password");
                    // The callback runs inside this network callback, so the register request it
                    // starts is issued from the same thread that delivered this reply. If either
                    // field is missing, the callback never runs and the caller's dialog stays
                    // open.
                    callback.onRandomAccount(username, password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

}
