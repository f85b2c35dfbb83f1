/*
 * Runs a two-step phone-binding screen. It first shows a prompt panel with bind-now and bind-later
 * choices, then a panel with a phone input. onCreate reads the game and channel ids from manifest
 * metadata and the saved access token from preferences, then wires only the prompt buttons.
 * Choosing to bind swaps the panels and only then looks up the input, the confirm button and the
 * close view. Confirm validates the number and sends a GET to the binding endpoint, and the
 * response's UI work is posted to the main looper.
 */
package com.eldevex.jdsdk.jd;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hodo.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.utils.HttpGetUtils;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.ResUtils;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.eldevex.jdsdk.utils.ToastUtils;
import com.eldevex.jdsdk.utils.ValidateUtils;
import com.eldevex.jdsdk.tencent.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BandPhoneActivity extends Activity{

    private View promptLayout;
    private View bindLayout;
    private TextView titleView;
    private Button laterBindButton;
    private Button immediatelyBindButton;
    private TextView closeView;
    private EditText phoneInput;
    private Button confirmButton;
    /**
     * This handler is static and shared by every instance. HTTP callbacks post dialog, toast and
     * finish calls through it so that they run on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private String gameId;
    private String channelId;
    private String accessToken;
    /**
     * Used by both the bind-later button and the close view, and it just ends the activity.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Swaps the prompt panel for the input panel and changes the title. The input views are looked
     * up only at the end, so phoneInput and confirmButton stay null until this listener has run.
     */
    private View.OnClickListener bindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            promptLayout.setVisibility(View.GONE);
            bindLayout.setVisibility(View.VISIBLE);
            titleView.setText(ResUtils.getStringId(BandPhoneActivity.this,"jd_tv_bindphonecode_title"));
            closeView.setVisibility(View.VISIBLE);
            bindPhoneViews(BandPhoneActivity.this);
        }
    };

    /**
     * Submits only when isPhoneInvalid returns false. That method has already shown a toast for
     * any rejected input.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if(!isPhoneInvalid()){
                String phoneNum = phoneInput.getText().toString();
                submitBindPhone(phoneNum);
            }
        }
    };

    /**
     * Resolves view ids by resource name through ResUtils and wires only the two prompt buttons.
     * The input panel is wired later by bindPhoneViews.
     */
    private void bindViews(Context context){
        promptLayout = findViewById(ResUtils.getViewId(context,"ll_sweet"));
        bindLayout = findViewById(ResUtils.getViewId(context,"ll_bind"));
        titleView = findViewById(ResUtils.getViewId(context,"jd_tv_bindphone_title"));
        laterBindButton = findViewById(ResUtils.getViewId(context,"jd_bt_laterbind"));
        immediatelyBindButton = findViewById(ResUtils.getViewId(context,"jd_bt_immediatelybind"));
        closeView = findViewById(ResUtils.getViewId(context,"jd_tv_bindphone_close"));

        laterBindButton.setOnClickListener(closeClickListener);
        immediatelyBindButton.setOnClickListener(bindClickListener);
    }

    private void submitBindPhone(String phoneNum){
        // The query carries type=phone, the entered number, the stored token, and the game and
        // channel ids read in onCreate.
        String urlStr = "https://api.sdkserver.example/index.php?r=user/binding&"
                + "type=phone&"
                + "value=" + phoneNum + "&"
                + "access_token=" + accessToken + "&"
                + "game_id=" + gameId + "&"
                + "package_id=" + channelId;
        // The dialog uses a 30 * 1000 = 30,000 ms timeout. If that passes, the user sees a
        // network-timeout toast.
        LoadingDialog loadingDialog = LoadingDialog.createWithTimeout(this, 30 * 1000,new LoadingDialog.TimeoutListener() {
            @Override
            public void onTimeout(LoadingDialog dialog) {
                ToastUtils.showShortToast(BandPhoneActivity.this,"连接超时,请检查下网络!") ;
            }
        });
        HttpGetUtils.fetchInBackground(urlStr, new HttpGetUtils.StringCallback() {
            @Override
            public void onResult(String result) {
                LogUtils.logInfo(BandPhoneActivity.class,"result："+result);
                try {
                    JSONObject resultJson = new JSONObject(result);
                    int code = resultJson.getInt("code");
                    // Code 1 means the number was bound, so the dialog is dismissed, a success
                    // toast shows and the screen closes. Any other code shows the server's
                    // "message" and leaves the screen open for another try.
                    if(code == 1){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                ToastUtils.showShortToast(BandPhoneActivity.this,"绑定成功");
                                finish();
                            }
                        });
                    }else{
                        final String message = resultJson.getString("message");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                ToastUtils.showShortToast(BandPhoneActivity.this,message);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks code or message, is only printed
                    // here, and nothing is posted to the main thread.
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Called from the bind listener after the panel swap. It also points the close view at the
     * close listener.
     */
    private void bindPhoneViews(Context context){
        phoneInput = findViewById(ResUtils.getViewId(context,"jd_et_bindphone_phonenum"));
        confirmButton = findViewById(ResUtils.getViewId(context,"jd_bt_bindphone_determine"));
        confirmButton.setOnClickListener(confirmClickListener);
        closeView.setOnClickListener(closeClickListener);
    }

    /**
     * Returns true when the input must not be sent, after a toast. An empty field gives the
     * enter-number toast; text that fails ValidateUtils.isPhoneNumber gives the format toast.
     */
    private boolean isPhoneInvalid(){
        String phoneNum = phoneInput.getText().toString();
        if (phoneNum.length() == 0){
            ToastUtils.showShortToast(this,"请输入手机号！");
            return true;
        }else if (!ValidateUtils.isPhoneNumber(phoneNum)){
            ToastUtils.showShortToast(this,"手机格式有误！");
            return true;
        }
        return false;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds both panels; the bind listener switches their visibility.
        setContentView(ResUtils.getLayoutId(this,"jd_bindphone_dialog"));

        gameId = MetaDataUtils.getMetaData(this,"JDAppId");
        channelId = MetaDataUtils.getMetaData(this,"JDChannelId");
        // This token is sent with the binding request, so it must already be saved under
        // "access_token".
        accessToken = PrefsUtils.getDefault(this).getString("access_token");

        bindViews(this);
    }
}
