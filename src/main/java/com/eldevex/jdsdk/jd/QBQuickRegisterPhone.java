/*
 * Lets the user register by phone: the form is prefilled with the stored name and password, and a
 * valid phone number sends a GET to the quick-register endpoint with those fields, the stored
 * access token and the meta-data app and channel IDs. A loading dialog with a 30-second timeout
 * covers the request, and the JSON reply is handled by posting UI work through the main-thread
 * handler. Code 1 saves a window screenshot and closes the screen; other codes toast the server
 * message and bound account. A non-empty qrCodeUrl is drawn as a QR image, recycled in onStop and
 * onDestroy and redrawn in onRestart.
 */
package com.eldevex.jdsdk.jd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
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
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class QBQuickRegisterPhone extends Activity {
    /**
     * Bound to the main looper, so runnables posted from the reply callback touch views and finish
     * the activity on the UI thread.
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
    private View qrLayout;
    /**
     * Set from outside before this activity is created; initViews calls equals on it, so it must
     * be non-null, with an empty string hiding the QR area.
     */
    public static String qrCodeUrl;
    /**
     * Owned by this activity and recycled in onStop and onDestroy, which is why onRestart builds
     * it again.
     */
    private Bitmap qrBitmap;
    private ImageView qrImage;

    /**
     * Must run after setContentView and after username and password are loaded in onCreate, since
     * it prefills the inputs from those fields.
     */
    private void initViews(Context context) {
        this.qrLayout = findViewById(ResUtils.getViewId(context, "jd_rl_qb"));
        this.usernameInput = findViewById(ResUtils.getViewId(context, "jd_qb_bindphone_username"));
        this.passwordInput = findViewById(ResUtils.getViewId(context, "jd_qb_bindphone_password"));
        this.phoneInput = findViewById(ResUtils.getViewId(context, "jd_qb_bindphone_phone"));
        this.sendButton = findViewById(ResUtils.getViewId(context, "jd_qb_bt_send"));
        this.gotoGameButton = findViewById(ResUtils.getViewId(context, "jd_qb_bt_gotogame"));
        this.usernameInput.setText(this.username);
        this.passwordInput.setText(this.password);
        this.sendButton.setOnClickListener(this.sendListener);
        this.gotoGameButton.setOnClickListener(this.gotoGameListener);
        // Only the empty string hides the QR area; any other value is encoded into the image
        // below.
        if (qrCodeUrl.equals("")) {
            this.qrLayout.setVisibility(View.GONE);
        } else {
            this.qrLayout.setVisibility(View.VISIBLE);
            this.qrImage = findViewById(ResUtils.getViewId(this, "jd_iv_qb"));
            // 500 is the side length, in pixels, requested from the encoder.
            this.qrBitmap = createQrBitmap(qrCodeUrl, 500);
            this.qrImage.setImageBitmap(this.qrBitmap);
        }
    }

    /**
     * Leaves without registering: the current window is still captured and saved before the
     * activity closes.
     */
    private View.OnClickListener gotoGameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveScreenshot();
            finish();
        }
    };
    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isPhoneInvalid shows its own toast, so returning here gives the user feedback
            // without sending anything.
            if (isPhoneInvalid()) {
                return;
            }

            // The three typed fields pass through urlEncode, e.g. a password "a b&c" is sent as
            // "a+b%26c", so it cannot end early or add a parameter.
            String url = "https://api.sdk.example/index.php?r=user/quickRegister" +
                    "&username=" + urlEncode(usernameInput.getText().toString()) + "&password=" + urlEncode(passwordInput.getText().toString()) +
                    "&phone=" + urlEncode(phoneInput.getText().toString()) + "&access_token=" + accessToken +
                    "&game_id=" + appId + "&package_id=" + channelId;
            // 30000 ms is 30 seconds; on timeout the listener only shows a network toast.
            final LoadingDialog loadingDialog = LoadingDialog.createWithTimeout(QBQuickRegisterPhone.this, 30000L, new LoadingDialog.TimeoutListener() {
                @Override
                public void onTimeout(LoadingDialog dialog) {
                    ToastUtils.showShortToast(QBQuickRegisterPhone.this, "连接超时,请检查下网络!");
                }
            });
            // Whatever thread delivers onResult, all view work below is posted to mainHandler.
            HttpGetUtils.fetchInBackground(url, new HttpGetUtils.StringCallback() {
                @Override
                public void onResult(String jsonString) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // A code of 1 is the only value treated as success; every other value
                        // reads message and result.binding_username.
                        if (jsonObject.getInt("code") == 1) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Captured before dismiss and finish so the screenshot shows
                                    // the filled-in form rather than a closing window.
                                    saveScreenshot();
                                    loadingDialog.dismiss();
                                    finish();
                                }
                            });
                        } else {
                            // If message, result or binding_username is absent, a JSONException
                            // jumps to the catch, so neither toast nor dismiss is posted.
                            final String message = jsonObject.getString("message");
                            JSONObject insideObject = jsonObject.getJSONObject("result");
                            final String bindingUsername = insideObject.getString("binding_username");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    ToastUtils.showShortToast(QBQuickRegisterPhone.this, message + "，账号为：" + bindingUsername);
                                }
                            });
                        }
                        // Reached after either branch, but only when parsing and key lookups
                        // succeeded.
                        LogUtils.logInfo(QBQuickRegisterPhone.class, "jsonObject：" + jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };

    /**
     * UTF-8 is a charset every Java platform must support, so the fallback that returns the raw
     * value is not reached in practice.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Captures the whole decor view, including the prefilled credentials, and hands the image to
     * WindowUtils.saveCapture.
     */
    private void saveScreenshot() {
        WindowUtils.saveCapture(this, WindowUtils.captureView(getWindow().getDecorView()));
    }

    /**
     * Returns true when the number must not be sent; the empty case is checked first so it gets
     * its own "enter a phone number" toast instead of the format error.
     */
    private boolean isPhoneInvalid() {
        boolean flag = false;
        String phone = phoneInput.getText().toString();
        if (phone.length() == 0) {
            ToastUtils.showShortToast(this, "请输入手机号！");
            flag = true;
        } else if (!ValidateUtils.isPhoneNumber(phone)) {
            ToastUtils.showShortToast(this, "手机格式有误！");
            flag = true;
        }
        return flag;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view IDs are resolved by resource name at runtime through ResUtils.
        setContentView(ResUtils.getLayoutId(this, "jd_qbquickregisterphone"));
        this.appId = MetaDataUtils.getMetaData(this, "JDAppId");
        this.channelId = MetaDataUtils.getMetaData(this, "JDChannelId");
        // Read before initViews, which copies name and pwd into the inputs; the access token is
        // sent unchanged with each request.
        this.accessToken = PrefsUtils.getDefault(this).getString("access_token");
        this.username = PrefsUtils.getDefault(this).getString("name");
        this.password = PrefsUtils.getDefault(this).getString("pwd");
        initViews(this);
    }

    /**
     * 生成二维码图片的bitmap对象
     */
    public Bitmap createQrBitmap(String url, int widthAndHeight) {
        // Returns null for a null or empty url or when encoding fails; setImageBitmap(null) then
        // leaves the image blank.
        Bitmap bitmap = null;
        if (url != null && !"".equals(url) && url.length() >= 1) {
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // UTF-8 hint lets non-ASCII characters in the url be encoded correctly.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            try {
                // 生成二维矩阵,编码时指定大小
                BitMatrix matrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints);
                // 二维矩阵转为一维像素数组,也就是一直横着排了
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                // Java zero-fills the array, and 0 is fully transparent in ARGB, so light modules
                // stay transparent rather than white; e.g. a 500x500 matrix needs 250000 ints.
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (matrix.get(x, y)) {
                            // Row-major index: with width 500, module x=3, y=2 lands at 2*500+3 =
                            // 1003.
                            pixels[y * width + x] = Color.BLACK;
                        }
                    }
                }
                // ARGB_8888 keeps the alpha channel, so the untouched zero pixels stay
                // transparent.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            } catch (WriterException e) {
                // On failure bitmap stays null and is returned as such.
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**********************************************Activity生命周期********************************************************/
    @Override
    protected void onDestroy() {
        // Freeing the pixel memory here covers the case where the activity is destroyed without a
        // later restart.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        super.onDestroy();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop recycled the QR bitmap that the image still shows: draw it again
        if (qrImage != null) {
            // qrImage is assigned only when qrCodeUrl was non-empty at creation, so a hidden QR
            // area is never redrawn.
            qrBitmap = createQrBitmap(qrCodeUrl, 500);
            qrImage.setImageBitmap(qrBitmap);
        }
    }
    @Override
    protected void onStop() {
        // Recycled before super.onStop so the pixel memory is freed while the activity is not
        // visible; onRestart rebuilds it.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        super.onStop();
    }
}
