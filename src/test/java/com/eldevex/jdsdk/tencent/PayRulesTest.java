/*
 * Robolectric tests of the ordering and paying rules in JDSDK.order, YybHelper and WebViewDialog.
 * Every test initialises JDSDK with results::add, so each JSON result handed back lands in
 * results. YybPayManager.payInProgress shows whether an order is underway, and tests that start
 * one wait for it to clear so it does not run into the next test. Order timestamps live as a list
 * under timeList, written with PrefsUtils.putStringList.
 */
package com.eldevex.jdsdk.tencent;

import static host.Host.await;
import static host.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldevex.jdsdk.JDSDK;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.tencent.ysdk.module.pay.PayRet;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules of ordering and paying: missing fields, the cap's clock, YSDK pay states, pay-page links. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    private Activity game;
    private final List<JSONObject> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        game = Host.game();
        JDSDK.init(game, results::add);
    }

    /**
     * Only the product name varies, so an empty name makes an order with a missing field.
     */
    private void order(String productName) {
        JDSDK.order(6, productName, "60钻石", "cp-1", "http://api.sdk.example/notify", "s1", "role1", "cp-1", results::add);
    }

    @Test
    public void orderWithAMissingFieldIsNotSentNorCountedAndStampsOfAnEarlierRunStay() {
        PrefsUtils sp = PrefsUtils.getDefault(game);
        long now = System.currentTimeMillis();
        // Seeds two stamps from the last two seconds, stored as timeListsize=2, timeList0 and
        // timeList1.
        sp.putStringList(game, "timeList", Arrays.asList(String.valueOf(now - 2000), String.valueOf(now - 1000)));
        order("");
        assertFalse(YybPayManager.payInProgress);
        // The refused order added no stamp.
        assertEquals(2, sp.getStringList(game, "timeList").size());
        order("钻石");
        // A valid order appends its own stamp to the two seeded ones.
        assertEquals(3, sp.getStringList(game, "timeList").size());
        await(() -> !YybPayManager.payInProgress); // no login: the server refuses the order
    }

    @Test
    public void orderCapClearsAfterAnHourAndRefusesAClockAhead() {
        PrefsUtils sp = PrefsUtils.getDefault(game);
        // putAndLog writes to the instance's own file, while the timeList methods use the
        // SharedPrefsStrList file.
        sp.putAndLog("count_faild", "1");
        // A stamp 90 minutes in the future is expected to refuse the order with the clock-mismatch
        // toast.
        sp.putStringList(game, "timeList", Arrays.asList(String.valueOf(System.currentTimeMillis() + 90 * 60 * 1000)));
        order("钻石");
        assertEquals("当前时间与标准时间不一致。", ShadowToast.getTextOfLatestToast());
        assertFalse(YybPayManager.payInProgress);

        sp.putStringList(game, "timeList", Arrays.asList(String.valueOf(System.currentTimeMillis() - 90 * 60 * 1000)));
        order("钻石");
        assertTrue(YybPayManager.payInProgress);
        // The 90-minute-old stamp is dropped, leaving only this order's stamp.
        assertEquals(1, sp.getStringList(game, "timeList").size());
        await(() -> !YybPayManager.payInProgress); // no login: the server refuses the order

        sp.putStringList(game, "timeList", Arrays.asList(String.valueOf(System.currentTimeMillis() - 90 * 60 * 1000)));
        order("钻石"); // an hour on, in the same run: only this order's stamp stays
        assertEquals(1, sp.getStringList(game, "timeList").size());
        await(() -> !YybPayManager.payInProgress);
    }

    @Test
    public void ysdkPayStatesEndInFailWithTheirReason() throws Exception {
        // The helper reports through the same results list as JDSDK.
        YybHelper helper = new YybHelper(game, results::add);
        // Static, and expected as order_no in every failure result below.
        YybHelper.orderId = "o1";
        PayRet cancelled = new PayRet();
        cancelled.payState = 1;
        cancelled.msg = "用户取消";
        PayRet failed = new PayRet();
        failed.payState = 2;
        failed.msg = "余额不足";
        PayRet expired = new PayRet();
        expired.ret = 1;
        // This one carries no msg, so its expected info is a fixed re-login text rather than a
        // passed-through message.
        expired.flag = 3100;
        for (PayRet ret : Arrays.asList(cancelled, failed, expired)) {
            helper.OnPayNotify(ret);
        }
        List<String> infos = new ArrayList<>();
        // Skips the first collected result; each later one matches a notification in order.
        for (JSONObject result : results.subList(1, results.size())) {
            assertEquals("fail", result.getString("message"));
            assertEquals("o1", result.getJSONObject("result").getString("order_no"));
            infos.add(result.getString("info"));
        }
        assertEquals(Arrays.asList("用户取消", "余额不足", "登陆态过期，请重新登陆"), infos);
    }

    @Test
    public void payPageSendsOtherSchemesOutKeepsHttpAndLeavingItEndsThePayment() {
        WebViewDialog.payUrl = "http://api.sdk.example/index.php?r=order/paypage&order_no=o1";
        ActivityController<WebViewDialog> controller = Robolectric.buildActivity(WebViewDialog.class).setup();
        WebViewDialog page = controller.get();
        WebView web = (WebView) view(page, "wv_pay");
        // The page loads payUrl exactly as set on the static before creation.
        assertEquals(WebViewDialog.payUrl, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The first app scheme is expected to return false with the not-installed toast.
        assertFalse(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        assertEquals("手机未安装微信", ShadowToast.getTextOfLatestToast());
        // This scheme is handled by starting an ACTION_VIEW intent for the same URL, checked next.
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=1"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("alipays://platformapi/startapp?appId=1", view.getDataString());
        // Returning false lets the WebView load https pages itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://pay.example/next"));

        YybPayManager.payInProgress = true;
        controller.pause().stop().destroy(); // the player leaves the page: the next order may start
        // Destroying the page is expected to clear the flag set just above.
        assertFalse(YybPayManager.payInProgress);
    }
}
