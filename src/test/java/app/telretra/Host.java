package app.telretra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import app.telretra.core.OpenVpnService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Android's part, which Robolectric leaves undone: starts the manifest's launcher activity, builds
 * the activities that the app starts, answers the VPN consent, binds and starts one OpenVpnService.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();
    final LoginActivity activity;
    boolean consent = true; // the person's answer when Android asks for the VPN permission

    Host() throws ClassNotFoundException {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = (LoginActivity) build(launch);
    }

    private static Activity build(Intent intent) throws ClassNotFoundException {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
    }

    void login(String username, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    /** Runs what is due on the main thread, builds or starts what the app started. */
    void pump() throws ClassNotFoundException {
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null) {
                continue; // Android's consent dialog, answered below to the activity that asked
            }
            ShadowActivity started = shadowOf(build(next));
            ShadowActivity.IntentForResult asked = started.getNextStartedActivityForResult();
            if (asked != null) {
                started.receiveResult(asked.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(next, 0, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Pumps until done holds; fails after 10 s. */
    void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pump();
        }
    }
}
