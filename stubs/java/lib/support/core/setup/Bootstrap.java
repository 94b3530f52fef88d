package lib.support.core.setup;

import android.app.Activity;

/**
 * Stand-in for an outside start-up library that is not served by any registry. The app calls it
 * once from its start screen and reads nothing back from it, so the stand-in has nothing to do.
 */
public final class Bootstrap {
    private Bootstrap() {
    }

    public static void prepare(Activity activity) {
    }
}
