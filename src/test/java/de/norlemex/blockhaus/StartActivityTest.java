/*
 * Checks StartActivity with the main looper clock moved forward by hand: the timed hand-over to
 * MainActivity, the seeding or reading of the stored push answer, and the notice shown when
 * offline. storeChoice and storedChoice, from AppTest, set and read the stored answer around each
 * start.
 */
package de.norlemex.blockhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;


import app.adapter.AppData;
import de.norlemex.blockhaus.web.StubWebServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartActivityTest extends AppTest {

    @Test
    public void opensMainScreenAfterOneAndAHalfSecondsAndSeedsSettings() throws Exception {
        StubWebServer.start();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        // After 1400 ms nothing has started, but 100 ms more is enough, so the hand-over comes
        // after 1400 ms and no later than 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(start).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        // With no answer stored, both the file and AppData hold -1 afterwards.
        assertEquals(-1, storedChoice());
        assertEquals(-1, (int) AppData.getInteger("SETTINGS_PN_MESSAGE"));
    }

    @Test
    public void readsTheStoredPushAnswer() throws Exception {
        storeChoice(0);
        startMain();
        assertEquals(0, (int) AppData.getInteger("SETTINGS_PN_MESSAGE"));
        // A stored 0 is read into AppData, and no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineShowsNoticeAndOkClosesTheScreen() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, the start screen shows the notice instead of moving on.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hinweis", shadowOf(dialog).getTitle().toString());

        press(DialogInterface.BUTTON_POSITIVE);
        // 2000 ms is past the 1500 ms hand-over, yet no main screen starts: OK only closes the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
