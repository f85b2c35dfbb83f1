/*
 * Exercises the SDK's host-facing jobs through `JingDianUser` and `EldeVex` against the platform
 * server that `Host` starts. `setUp` builds the game and the user, which runs the SDK's init. The
 * tests then call login, pay, role reports, exit and the lifecycle hooks, and check the `SJSDK`
 * result fields, the report-SDK event lists, the platform's recorded role reports, and the dialogs
 * and toasts shown. Each pay test waits until `YybPayManager.payInProgress` is false, so that a
 * later order in the same test is not refused.
 */
package com.sj.sdk;

import static host.Host.await;
import static host.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.eldevex.jdsdk.JDSDK;
import com.eldevex.jdsdk.tencent.WebViewDialog;
import com.eldevex.jdsdk.tencent.YybPayManager;
import com.eldevex.jdsdk.utils.ResponseDialogs;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.hodo.reportsdk.sdk.HodoTrack;
import com.ktgame.sj.bean.SJPayParams;
import com.ktgame.sj.bean.SJUserExtraData;
import com.ktgame.sj.platform.SJSDK;
import com.reyun.tracking.sdk.Tracking;
import com.sj.sdk.wxapi.WXEntryActivity;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The host's jobs through JingDianUser and EldeVex: init, logout, pay, reports, exit, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class JingDianUserTest {
    private Activity game;
    private JingDianUser user;
    private final SJSDK sjsdk = SJSDK.getInstance();

    @Before
    public void setUp() throws Exception {
        game = Host.game();
        user = new JingDianUser(game);
    }

    /**
     * Every order asks for amount 6 with the same product and role. Only the game's order id
     * changes.
     */
    private static void pay(String cpOrder) {
        EldeVex.getInstance().pay(new SJPayParams(6, "钻石", "60钻石", cpOrder, "s1", "role1"));
    }

    @Test
    public void initReportsSuccessAndStartsTheReports() {
        // Init runs inside `setUp`, so its result and the report SDKs' single init events are
        // already present here.
        assertEquals("1 init success", sjsdk.initResult);
        assertEquals(Arrays.asList("init jdreportkey 1"), HodoTrack.events);
        assertEquals(Arrays.asList("init ryappkey"), Tracking.events);
    }

    @Test
    public void logoutTellsTheHost() {
        user.logout();
        // Logout is reported to the host as code 10.
        assertEquals(Integer.valueOf(10), sjsdk.logoutResult);
    }

    @Test
    public void webPayFailsUnpaidAndSucceedsPaidWithItsReports() throws Exception {
        // The account is registered, certified and logged in, so order/ordercreate receives a
        // valid token.
        Host.loginJd(user, "frank01");
        pay("cp-web-1");
        // The order has not been paid, so order/check answers "not paid" and the result must be
        // code 13.
        view(Host.open(WebViewDialog.class), "tv_complete").performClick();
        await(() -> sjsdk.payResult != null && !YybPayManager.payInProgress);
        assertEquals("13 pay failed!", sjsdk.payResult);

        // Cleared so that the following wait sees only this order's result.
        sjsdk.payResult = null;
        pay("cp-web-2");
        WebViewDialog page = Host.open(WebViewDialog.class);
        // The order is marked paid on the platform before the complete button is pressed, so the
        // check succeeds.
        Host.server.pay(WebViewDialog.orderId);
        view(page, "tv_complete").performClick();
        // The amount 6 is reported as "6.0". The wait also requires the pay lock to be released,
        // not only the result.
        await(() -> Tracking.events.contains("payment " + WebViewDialog.orderId + " 6.0") && !YybPayManager.payInProgress);
        assertEquals("12 pay success", sjsdk.payResult);
        // The last HodoTrack event ends with the gameuserid, which auth/authorize builds as "g"
        // plus the user id.
        assertTrue(HodoTrack.events.get(HodoTrack.events.size() - 1).startsWith("payment 6.0 " + WebViewDialog.orderId + " g"));

        sjsdk.payResult = null;
        pay("cp-web-3");
        page = Host.open(WebViewDialog.class);
        Host.offline(); // the check gets no answer: the payment ends as failed, and the next one may start
        view(page, "tv_complete").performClick();
        await(() -> sjsdk.payResult != null && !YybPayManager.payInProgress);
        assertEquals("13 pay failed!", sjsdk.payResult);
    }

    @Test
    public void orderCapRefusesTooManyOrdersWithinTheHour() {
        // A stored limit of 1 and one order timestamp from now mean the cap is already reached.
        // The order must be refused with a toast and must not hold the pay lock.
        PrefsUtils.getDefault(game).putAndLog("count_faild", "1");
        PrefsUtils.getDefault(game).putStringList(game, "timeList", Arrays.asList(String.valueOf(System.currentTimeMillis())));
        pay("cp-cap-1");
        assertEquals("系统检测到您充值次数过于频繁，请一小时后再进行充值。", ShadowToast.getTextOfLatestToast());
        assertFalse(YybPayManager.payInProgress);
    }

    @Test
    public void roleReportsReachTheServerWithTheirFields() throws Exception {
        Host.loginJd(user, "gina01");
        // Data types 2, 3 and 4 are expected to reach the platform as the create, login and
        // levelup routes, and the name change as rename.
        user.submitExtraData(new SJUserExtraData(2, "r1", "剑客", "1", 7, "七区"));
        user.submitExtraData(new SJUserExtraData(3, "r1", "剑客", "1", 7, "七区"));
        user.submitExtraData(new SJUserExtraData(4, "r1", "剑客", "10", 7, "七区"));
        JDSDK.ChangePlayerName("7", "r1", "刀客");
        Map<String, Map<String, String>> reports = new HashMap<>();
        await(() -> {
            // A copy is iterated because the server thread may still be appending to the
            // synchronized list. Reports are filtered by the account that the token belongs to.
            for (Map<String, String> report : new ArrayList<>(Host.server.roleReports)) {
                if ("gina01".equals(report.get("username"))) {
                    reports.put(report.get("route"), report);
                }
            }
            // Later reports on the same route overwrite earlier ones, so four entries mean each of
            // the four routes has arrived.
            return reports.size() == 4;
        });
        assertEquals("r1 7 七区 剑客", fields(reports.get("create"), "player_id", "server_id", "server_name", "player_name"));
        assertEquals("r1 7", fields(reports.get("login"), "player_id", "server_id"));
        assertEquals("r1 7 10", fields(reports.get("levelup"), "player_id", "server_id", "player_level"));
        assertEquals("r1 7 刀客", fields(reports.get("rename"), "player_id", "server_id", "player_name"));
    }

    /**
     * Joins the named fields with single spaces. A missing field would appear as "null" and fail
     * the comparison.
     */
    private static String fields(Map<String, String> report, String... names) {
        List<String> values = new ArrayList<>();
        for (String name : names) {
            values.add(report.get(name));
        }
        return String.join(" ", values);
    }

    @Test
    public void exitAsksFirstAndCancelStays() {
        user.exit();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认退出游戏？", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The looper must run so that the dismissal is processed before the dialog's state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
        // The exit event is expected to be reported even though the player cancels.
        assertTrue(Tracking.events.contains("exit"));
    }

    @Test
    public void lifecycleReachesYsdkAndDestroyClosesTheMessage() throws Exception {
        JDSDK.Pause();
        JDSDK.Resume();
        JDSDK.Restart();
        JDSDK.Stop();
        JDSDK.NewInstance(new Intent());
        JDSDK.ActivityResult(1, Activity.RESULT_OK, null);
        // A message dialog is opened first, so that the test can check whether `Destroy` closes
        // it.
        ResponseDialogs.handleResultCode(new Handler(Looper.getMainLooper()), game, new JSONObject("{\"code\":5,\"message\":\"维护中\"}"));
        assertEquals("维护中[5]", Host.dialogMessage());
        JDSDK.Destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YSDK")) {
            calls.add(item.msg);
        }
        // The YSDK tag's log must show that each lifecycle call, `NewInstance` and
        // `ActivityResult` were passed on.
        assertTrue(calls.containsAll(Arrays.asList("onPause", "onResume", "onRestart", "onStop", "handleIntent",
                "onActivityResult", "onDestroy")));
        assertTrue(user.isSupportMethod("login"));
        assertFalse(user.isSupportMethod("pay"));
        // The WeChat entry screen must finish right after it starts.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void serverErrorReplyIsShown() {
        // Without a login there is no token, so order/ordercreate answers code 0. The dialog shows
        // that message with "[0]" added, and the pay lock must be released.
        pay("cp-nologin-1"); // no login: the server refuses the token
        assertEquals("登录已失效，请重新登录[0]", Host.dialogMessage());
        assertFalse(YybPayManager.payInProgress);
    }
}
