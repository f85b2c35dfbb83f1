package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldevex.jdsdk.JDSDK;
import com.eldevex.jdsdk.jd.LoginDialog;
import com.eldevex.jdsdk.jd.LoginUtils;
import com.eldevex.jdsdk.tencent.LoginManager;
import com.eldevex.jdsdk.tencent.YybPayManager;
import com.eldevex.jdsdk.utils.CommonDialog;
import com.eldevex.jdsdk.utils.HttpGetUtils;
import com.eldevex.jdsdk.utils.ResUtils;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.example.platform.PlatformServer;
import com.hodo.reportsdk.sdk.HodoTrack;
import com.reyun.tracking.sdk.Tracking;
import com.sj.sdk.JingDianUser;
import com.tencent.ysdk.api.YSDKApi;
import com.ktgame.sj.bean.SJSDKParams;
import com.ktgame.sj.platform.SJSDK;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The SJSDK host's part under Robolectric, shared by the start and the tests. */
public class Host {
    public static PlatformServer server;

    public static final String DEVICE_ID = "a1b2c3d4e5f60718";

    /**
     * Starts the platform stand-in, builds a game activity and hands it to SJSDK with the params.
     * The SDK's state is static and outlives a test, so it is cleared first.
     */
    public static Activity game() throws Exception {
        server = PlatformServer.start();
        server.platformToggle = "jd";
        ((Map<?, ?>) field(PrefsUtils.class, "instances").get(null)).clear();
        ((List<?>) field(JDSDK.class, "timeList").get(null)).clear();
        field(LoginUtils.class, "quickRegisterFirst").set(null, true);
        LoginManager.loginInProgress = false;
        YybPayManager.payInProgress = false;
        YSDKApi.logout();
        YSDKApi.setRechargePaid(false);
        HodoTrack.events.clear();
        Tracking.events.clear();
        SJSDK sjsdk = SJSDK.getInstance();
        sjsdk.initResult = sjsdk.loginResult = sjsdk.payResult = null;
        sjsdk.logoutResult = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> params = new HashMap<>();
        params.put("JingDian_APPID", "1001");
        params.put("JingDian_APPKEY", "jdappkey");
        params.put("WG_PAY_URL", "http://api.sdk.example/notify");
        SJSDK.getInstance().init(activity, new SJSDKParams(params));
        return activity;
    }

    /** Until the next game(), the platform can't be reached: its proxy points at a closed port. */
    public static void offline() {
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper, with its clock, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the screen of that type that the code started, as Android would; others are passed over. */
    public static <T extends Activity> T open(Class<T> type) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** An account that the platform knows, certified, as a player who signed up before. */
    public static void certifiedAccount(String username, String password) throws Exception {
        JSONObject login = new JSONObject(HttpGetUtils.fetchString("http://api.sdkserver.example/index.php?r=auth/authorize&username="
                + username + "&password=" + password + "&auto_register=true&imei=" + DEVICE_ID));
        HttpGetUtils.fetchString("http://api.sdkserver.example/index.php?r=user/realcertification&realname=%E5%BC%A0%E4%B8%89"
                + "&idnumber=11010519491231002X&access_token=" + login.getJSONObject("result").getString("access_token"));
    }

    /** Opens the login screen through the SDK and fills in its fields. */
    public static LoginDialog loginScreen(JingDianUser user, String username, String password) {
        user.login();
        LoginDialog screen = open(LoginDialog.class);
        ((EditText) view(screen, "jd_et_login_username")).setText(username);
        ((EditText) view(screen, "jd_et_login_password")).setText(password);
        return screen;
    }

    /** Logs a certified account in through the login screen, up to the game's login result. */
    public static void loginJd(JingDianUser user, String username) throws Exception {
        certifiedAccount(username, "pw123456");
        view(loginScreen(user, username, "pw123456"), "jd_bt_login_login").performClick();
        await(() -> SJSDK.getInstance().loginResult != null);
        // the account has no phone yet: the binding screen follows
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    public static View view(Activity activity, String name) {
        return activity.findViewById(ResUtils.getViewId(activity, name));
    }

    public static View view(Dialog dialog, String name) {
        return dialog.findViewById(ResUtils.getViewId(dialog.getContext(), name));
    }

    /** The message of the message dialog shown last. */
    public static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) view(ShadowDialog.getLatestDialog(), "jd_tv_message")).getText().toString();
    }
}
