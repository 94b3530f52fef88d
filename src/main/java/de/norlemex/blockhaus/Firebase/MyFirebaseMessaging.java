/*
 * Turns incoming push data messages into system notifications. A message is shown only when its
 * "developer" entry is present and is not "1", and only if settings.txt, which this service shares
 * with StartActivity and MainActivity, does not hold a stored 0. Tapping the notification opens
 * StartActivity with the message title and text as PN_Title and PN_Text extras, which are then
 * passed on to MainActivity.
 */
package de.norlemex.blockhaus.Firebase;

import app.core.AppUtils;
import app.core.DataLoader;
import app.core.Logger;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;
import de.norlemex.blockhaus.StartActivity;

import java.io.DataInputStream;
import java.util.Map;

public class MyFirebaseMessaging extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data map is used, so the title and text must arrive as the "title" and "text"
        // data entries.
        showNotification(message.getData());
        Logger.info(MyFirebaseMessaging.class.getSimpleName(), "onMessageReceived");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    private void showNotification(Map<String, String> data) {
        try {
            String developer = data.get("developer");

            // A message with no "developer" entry, or with "1", falls through and shows nothing.
            if (developer != null && !developer.equals("1")) {
                if (MainActivity.getInstance() == null) {
                    // If no MainActivity has been created in this process, DataLoader is handed
                    // this service's base context before the settings file is opened below.
                    DataLoader.setContext(getBaseContext());
                    DataLoader.setDebug(false);
                }

                DataLoader.CacheFile file = new DataLoader.CacheFile(getFilesDir().getPath(),
                        "settings.txt",
                        true,
                        true);

                // A newly created or empty file holds no choice yet, so the notification is shown;
                // only a stored 0 suppresses it.
                if (!file.isCreated() && file.length() > 0) {
                    DataInputStream in = DataLoader.openInputStream(file);
                    int setting;
                    try {
                        // The first int decides: MainActivity writes 1 or 0, StartActivity seeds
                        // -1, so -1 and 1 show the notification.
                        setting = in.readInt();
                    } finally {
                        in.close();
                    }

                    if (setting == 0) {
                        return;
                    }
                }

                String title = data.get("title");
                String text = data.get("text");

                Intent intent = new Intent(this, StartActivity.class);

                // These flags, when StartActivity is already on top, hand the intent to its
                // onNewIntent instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("PN_Title", title);
                intent.putExtra("PN_Text", text);

                // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
                // PendingIntent, whose extras are replaced by the latest message.
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                AppUtils.showNotification(pendingIntent,
                        this,
                        R.mipmap.app_icon,
                        title,
                        text,
                        0);
            }
        } catch (Exception x) {
            // Any failure, such as an unreadable settings file, is logged and the message is
            // dropped.
            Logger.errorWithException(MyFirebaseMessaging.class.getSimpleName(),
                    "showNotification",
                    x);
        }
    }

}
