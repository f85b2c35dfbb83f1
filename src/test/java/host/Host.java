package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.example.platform.PlatformServer;
import com.ktgame.sj.bean.SJSDKParams;
import com.ktgame.sj.platform.SJSDK;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The SJSDK host's part under Robolectric, shared by the start and the tests. */
public class Host {
    public static PlatformServer server;

    /** Starts the platform stand-in, builds a game activity and hands it to SJSDK with the params. */
    public static Activity game() throws Exception {
        server = PlatformServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> params = new HashMap<>();
        params.put("JingDian_APPID", "1001");
        params.put("JingDian_APPKEY", "jdappkey");
        params.put("WG_PAY_URL", "http://api.sdk.example/notify");
        SJSDK.getInstance().init(activity, new SJSDKParams(params));
        return activity;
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

    /** Opens the next screen the code started, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Class<T> type) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
