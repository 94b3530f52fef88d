/*
 * Entry screen that decides how the app starts. If no MainActivity exists yet, it shows the start
 * layout, runs Bootstrap and initialize: AppData setup, a network check, the tab ids, the image
 * height, the stored push setting and a subscription to the "dev" topic. After a 1.5 second delay
 * it opens MainActivity and passes on any push title and text. If MainActivity already exists, for
 * example when a notification is tapped while the app runs, it opens it at once and shows the
 * message on the running instance.
 */
package de.norlemex.blockhaus;

import app.adapter.AppData;
import app.core.AppUtils;
import app.core.DataLoader;
import app.core.Logger;
import app.core.NetworkUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import lib.support.core.setup.Bootstrap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StartActivity extends Activity {

    /**
     * Filled from the PN_Title and PN_Text extras in openMain, and passed on only when both are
     * non-null.
     */
    private String pushTitle = null;
    private String pushText = null;

    /**
     * With back disabled, this screen can be left only through openMain or the offline dialog.
     */
    @Override
    public void onBackPressed() {
        // nothing
    }

    /**
     * Both the Ok button and cancelling finish the activity, so after this notice the app ends
     * with no main screen opened.
     */
    private void showDialog(String title, String text) {
        AppUtils.showDialog(this,
                title,
                text,
                new String[] {"Ok"},
                new DialogInterface.OnClickListener() {
                    @Override public void onClick (DialogInterface dialog, int which) {
                        finish();
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel (DialogInterface dialog) {
                        finish();
                    }
                });
    }

    private void openMain(boolean doNotWait) {
        try {
            Bundle pushExtras = getIntent().getExtras();

            if (pushExtras == null) {
                Logger.error(StartActivity.class.getSimpleName(), "Not by notification - Extras is NULL");
            }
            else {
                pushTitle = pushExtras.getString("PN_Title");
                pushText = pushExtras.getString("PN_Text");
            }
        } catch (Exception x) {
            Logger.errorWithException(StartActivity.class.getSimpleName(),
                    "Not by notification",
                    x);
        }

        // This branch runs only when MainActivity.getInstance() is non-null, so the message goes
        // straight to that instance while the started intent carries no extras.
        if (doNotWait) {
            startActivity(new Intent(this, MainActivity.class));
            finish();

            if (pushTitle != null && pushText != null) {
                MainActivity.getInstance().showMessage(pushTitle, pushText);
            }
        }
        else {
            // The runnable runs on the main thread 1500 ms later and reads the push fields as they
            // stand at that point.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);

                    if (pushTitle != null && pushText != null) {
                        intent.putExtra("PN_Title", pushTitle);
                        intent.putExtra("PN_Text", pushText);
                    }

                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }, 1500L);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A null instance means this is the first start in the process, so the full setup runs.
        if (MainActivity.getInstance() == null) {
            setContentView(R.layout.start);

            try {
                Bootstrap.prepare(this);
                initialize();
            } catch (Exception x) {
                Logger.errorWithException(StartActivity.class.getSimpleName(),
                        "onCreate",
                        x);
            }
        }
        else {
            openMain(true);
        }

        Logger.info(getClass().getSimpleName(), "/onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    public void initialize() throws IOException {
        // AppData has to be initialised before the values put below, which MainActivity reads when
        // it builds its tabs.
        AppData.init(getApplicationContext(), false, false, -1, -1.0, -1.0, null, null);

        // When offline, nothing is put and openMain is never reached; only the notice dialog
        // remains.
        if (!NetworkUtils.isConnected()) {
            showDialog("Hinweis", "Für diese Anwendung wird eine Internetverbindung benötigt.");
            return;
        }

        Logger.info(getClass().getSimpleName(), "---------------------");
        Logger.info(getClass().getSimpleName(), "Create");

        // These ids 0 to 4 are the keys MainActivity.addTab uses for its five tabs.
        AppData.put("FRAG_NEWS_ID", 0);
        AppData.put("FRAG_GUYS_ID", 1);
        AppData.put("FRAG_HOUSES_ID", 2);
        AppData.put("FRAG_PROSPECT_ID", 3);
        AppData.put("FRAG_MORE_ID", 4);

        // Half the screen width: for a width of 1080 this stores 540.0F.
        AppData.put("BaseImageHeight", AppUtils.screenWidth / 2.0F);

        DataLoader.CacheFile file = DataLoader.internalFile("",
                "settings.txt",
                true);

        // Stays -1 when the file is seeded, and that -1 makes MainActivity ask the push question.
        int pushSetting = -1;

        // A newly created or still empty file (the messaging service may create it) is seeded
        // with -1 so MainActivity asks about push messages. Otherwise the stored -1, 0 or 1 is read.
        if (file.isCreated() || file.length() == 0) {
            DataOutputStream out = DataLoader.openDataOutputStream(file);
            try {
                out.writeInt(-1);
            } finally {
                out.close();
            }
        }
        else {
            DataInputStream in = DataLoader.openInputStream(file);
            try {
                // A file shorter than four bytes makes readInt throw EOFException, which leaves
                // initialize, is logged by onCreate, and stops openMain from being reached.
                pushSetting = in.readInt();
            } finally {
                in.close();
            }
        }

        AppData.put("SETTINGS_PN_MESSAGE", pushSetting);

        FirebaseMessaging.getInstance().subscribeToTopic("dev");

        // false selects the delayed start, which adds the fade transition.
        openMain(false);
    }
}
