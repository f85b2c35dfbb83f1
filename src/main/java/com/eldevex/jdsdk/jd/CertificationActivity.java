/*
 * Collects a real name and an ID number after login and submits them for real-name certification
 * before the login result is handed on. The login response JSON arrives as the "loginJson" extra.
 * On confirm, its result object supplies is_new, username and access_token, the inputs are
 * validated, and a URL-encoded GET goes to the certification endpoint. On code 1 the login
 * completes through LoginDialog.loginListener, then phone binding is checked (is_new 0) or quick
 * register opens (is_new 1). Back presses are swallowed, so the screen closes only after
 * certification succeeds.
 */
package com.eldevex.jdsdk.jd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hodo.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.utils.HttpGetUtils;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.ResUtils;
import com.eldevex.jdsdk.utils.ToastUtils;
import com.eldevex.jdsdk.utils.ValidateUtils;
import com.eldevex.jdsdk.tencent.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationActivity extends Activity{
    private EditText nameInput;
    private EditText idInput;
    private Button confirmButton;
    private String loginJson;
    private String appId;
    private String channelId;
    /**
     * A static main-looper handler. Callback results are posted through it so that dialog, toast
     * and finish calls run on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId(this,"jd_certification_activity"));
        // The raw login response is kept as a string and parsed again on every confirm click.
        loginJson = getIntent().getStringExtra("loginJson");
        appId = MetaDataUtils.getMetaData(this, "JDAppId");
        channelId = MetaDataUtils.getMetaData(this, "JDChannelId");
        bindViews(this);
    }

    /**
     * Returning false for every key skips Activity's default key-up handling, which is where a
     * back press would normally reach onBackPressed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Left empty so that a back press that does reach here does nothing. The only calls to finish
     * are in finishLogin and finishLoginAndCheckPhone.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the default handling, while every other key is reported as
        // unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    private void bindViews(Context context){
        nameInput = findViewById(ResUtils.getViewId(context,"jd_et_certification_name"));
        idInput = findViewById(ResUtils.getViewId(context,"jd_et_certification_card"));
        confirmButton = findViewById(ResUtils.getViewId(context,"jd_bt_certification_determine"));

        confirmButton.setOnClickListener(confirmClickListener);
    }

    /**
     * Reads the stored login result, validates the inputs and sends the certification request.
     * Missing login fields or an encoding failure are caught at the end and only printed.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                final JSONObject loginJsonObject = new JSONObject(loginJson);
                final int isNew = loginJsonObject.getJSONObject("result").getInt("is_new");
                final String username = loginJsonObject.getJSONObject("result").getString("username");
                String accessToken = loginJsonObject.getJSONObject("result").getString("access_token");
                // Only the name is trimmed. The ID number goes to ValidateUtils.isIdCard exactly
                // as typed.
                String realName = nameInput.getText().toString().trim();
                String idNum = idInput.getText().toString();
                if(!isInputInvalid(realName, idNum)){
                    // All three values are URL-encoded as UTF-8, and this request sends no app or
                    // channel id.
                    String urlStr = "https://api.sdkserver.example/index.php?r=user/realcertification&"
                            + "realname=" + URLEncoder.encode(realName,"utf-8") + "&"
                            + "idnumber=" + URLEncoder.encode(idNum,"utf-8")  + "&"
                            + "access_token=" + URLEncoder.encode(accessToken,"utf-8");
                    // The dialog uses a 30,000 ms timeout that shows a network toast. It is
                    // dismissed by whichever main-thread runnable handles the response.
                    final LoadingDialog dialog = LoadingDialog.createWithTimeout(CertificationActivity.this, 30 * 1000, new LoadingDialog.TimeoutListener() {
                        @Override
                        public void onTimeout(LoadingDialog d) {
                            ToastUtils.showShortToast(CertificationActivity.this, "连接超时,请检查下网络!");
                        }
                    });
                    HttpGetUtils.fetchInBackground(urlStr, new HttpGetUtils.StringCallback() {
                        @Override
                        public void onResult(String result) {
                            LogUtils.logInfo(CertificationActivity.class,"url_result"+result);
                            try {
                                final JSONObject resultJson = new JSONObject(result);
                                int code = resultJson.getInt("code");
                                // On code 1 the branch follows is_new from the login result. A
                                // value other than 0 or 1 matches neither branch, so nothing is
                                // posted.
                                if(code == 1){
                                    if (isNew == 0) {
                                        finishLoginAndCheckPhone(dialog,loginJsonObject,username);
                                    }else if(isNew == 1){
                                        finishLogin(dialog,loginJsonObject);
                                    }
                                }else{
                                    // The error message is read inside the runnable. A missing
                                    // "message" is printed and no toast is shown.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            String message = null;
                                            try {
                                                message = resultJson.getString("message");
                                                ToastUtils.showShortToast(CertificationActivity.this,message);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Posted to the main thread. It hands the login JSON to the static LoginDialog.loginListener,
     * clears LoginDialog.isRegistered, closes this screen, then opens quick register with this
     * activity as the context.
     */
    private void finishLogin(final LoadingDialog dialog, final JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                LoginDialog.loginListener.onComplete(json);
                LoginDialog.isRegistered = false;
                CertificationActivity.this.finish();
                LoginUtils.openQuickRegister(CertificationActivity.this);
            }
        });
    }

    /**
     * Posted to the main thread. It delivers the login JSON to the listener, closes this screen,
     * then asks LoginUtils to check whether this username has a phone bound, using the metadata
     * app and channel ids.
     */
    private void finishLoginAndCheckPhone(final LoadingDialog dialog, final JSONObject json,final String username) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                LoginDialog.loginListener.onComplete(json);
                CertificationActivity.this.finish();

                LoginUtils.checkPhoneBound(CertificationActivity.this,username,appId,channelId);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure with its toast. For example, name "Li"
     * with an empty ID hits the second branch and returns true.
     */
    private boolean isInputInvalid(String realName,String idNum){
        if(realName.length() == 0){
            ToastUtils.showShortToast(this,"请输入姓名！");
            return true;
        }else if(idNum.length() == 0){
            ToastUtils.showShortToast(this,"请输入身份证号！");
            return true;
        }else if(!ValidateUtils.isIdCard(idNum)){
            ToastUtils.showShortToast(this,"身份证格式有误！");
            return true;
        }
        return false;
    }



}
