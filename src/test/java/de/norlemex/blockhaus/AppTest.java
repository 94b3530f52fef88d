/*
 * Base for the app's Robolectric tests: before each test it clears the static instances of
 * MainActivity and ImageLoader so the app starts fresh. It also offers reflective field access,
 * reading and writing the stored push choice, launching the main screen and waiting on conditions.
 * startMain, click and press all wait or idle the main looper after acting, so subclasses can
 * assert right after calling them.
 */
package de.norlemex.blockhaus;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.image.ImageLoader;
import de.norlemex.blockhaus.web.AppStart;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs each test from a fresh start: no main screen yet and an empty image cache. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshStart() throws Exception {
        reset(MainActivity.class, "instance");
        reset(ImageLoader.class, "instance");
    }

    /**
     * Only static fields: the null owner in set makes an instance field throw.
     */
    protected static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Looks only at fields declared on the runtime class itself, not inherited ones. A missing
     * field becomes an IllegalStateException.
     */
    protected static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The push choice stored in settings.txt. */
    protected static int storedChoice() throws Exception {
        // Reads the first int of the file, the value storeChoice writes.
        try (DataInputStream in = new DataInputStream(new FileInputStream(settingsFile()))) {
            return in.readInt();
        }
    }

    protected static void storeChoice(int choice) throws Exception {
        // The files directory may not exist yet in a fresh test.
        settingsFile().getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(settingsFile()))) {
            out.writeInt(choice);
        }
    }

    private static File settingsFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.txt");
    }

    /** The main screen as StartActivity opens it, its first loads done. */
    protected static MainActivity startMain() throws Exception {
        // The main screen is ready once the head loader is no longer visible, meaning every first
        // load has ended.
        MainActivity main = AppStart.launch(null).get();
        settle(() -> main.findViewById(R.id.fragment_head_loader).getVisibility() != View.VISIBLE);
        return main;
    }

    protected static void settle(java.util.function.BooleanSupplier condition) throws Exception {
        // Fails the test if the condition is not met within 10 seconds.
        if (!AppStart.settle(condition, 10000)) {
            throw new AssertionError("timed out");
        }
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(int which) throws Exception {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the work the click posted, so stored values can be checked right after.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static void click(MainActivity main, int id) throws Exception {
        main.findViewById(id).performClick();
        // Unlike settle, a timeout here does not fail the test; later assertions catch it.
        AppStart.settle(() -> main.getNavigator().isReady(), 5000);
    }
}
