/*
 * Runs a real login through Host and polls every 100 ms. Each pass idles the main looper and pumps
 * started activities and services, then rebuilds a text picture of the visible views, plus the
 * message of any showing dialog. It prints that picture only when it differs from the last one
 * printed.
 */
package app.telretra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app (README, "Run"): logs in as -Dusername with -Dpassword and prints the screen as
 * it changes, until the login form is back or -Dseconds have passed. Surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.login(System.getProperty("username"), System.getProperty("password"));
        View form = host.activity.findViewById(R.id.loginForm);
        String shown = "";
        boolean left = false;
        // Without -Dseconds the limit is 60 s; -Dseconds=5 gives 5000 ms.
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60); System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            // This moves the main looper's clock 100 ms ahead, so delayed posts due within that
            // time also run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            host.pump();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String screen = text(host.activity.getWindow().getDecorView())
                    + (dialog != null && dialog.isShowing() ? "[" + shadowOf(dialog).getMessage() + "]" : "");
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
            }
            // left records that the form was hidden at least once. The loop can therefore stop
            // only when the form comes back, and not at the start, while the form is still visible
            // before the login answer.
            left |= form.getVisibility() != View.VISIBLE;
            if (left && form.getVisibility() == View.VISIBLE) {
                break;
            }
        }
    }

    private static String text(View view) {
        // EditTexts are skipped, so the typed username and password never print; each label ends
        // in " | ". If a view is not visible, its children's text is dropped with its own.
        String text = view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText() + " | " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return view.getVisibility() == View.VISIBLE ? text : "";
    }
}
