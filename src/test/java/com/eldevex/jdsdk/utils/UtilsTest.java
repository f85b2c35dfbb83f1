/*
 * Checks the utility classes that the SDK's screens and requests rely on, one test per class. Each
 * one calls the utility directly and asserts on its result, or on the dialog, toast or button
 * state it leaves behind. `Host.game()` runs first, so the preference instances and the platform
 * server are fresh, and `ANDROID_ID` holds `Host.DEVICE_ID`.
 */
package com.eldevex.jdsdk.utils;

import static host.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.eldevex.jdsdk.tencent.LoadingDialog;

import host.Host;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on, one group a class. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = Host.game();
    }

    @Test
    public void validateUtilsAcceptsMobileNumbersAndResidentIds() {
        // Mobile numbers need 11 digits and an accepted second digit. "139…" passes, while "129…"
        // and the 10-digit form fail.
        assertTrue(ValidateUtils.isPhoneNumber("13912345678"));
        assertFalse(ValidateUtils.isPhoneNumber("12912345678"));
        assertFalse(ValidateUtils.isPhoneNumber("1391234567"));
        // Both the 18-character form with a final X and the 15-digit form must pass, and a
        // 16-digit string must fail.
        assertTrue(ValidateUtils.isIdCard("11010519491231002X"));
        assertTrue(ValidateUtils.isIdCard("110105491231002"));
        assertFalse(ValidateUtils.isIdCard("1101051949123100"));
    }

    @Test
    public void spUtils2ListsDropTheOldTailAndIgnoreNull() {
        PrefsUtils sp = PrefsUtils.getDefault(game);
        sp.putStringList(game, "ids", Arrays.asList("a", "b", "c"));
        // Writing a one-item list over a three-item list must leave only "x". The later null write
        // must change nothing.
        sp.putStringList(game, "ids", Arrays.asList("x"));
        sp.putStringList(game, "ids", null);
        assertEquals(Arrays.asList("x"), sp.getStringList(game, "ids"));
        // No raw value may remain under "ids1" after the shorter list is written.
        assertNull(sp.getStringValue(game, "ids1", null));
    }

    @Test
    public void httpUtils2GivesNullForANon200ReplyAndDropsABom() {
        // The platform answers an unknown route with 404, for which `fetchString` must give null
        // instead of a body.
        assertNull(HttpGetUtils.fetchString("http://api.sdk.example/index.php?r=no/such"));
        // user/getuserforandroid always answers code 1, so a 200 reply is passed through as text.
        assertTrue(HttpGetUtils.fetchString("http://api.sdk.example/index.php?r=user/getuserforandroid").startsWith("{\"code\":1"));
        assertEquals("{\"code\":1}", HttpGetUtils.stripBom("\ufeff{\"code\":1}"));
    }

    @Test
    public void jsonUtilsFallsBackToTheDefault() throws Exception {
        JSONObject json = new JSONObject("{\"code\":\"x\",\"message\":\"ok\"}");
        // "x" is not a number, so the default 7 comes back both for it and for a missing key.
        assertEquals(7, JsonUtils.getIntOrDefault(json, "code", 7));
        assertEquals(7, JsonUtils.getIntOrDefault(json, "missing", 7));
        assertEquals("ok", JsonUtils.getStringOrDefault(json, "message", "d"));
        // A null object must also give the default rather than throw.
        assertEquals("d", JsonUtils.getStringOrDefault(null, "message", "d"));
    }

    @Test
    public void responseDialogsMessageForms() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        // With a button field, both the message and the confirm button's label come from the JSON.
        ResponseDialogs.handleResultCode(handler, game, new JSONObject("{\"code\":-1001,\"message\":\"请更新\",\"button\":\"去更新\"}"));
        assertEquals("请更新", Host.dialogMessage());
        assertEquals("去更新", ((Button) Host.view(ShadowDialog.getLatestDialog(), "jd_btn_confirm")).getText().toString());
        // Without a button field, the confirm button falls back to its fixed label.
        ResponseDialogs.handleResultCode(handler, game, new JSONObject("{\"code\":-1001,\"message\":\"请更新\"}"));
        assertEquals("请更新", Host.dialogMessage());
        assertEquals("确认", ((Button) Host.view(ShadowDialog.getLatestDialog(), "jd_btn_confirm")).getText().toString());
        // An empty message is replaced by the fallback text, with the code in brackets.
        ResponseDialogs.handleResultCode(handler, game, new JSONObject("{\"code\":5,\"message\":\"\"}"));
        assertEquals("请求异常：[5]", Host.dialogMessage());
    }

    @Test
    public void deviceUtilsHashesTheFingerprintAndFallsBackToAndroidIdWithoutThePhonePermission() throws Exception {
        // The expected value is the MD5 of `Build.FINGERPRINT` as 32 lowercase hex digits. `%032x`
        // keeps the leading zeros, so a digest starting 0x0a gives "0a…".
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Build.FINGERPRINT.getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, md5)), DeviceUtils.getFingerprintHash());
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // The cached static id is cleared through reflection. Otherwise a value from an earlier
        // call would come back and the fallback would never run.
        Host.field(DeviceUtils.class, "deviceId").set(null, null);
        assertEquals(Host.DEVICE_ID, DeviceUtils.getDeviceId(game));
    }

    @Test
    public void buttonStateBinderEnablesOnlyWhenEveryFieldHoldsText() {
        Button button = new Button(game);
        EditText account = new EditText(game);
        EditText password = new EditText(game);
        List<Boolean> colours = new ArrayList<>();
        // The listener is static and must be set before the binder is built. It records one
        // enabled state for each text change.
        ButtonStateBinder.setListener(colours::add);
        new ButtonStateBinder.Builder(button).setEditTexts(account, password);
        account.setText("a");
        assertFalse(button.isEnabled());
        password.setText("p");
        assertTrue(button.isEnabled());
        account.setText("");
        assertFalse(button.isEnabled());
        // There were three text edits, so there are three entries: one field filled, both filled,
        // then one emptied again.
        assertEquals(Arrays.asList(false, true, false), colours);
    }

    @Test
    public void codeCountDownTimerShowsSecondsAndRestores() {
        Button button = new Button(game);
        CodeCountDownTimer timer = new CodeCountDownTimer(game, button, 60000, 1000);
        // 59999 ms becomes "59s" because the remaining time is shown in whole seconds (59999 /
        // 1000 = 59). The button stays disabled while counting.
        timer.onTick(59999);
        assertEquals("59s", button.getText().toString());
        assertFalse(button.isEnabled());
        timer.onFinish();
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void metaDataUtilsReadsANumericValueAsText() {
        // Numeric meta-data values such as 1001 must come back as the text "1001", and a missing
        // key as null.
        assertEquals("1001", MetaDataUtils.getMetaData(game, "JDAppId"));
        assertEquals("1", MetaDataUtils.getMetaData(game, "JDChannelId"));
        assertNull(MetaDataUtils.getMetaData(game, "NoSuchKey"));
    }

    @Test
    public void loadingDialogTimesOutWithAToast() {
        // A 50 ms timeout is used because `await` advances the main looper's clock 50 ms per step.
        // The timeout callback fires within the first steps, shows the toast and closes the
        // dialog.
        LoadingDialog dialog = LoadingDialog.createWithTimeout(game, 50, d -> ToastUtils.showShortToast(game, "连接超时,请检查下网络!"));
        assertTrue(dialog.isShowing());
        await(() -> "连接超时,请检查下网络!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        dialog.show(); // shown and closed again
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
