/*
 * Checks how a push message travels. deliver starts MyFirebaseMessaging with a title, a text and
 * an optional developer flag, and returns every notification the shadow manager holds. The first
 * test turns a tap on the notification into StartActivity and then MainActivity, and reads the
 * dialog that shows the message, both on a fresh start and with the main screen already running.
 * The second test shows which messages give no notification.
 */
package de.norlemex.blockhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.norlemex.blockhaus.Firebase.MyFirebaseMessaging;
import de.norlemex.blockhaus.web.AppStart;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends AppTest {

    /**
     * A null developer leaves that extra out entirely; the list returned holds every notification
     * posted so far, which is why the first test cancels them all before delivering again.
     */
    private static List<Notification> deliver(String developer) {
        Context app = RuntimeEnvironment.getApplication();
        Intent message = new Intent(app, MyFirebaseMessaging.class)
                .putExtra("title", "Tag der offenen Tür")
                .putExtra("text", "Am Sonntag ab 11 Uhr");
        if (developer != null) {
            message.putExtra("developer", developer);
        }
        // startCommand makes the service hand the intent's string extras to onMessageReceived.
        Robolectric.buildService(MyFirebaseMessaging.class, message).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Joins the latest dialog's title and message as "title: message", the form the assertions
     * compare.
     */
    private static String shownMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void messageBecomesANotificationWhoseTapShowsItOnTheMainScreen() throws Exception {
        List<Notification> shown = deliver("0");
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Tag der offenen Tür", notification.extras.getString(Notification.EXTRA_TITLE));
        // the service leaves an empty settings file: a next message is shown too, and the start
        // seeds the file as "never asked"
        File settings = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.txt");
        assertTrue(settings.exists());
        assertEquals(0, settings.length());
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After cancelAll, a second identical message must again give exactly one notification.
        assertEquals(1, deliver("0").size());

        // The intent saved in the notification's PendingIntent is what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = AppStart.launch(tap).get();
        // Starting this way seeds the empty settings file with -1 and shows the message in a
        // dialog.
        assertEquals(-1, storedChoice());
        assertEquals("Tag der offenen Tür: Am Sonntag ab 11 Uhr", shownMessage());

        // with the main screen running, the start screen hands the message straight to it
        Robolectric.buildActivity(StartActivity.class, tap).setup();
        // No second main screen is made: the running instance stays and shows the message again.
        assertEquals(main, MainActivity.getInstance());
        assertEquals("Tag der offenen Tür: Am Sonntag ab 11 Uhr", shownMessage());
    }

    @Test
    public void messagesForDevelopersOrAfterNoAreDropped() throws Exception {
        // A developer value of 1 or no developer extra drops the message; a stored choice of 0
        // drops it as well, while 1 lets it through.
        assertTrue(deliver("1").isEmpty());
        assertTrue(deliver(null).isEmpty());
        storeChoice(0);
        assertTrue(deliver("0").isEmpty());
        storeChoice(1);
        assertEquals(1, deliver("0").size());
    }
}
