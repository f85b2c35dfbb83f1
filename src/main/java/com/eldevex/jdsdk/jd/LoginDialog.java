/*
 * Shows the account login screen and hands each button's action to LoginUtils or RegisterUtils,
 * passing along three things: the game and channel ids read from manifest meta-data, the static
 * loginListener for the outcome, and a main-thread handler. onCreate reads those ids and sets
 * isNewInstall before bindViews wires the views, so both are ready before any click. The support
 * contacts are read only while binding, so they must be set before the screen is created.
 * accountNames backs the saved-account drop-down and is read again on each pick.
 */
package com.eldevex.jdsdk.jd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.jdsdk.adapter.UserNameAdapter;
import com.eldevex.jdsdk.listener.IEditTextChangeListener;
import com.eldevex.jdsdk.listener.LoginListener;
import com.eldevex.jdsdk.utils.ButtonStateBinder;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.ResUtils;
import com.eldevex.jdsdk.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 经典账号登录页面：账号密码登录、注册、一键注册、快速游戏
 */
public class LoginDialog extends Activity {
    /**
     * Static, so it must be set before the screen opens; every action below passes it on.
     */
    public static LoginListener loginListener;
    public static String qqNumber;
    public static String customerServicePhone;
    /**
     * Shared with the drop-down adapter and read by position on each pick, so the two stay aligned
     * only while the list is unchanged.
     */
    public static List<String> accountNames = new ArrayList<String>();
    public static boolean isNewInstall;
    public static boolean isLoggedIn;
    public static boolean isRegistered;
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread; it is handed to
     * the register and quick-login calls.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private ListView accountList;
    private String gameId;
    private String channelId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId(this, "jd_login_dialog"));
        // MetaDataUtils gives null when the key is absent, and that null is then passed to every
        // call below.
        gameId = MetaDataUtils.getMetaData(this, "JDAppId");
        channelId = MetaDataUtils.getMetaData(this, "JDChannelId");
        // True when no name is saved, since getString returns an empty string for a missing key.
        isNewInstall = PrefsUtils.getDefault(this).getString("name").equals("");
        bindViews(this);
    }

    private void bindViews(final Context context) {
        usernameInput = findViewById(ResUtils.getViewId(context, "jd_et_login_username"));
        passwordInput = findViewById(ResUtils.getViewId(context, "jd_et_login_password"));
        loginButton = findViewById(ResUtils.getViewId(context, "jd_bt_login_login"));
        accountList = findViewById(ResUtils.getViewId(context, "jd_lv_login_accounts"));
        TextView serviceView = findViewById(ResUtils.getViewId(context, "jd_tv_login_service"));
        // Read once here, so later changes to the two statics do not update the text.
        serviceView.setText("客服QQ：" + qqNumber + "  客服电话：" + customerServicePhone);

        // 账号和密码都有内容时登录按钮才可点击
        ButtonStateBinder.setListener(new IEditTextChangeListener() {
            @Override
            public void buttonColorChange(boolean isHasContent) {
                loginButton.setBackgroundResource(ResUtils.getDrawableId(context, isHasContent ? "jd_bt_true" : "jd_bt_login"));
            }
        });
        new ButtonStateBinder.Builder(loginButton).setEditTexts(usernameInput, passwordInput);
        // Refills the last saved name and password; missing keys give empty fields.
        usernameInput.setText(PrefsUtils.getDefault(context).getString("name"));
        passwordInput.setText(PrefsUtils.getDefault(context).getString("pwd"));

        loginButton.setOnClickListener(loginClickListener);
        findViewById(ResUtils.getViewId(context, "jd_bt_login_register")).setOnClickListener(registerClickListener);
        findViewById(ResUtils.getViewId(context, "jd_bt_login_random")).setOnClickListener(randomClickListener);
        findViewById(ResUtils.getViewId(context, "jd_bt_login_quick")).setOnClickListener(quickClickListener);
        findViewById(ResUtils.getViewId(context, "jd_bt_login_more")).setOnClickListener(moreClickListener);

        accountList.setAdapter(new UserNameAdapter(context, accountNames));
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the name is replaced; the password field keeps whatever it held.
                usernameInput.setText(accountNames.get(position));
                accountList.setVisibility(View.GONE);
            }
        });
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the fields at click time, so edits made after the prefill are what get sent.
            LoginUtils.loginWithPassword(LoginDialog.this, loginListener, usernameInput.getText().toString(),
                    passwordInput.getText().toString(), gameId, channelId);
        }
    };

    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RegisterUtils.registerAccount(LoginDialog.this, mainHandler, usernameInput.getText().toString(),
                    passwordInput.getText().toString(), gameId, channelId, loginListener);
        }
    };

    private View.OnClickListener randomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends no typed input, only the ids.
            RegisterUtils.registerRandom(LoginDialog.this, mainHandler, gameId, channelId, loginListener);
        }
    };

    // 快速游戏：首次注册随机账号并保存，之后用保存的账号登录
    private View.OnClickListener quickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrefsUtils prefsUtils = PrefsUtils.getDefault(LoginDialog.this);
            // Both keys are empty strings until a quick account has been saved.
            LoginUtils.loginOrRegister(LoginDialog.this, prefsUtils.getString("quickUsername"), prefsUtils.getString("quickPassword"),
                    mainHandler, gameId, channelId, loginListener);
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE.
            accountList.setVisibility(accountList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    };
}
