/*
 * Collects a phone number on a form prefilled with the stored name and password and, once it
 * passes validation, sends a quick-register GET with those values, the stored access token and the
 * meta-data app and channel IDs. A 30-second loading dialog covers the request, and the JSON reply
 * is turned into UI work posted to the main-thread handler. Code 1 saves a screenshot of the
 * window and closes the activity, and other codes toast the server message and bound username. The
 * go-to-game button saves a screenshot and closes without any request.
 */
package com.eldevex.jdsdk.jd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hodo.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.utils.HttpGetUtils;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.ResUtils;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.eldevex.jdsdk.utils.ToastUtils;
import com.eldevex.jdsdk.utils.ValidateUtils;
import com.eldevex.jdsdk.utils.WindowUtils;
import com.eldevex.jdsdk.tencent.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickRegisterPhone extends Activity {
    /**
     * Main-looper handler shared by all instances; the reply callback uses it so view updates and
     * finish run on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private String appId;
    private String channelId;
    private String accessToken;
    private String username;
    private String password;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText phoneInput;
    private Button sendButton;
    private Button gotoGameButton;

    /**
     * Depends on setContentView having run and on username and password being read first, since it
     * copies them into the inputs.
     */
    private void initViews(Context context){
        this.usernameInput = findViewById(ResUtils.getViewId(context, "jd_bindphone_username"));
        this.passwordInput = findViewById(ResUtils.getViewId(context, "jd_bindphone_password"));
        this.phoneInput = findViewById(ResUtils.getViewId(context, "jd_bindphone_phone"));
        this.sendButton = findViewById(ResUtils.getViewId(context, "jd_bt_send"));
        this.gotoGameButton = findViewById(ResUtils.getViewId(context, "jd_bt_gotogame"));
        this.usernameInput.setText(username);
        this.passwordInput.setText(password);

        this.sendButton.setOnClickListener(this.sendListener);
        this.gotoGameButton.setOnClickListener(this.gotoGameListener);
    }

    /**
     * Skips registration but still saves a capture of the current window before closing.
     */
    private View.OnClickListener gotoGameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveScreenshot();
            finish();
        }
    };
    private View.OnClickListener sendListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Validation reports the problem by toast itself, so this only has to stop.
            if (isPhoneInvalid()) {
                return;
            }

            // Only the typed username, password and phone are percent-encoded; for example a phone
            // typed as "138 0000" would go out as "138+0000".
            String url = "https://api.sdk.example/index.php?r=user/quickRegister" +
                    "&username=" + urlEncode(usernameInput.getText().toString()) + "&password=" + urlEncode(passwordInput.getText().toString()) +
                    "&phone=" + urlEncode(phoneInput.getText().toString()) + "&access_token=" + accessToken +
                    "&game_id=" + appId + "&package_id=" + channelId;
            // Timeout is 30000 ms; the listener only tells the user to check the network.
            final LoadingDialog loadingDialog = LoadingDialog.createWithTimeout(QuickRegisterPhone.this, 30000L, new LoadingDialog.TimeoutListener() {
                @Override
                public void onTimeout(LoadingDialog dialog) {
                    ToastUtils.showShortToast(QuickRegisterPhone.this, "连接超时,请检查下网络!");
                }
            });
            // Each branch posts its view work to mainHandler rather than touching views inside the
            // callback.
            HttpGetUtils.fetchInBackground(url, new HttpGetUtils.StringCallback() {
                @Override
                public void onResult(String jsonString) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // Success is code 1 exactly; any other code expects a message and a result
                        // object holding binding_username.
                        if (jsonObject.getInt("code") == 1) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Screenshot is taken first, while the form is still on
                                    // screen, then the dialog is dismissed and the activity
                                    // finished.
                                    saveScreenshot();
                                    loadingDialog.dismiss();
                                    finish();
                                }
                            });
                        }
                        else{
                            // A missing key throws JSONException, which skips the post below and
                            // lands in the catch, so no toast appears and the dialog is not
                            // dismissed here.
                            final String message = jsonObject.getString("message");
                            JSONObject insideObject = jsonObject.getJSONObject("result");
                            final String bindingUsername = insideObject.getString("binding_username");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    ToastUtils.showShortToast(QuickRegisterPhone.this, message + "，账号为：" + bindingUsername);
                                }
                            });
                        }
                        // Logged only when parsing and the branch's key lookups succeeded.
                        LogUtils.logInfo(QBQuickRegisterPhone.class, "jsonObject：" + jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Encodes as UTF-8, a charset every Java platform supports, so the raw-value fallback is not
     * expected to run.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Captures the full decor view and passes it to WindowUtils.saveCapture; called from both the
     * success path and the go-to-game button.
     */
    private void saveScreenshot(){
        WindowUtils.saveCapture(this, WindowUtils.captureView(getWindow().getDecorView()));
    }

    /**
     * True means invalid: an empty field gets the "enter a phone number" toast, otherwise a failed
     * ValidateUtils check gets the format toast.
     */
    private boolean isPhoneInvalid(){
        boolean flag = false;
        String phone = phoneInput.getText().toString();
        if (phone.length() == 0){
            ToastUtils.showShortToast(this, "请输入手机号！");
            flag = true;
        }
        else if (!ValidateUtils.isPhoneNumber(phone)){
            ToastUtils.showShortToast(this, "手机格式有误！");
            flag = true;
        }
        return flag;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout is looked up by resource name, so it must exist under jd_quickregisterphone.
        setContentView(ResUtils.getLayoutId(this, "jd_quickregisterphone"));
        this.appId = MetaDataUtils.getMetaData(this, "JDAppId");
        this.channelId = MetaDataUtils.getMetaData(this, "JDChannelId");
        this.accessToken = PrefsUtils.getDefault(this).getString("access_token");
        this.username = PrefsUtils.getDefault(this).getString("name");
        this.password = PrefsUtils.getDefault(this).getString("pwd");
        // Runs last because it reads the stored username and password loaded just above.
        initViews(this);
    }
}
