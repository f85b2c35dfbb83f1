/*
 * Robolectric tests that drive the login, certification, phone-binding and quick-register screens
 * through Host helpers. They check what reached SJSDK.loginResult, HodoTrack.events, the default
 * preferences, dialogs, toasts and the pictures folder. Each test builds a fresh JingDianUser, but
 * the SJSDK singleton and LoginDialog's statics carry over, so steps clear loginResult before
 * waiting again with Host.await. Successful logins are expected to start with "3 " and failed ones
 * with "4 ".
 */
package com.eldevex.jdsdk.jd;

import static host.Host.await;
import static host.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.jdsdk.utils.PrefsUtils;
import com.hodo.reportsdk.sdk.HodoTrack;
import com.ktgame.sj.platform.SJSDK;
import com.sj.sdk.JingDianUser;

import host.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Own-account jobs: login, registration, quick game, saved accounts, certification, phone binding. */
@RunWith(RobolectricTestRunner.class)
public class OwnAccountTest {
    private JingDianUser user;
    /**
     * A singleton, so loginResult keeps its value between steps and tests unless set to null.
     */
    private final SJSDK sjsdk = SJSDK.getInstance();

    @Before
    public void setUp() throws Exception {
        user = new JingDianUser(Host.game());
    }

    @Test
    public void passwordLoginGivesTheTokenAndAWrongPasswordFails() throws Exception {
        // Expects the reported result to embed the token saved under access_token, and the last
        // tracked event to be a login.
        Host.loginJd(user, "alice01");
        String token = PrefsUtils.getDefault(sjsdk.getContext()).getString("access_token");
        assertEquals("3 {\"accesstoken\":\"" + token + "\"}", sjsdk.loginResult);
        assertTrue(HodoTrack.events.get(HodoTrack.events.size() - 1).startsWith("login g"));

        // Cleared so the await below waits for the wrong-password result rather than the earlier
        // success.
        sjsdk.loginResult = null;
        LoginDialog screen = Host.loginScreen(user, "alice01", "wrong");
        view(screen, "jd_bt_login_login").performClick();
        await(() -> sjsdk.loginResult != null);
        assertEquals("4 login failed", sjsdk.loginResult);
        assertEquals("密码错误[0]", Host.dialogMessage());
    }

    @Test
    public void registerOneTapAndQuickGame() throws Exception {
        // Registration uses the typed name and password and, per the check below, saves the name
        // as the default name.
        LoginDialog screen = Host.loginScreen(user, "bob01", "pw123456");
        view(screen, "jd_bt_login_register").performClick();
        Host.open(CertificationActivity.class);
        assertEquals("bob01", PrefsUtils.getDefault(screen).getString("name"));
        String registered = HodoTrack.events.get(HodoTrack.events.size() - 1);
        assertTrue(registered.startsWith("register g"));

        user.logout(); // a login waiting on certification is left for a new one
        view(Host.loginScreen(user, "kate01", "pw123456"), "jd_bt_login_login").performClick();
        Host.open(CertificationActivity.class); // the login made the account after a registration
        String reported = HodoTrack.events.get(HodoTrack.events.size() - 1);
        // Expects a fresh registration event, different from the one recorded for the first
        // account.
        assertTrue(reported.startsWith("register g") && !reported.equals(registered));

        user.logout();
        // Empty fields: one-tap registration takes no typed input and saves a name starting with
        // jd.
        screen = Host.loginScreen(user, "", "");
        view(screen, "jd_bt_login_random").performClick();
        Host.open(CertificationActivity.class);
        assertTrue(PrefsUtils.getDefault(screen).getString("name").startsWith("jd"));

        user.logout();
        screen = Host.loginScreen(user, "", "");
        // First quick game: nothing is stored under quickUsername yet, and afterwards a
        // jd-prefixed name is expected there.
        view(screen, "jd_bt_login_quick").performClick();
        await(() -> sjsdk.loginResult != null);
        String quickUser = PrefsUtils.getDefault(screen).getString("quickUsername");
        assertTrue(sjsdk.loginResult.startsWith("3 "));
        assertTrue(quickUser.startsWith("jd"));

        sjsdk.loginResult = null;
        screen = Host.loginScreen(user, "", "");
        // The second quick game must log in with the same stored account, not create another.
        view(screen, "jd_bt_login_quick").performClick();
        await(() -> sjsdk.loginResult != null);
        assertTrue(sjsdk.loginResult.startsWith("3 "));
        assertEquals(quickUser, PrefsUtils.getDefault(screen).getString("quickUsername"));
    }

    @Test
    public void passwordsWithQuerySignsGoOutAsTyped() throws Exception {
        // Inside a query string + can read as a space and & starts a new parameter, yet login must
        // still succeed with the typed password.
        LoginDialog screen = Host.loginScreen(user, "hana01", "p+w&d");
        view(screen, "jd_bt_login_register").performClick();
        Host.open(CertificationActivity.class);
        Host.certifiedAccount("hana01", "p%2Bw%26d"); // the server keeps the password as typed
        user.logout();
        view(Host.loginScreen(user, "hana01", "p+w&d"), "jd_bt_login_login").performClick();
        await(() -> sjsdk.loginResult != null);
        assertTrue(sjsdk.loginResult.startsWith("3 "));
    }

    @Test
    public void savedAccountsDropDownFillsTheAccountField() throws Exception {
        Host.certifiedAccount("carol01", "pw123456");
        LoginDialog screen = Host.loginScreen(user, "", "");
        ListView accounts = (ListView) view(screen, "jd_lv_login_accounts");
        view(screen, "jd_bt_login_more").performClick();
        assertEquals(View.VISIBLE, accounts.getVisibility());
        // Forces the ListView to lay out its rows before one is fetched and clicked.
        shadowOf(accounts).populateItems();
        // The static list may hold names from earlier steps, so the row is found by lookup rather
        // than assumed to be first.
        int position = LoginDialog.accountNames.indexOf("carol01");
        TextView row = (TextView) accounts.getAdapter().getView(position, null, accounts);
        assertEquals("carol01", row.getText().toString());
        // Runs LoginDialog's item listener, which fills the name field and hides the list.
        accounts.performItemClick(row, position, position);
        assertEquals("carol01", ((EditText) view(screen, "jd_et_login_username")).getText().toString());
        assertEquals(View.GONE, accounts.getVisibility());
    }

    @Test
    public void certificationCompletesTheLogin() throws Exception {
        LoginDialog screen = Host.loginScreen(user, "dave01", "pw123456");
        view(screen, "jd_bt_login_login").performClick();
        CertificationActivity certification = Host.open(CertificationActivity.class);
        // No login result is reported while certification is still pending.
        assertEquals(null, sjsdk.loginResult);
        ((EditText) view(certification, "jd_et_certification_name")).setText("张三");
        ((EditText) view(certification, "jd_et_certification_card")).setText("1101051949123100");
        // The 16-digit card number fits neither the 15- nor the 18-character form, so submitting
        // gives the format toast.
        view(certification, "jd_bt_certification_determine").performClick();
        assertEquals("身份证格式有误！", ShadowToast.getTextOfLatestToast());
        ((EditText) view(certification, "jd_et_certification_card")).setText("11010519491231002X");
        // 17 digits plus X is accepted, and only then does the login result arrive.
        view(certification, "jd_bt_certification_determine").performClick();
        await(() -> sjsdk.loginResult != null);
        assertTrue(sjsdk.loginResult.startsWith("3 {\"accesstoken\""));
        // After certification the quick-register screen shows its QR pane.
        QBQuickRegisterPhone quickRegister = Host.open(QBQuickRegisterPhone.class);
        assertEquals(View.VISIBLE, view(quickRegister, "jd_rl_qb").getVisibility());
    }

    @Test
    public void phoneBindingAndQuickRegisterCapture() throws Exception {
        Host.loginJd(user, "erin01");
        BandPhoneActivity bind = Host.open(BandPhoneActivity.class);
        // The button is expected to reveal the binding form.
        view(bind, "jd_bt_immediatelybind").performClick();
        assertEquals(View.VISIBLE, view(bind, "ll_bind").getVisibility());
        ((EditText) view(bind, "jd_et_bindphone_phonenum")).setText("13800138000");
        view(bind, "jd_bt_bindphone_determine").performClick();
        // Binding ends by finishing the screen, after which the success toast is checked.
        await(bind::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

        // the quick-register screen keeps a capture of the account it shows
        QuickRegisterPhone quick = Robolectric.buildActivity(QuickRegisterPhone.class).setup().get();
        // The quick-register screen is prefilled with the account logged in earlier in this test.
        assertEquals("erin01", ((EditText) view(quick, "jd_bindphone_username")).getText().toString());
        ((EditText) view(quick, "jd_bindphone_phone")).setText("13800138000");
        view(quick, "jd_bt_send").performClick();
        await(quick::isFinishing);
        File[] captures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one non-empty file is expected in the public pictures folder, the folder
        // WindowUtils.saveCapture writes to.
        assertEquals(1, captures.length);
        assertTrue(captures[0].length() > 0);
    }

    @Test
    public void quickRegisterScreenHidesTheQrPaneWithoutAnAddressAndRedrawsItOnReturn() {
        // Static and read when the screen is built, so it is set before each build.
        QBQuickRegisterPhone.qrCodeUrl = "";
        QBQuickRegisterPhone screen = Robolectric.buildActivity(QBQuickRegisterPhone.class).setup().get();
        assertEquals(View.GONE, view(screen, "jd_rl_qb").getVisibility());

        QBQuickRegisterPhone.qrCodeUrl = "https://api.sdk.example/index.php?r=game/download&game_id=1001";
        ActivityController<QBQuickRegisterPhone> controller = Robolectric.buildActivity(QBQuickRegisterPhone.class).setup();
        controller.pause().stop().restart().start().resume(); // the player leaves the screen and comes back
        ImageView qr = (ImageView) view(controller.get(), "jd_iv_qb");
        // After stop and restart the QR bitmap must still be drawable, not recycled.
        assertFalse(((BitmapDrawable) qr.getDrawable()).getBitmap().isRecycled());
    }
}
