/*
 * Runs the host's part once and prints what the SDK did. It prints the `SJSDK` init result, then
 * calls `login()`, waits for the `LoginDialog` screen to start, and prints its class name together
 * with the `platform_toggle` value that `Host.game()` set to "jd".
 */
package host;

import android.app.Activity;

import com.eldevex.jdsdk.jd.LoginDialog;
import com.ktgame.sj.platform.SJSDK;
import com.sj.sdk.JingDianUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: does the SJSDK host's part once, then shows what the plug-in did. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void start() throws Exception {
        Activity game = Host.game();
        JingDianUser user = new JingDianUser(game);
        System.out.println("SJSDK init result: " + SJSDK.getInstance().initResult);
        user.login();
        LoginDialog screen = Host.open(LoginDialog.class);
        System.out.println("open screen: " + screen.getClass().getSimpleName() + " (platform_toggle "
                + Host.server.platformToggle + ")");
    }
}
