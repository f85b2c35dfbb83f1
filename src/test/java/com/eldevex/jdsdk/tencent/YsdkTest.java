/*
 * Drives the Tencent YSDK path of the SDK through the host-facing classes and checks what comes
 * back. Each test builds a fresh game with `Host.game()`, then calls `JingDianUser` or `EldeVex`.
 * It waits with `await` until an `SJSDK` result field, a preference or a dialog changes, and then
 * asserts on the stored account lists, the log, toasts and the message dialog. The recharge tests
 * also set YSDK and helper statics directly, so that each failure case is reached without a real
 * payment.
 */
package com.eldevex.jdsdk.tencent;

import static host.Host.await;
import static host.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.eldevex.jdsdk.utils.PrefsUtils;
import com.ktgame.sj.bean.SJPayParams;
import com.ktgame.sj.platform.SJSDK;
import com.sj.sdk.EldeVex;
import com.sj.sdk.JingDianUser;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.pay.PayRet;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** YSDK jobs: QQ / WeChat login, auto-login, error flags, recharge and its reissue. */
@RunWith(RobolectricTestRunner.class)
public class YsdkTest {
    private Activity game;
    private JingDianUser user;
    private final SJSDK sjsdk = SJSDK.getInstance();

    @Before
    public void setUp() throws Exception {
        game = Host.game();
        user = new JingDianUser(game);
        // This must follow `Host.game()`, which resets the toggle to "jd". From here on,
        // game/setting answers "yyb", and order/ordercreate returns an empty session instead of a
        // pay-page address.
        Host.server.platformToggle = "yyb";
    }

    /**
     * Waits until the latest dialog is the `LoginTypeDialog` before looking the button up. Without
     * that wait, `view` could search an older dialog and find nothing to click.
     */
    private void loginWith(String button) {
        user.login();
        await(() -> ShadowDialog.getLatestDialog() instanceof LoginTypeDialog);
        view(ShadowDialog.getLatestDialog(), button).performClick();
        await(() -> sjsdk.loginResult != null);
    }

    @Test
    public void qqLoginKeepsTheAccountAndAutoLoginsNextTime() {
        loginWith("qq_login_button");
        // A successful YSDK login reports code 3, followed by a JSON object that begins with the
        // access token.
        assertTrue(sjsdk.loginResult.startsWith("3 {\"accesstoken\""));
        await(() -> { // kept after the result: the size is written before the items
            List<String> keys = PrefsUtils.getDefault(game).getStringList(game, "yybpasslist");
            return !keys.isEmpty() && !keys.contains(null);
        });
        List<String> users = PrefsUtils.getDefault(game).getStringList(game, "yybuserlist");
        // The newest account is appended last, so after a QQ login the final entry must start with
        // "qq".
        assertTrue(users.get(users.size() - 1).startsWith("qq"));
        String key = PrefsUtils.getDefault(game).getStringList(game, "yybpasslist").get(0);
        ShadowLog.clear();
        new JingDianUser(game); // a new start logs what it keeps, but not the keys
        // Checks every log line under the JDSDK tag, so the saved key must not appear in any of
        // them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JDSDK")) {
            assertFalse(item.msg.contains(key));
        }

        // Cleared so that the next `await` waits for the auto-login's own result, not the one left
        // from the first login.
        sjsdk.loginResult = null;
        user.login(); // YSDK has a QQ record: no dialog this time
        await(() -> sjsdk.loginResult != null);
        assertTrue(sjsdk.loginResult.startsWith("3 {\"accesstoken\""));
        await(() -> users.equals(PrefsUtils.getDefault(game).getStringList(game, "yybuserlist"))); // saved again
        assertEquals(users, PrefsUtils.getDefault(game).getStringList(game, "yybuserlist"));
    }

    @Test
    public void ysdkErrorFlagFailsTheLogin() {
        // Arms the YSDK flag so that the next login fails. The WeChat button then has to end in
        // result code 4, and a toast must show the matching text.
        YSDKApi.failNextLogin(2000);
        loginWith("wx_login_button");
        assertEquals("4 login failed", sjsdk.loginResult);
        assertEquals("手机未安装微信，请安装后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachablePlatformFailsTheLoginAndTheRechargeCheck() throws Exception {
        user.login();
        await(() -> ShadowDialog.getLatestDialog() instanceof LoginTypeDialog);
        // Going offline only once the dialog is up leaves the dialog's own setup untouched. Only
        // the requests after the click fail, and the setting lasts until the next `Host.game()`,
        // so the recharge check below also gets no answer.
        Host.offline();
        view(ShadowDialog.getLatestDialog(), "qq_login_button").performClick();
        await(() -> sjsdk.loginResult != null);
        assertEquals("4 login failed", sjsdk.loginResult);

        List<JSONObject> results = new ArrayList<>();
        // The token and order id are set directly, so `OnPayNotify` runs as if a payment had just
        // completed. The failed check must still report the order number "o1" under
        // result.order_no.
        YybPayManager.accessToken = "t";
        YybHelper.orderId = "o1";
        new YybHelper(game, results::add).OnPayNotify(new PayRet()); // paid; its check gets no answer
        await(() -> !results.isEmpty());
        assertEquals("fail", results.get(0).getString("message"));
        assertEquals("o1", results.get(0).getJSONObject("result").getString("order_no"));
    }

    @Test
    public void undeliveredRechargeIsKeptAndReissuedAtTheNextLogin() throws Exception {
        loginWith("qq_login_button");
        // YSDK now reports the recharge as paid, while the platform keeps every order unpaid until
        // `server.pay`. order/payorderforyyb therefore answers code 20000001, which the game sees
        // as code 13.
        YSDKApi.setRechargePaid(true);
        EldeVex.getInstance().pay(new SJPayParams(6, "钻石", "60钻石", "cp-ysdk-1", "s1", "role1"));
        await(() -> sjsdk.payResult != null);
        assertEquals("13 pay failed!", sjsdk.payResult);
        assertTrue(Host.dialogMessage().contains("充值未到账"));
        String order = YybHelper.orderId;
        // The undelivered order id must be kept under "yybJdOrderID" so that a later login can
        // retry it.
        assertEquals(order, PrefsUtils.getDefault(game).getString("yybJdOrderID"));

        user.login(); // the order is still unpaid: the reissue fails and names the service QQ
        await(() -> Host.dialogMessage().contains(order));
        // The dialog must carry the kf value that game/setting sends.
        assertTrue(Host.dialogMessage().contains("客服QQ：800012345"));

        // The order is marked paid only on the platform. The login after it must reissue the order
        // and then drop the saved id.
        Host.server.pay(order);
        user.login();
        await(() -> !PrefsUtils.getDefault(game).contains("yybJdOrderID"));
    }
}
