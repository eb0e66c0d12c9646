// Stand-in for the Android host: launches the app's StartActivity under Robolectric against the running stubs server.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.caltevan.caltevan.R;
import ru.caltevan.caltevan.StartActivity;

/**
 * Goes the start path as a user would (start screen, data download, first screen) and prints what
 * each screen shows. Run it with the server up: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Activity screen = open(new Intent(Intent.ACTION_MAIN).setClassName("ru.caltevan.caltevan", StartActivity.class.getName()));
        while (screen != null) {
            final Activity a = screen;
            if (a.findViewById(R.id.download_button) != null) {
                waitFor(() -> a.findViewById(R.id.download_button).getVisibility() == View.VISIBLE
                        || ShadowDialog.getLatestDialog() != null, 60000);
                print(a);
                if (ShadowDialog.getLatestDialog() != null) {
                    return;
                }
                a.findViewById(R.id.download_button).performClick();
                waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 60000);
                AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
                System.out.println("[dialog] " + shadowOf(done).getTitle() + " " + shadowOf(done).getMessage());
                done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                waitFor(() -> a.isFinishing() || shadowOf(a).peekNextStartedActivity() != null, 10000);
                print(a);
            }
            Intent next = shadowOf(a).getNextStartedActivity();
            screen = next == null ? null : open(next);
        }
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("[dialog] " + ((TextView) d.findViewById(android.R.id.message)).getText());
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Polls the condition with real 20 ms sleeps until it holds or the time runs out. Under
     * Robolectric the main looper runs posted work only when the code idles it, whereas on a
     * device it runs on its own, so each poll and the last step idle it before the caller reads
     * the screen.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
