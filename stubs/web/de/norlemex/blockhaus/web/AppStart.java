package de.norlemex.blockhaus.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;
import de.norlemex.blockhaus.StartActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way its host does, under Robolectric, against the stand-in web server:
 * StartActivity, 1.5 s, then the MainActivity it asked for; it lets the loads finish and prints
 * what the screen shows. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity main = launch(null).get();
        settle(() -> main.findViewById(R.id.fragment_head_loader).getVisibility() != View.VISIBLE, 10000);
        System.out.println(screen(main));
    }

    /** Starts the stand-in server, StartActivity with the given extras, and the MainActivity it opens. */
    public static ActivityController<MainActivity> launch(Intent startIntent) throws Exception {
        StubWebServer.start();
        ActivityController<StartActivity> start = startIntent == null
                ? Robolectric.buildActivity(StartActivity.class).setup()
                : Robolectric.buildActivity(StartActivity.class, startIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException("StartActivity opened no main screen");
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Runs the main looper and lets background loads work until the condition holds. */
    public static boolean settle(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The open dialog and the texts shown on the activity's screen. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[Dialog] ").append(shadowOf(dialog).getTitle()).append(": ")
                    .append(shadowOf(dialog).getMessage()).append('\n');
        }
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
