/*
 * Main screen that hosts the header, navigation and a five-tab FragmentNavigator. The tab ids come
 * from AppData values that StartActivity.initialize puts, so StartActivity has to run first in the
 * process. While SETTINGS_PN_MESSAGE is -1 it asks whether push messages are allowed and stores 1
 * or 0 in settings.txt, which the messaging service reads. A launch or new intent that carries
 * extras sets fromNotification, and the next onResume shows the pushed title and text as a dialog.
 * A static reference to the live instance lets StartActivity and the messaging service find it.
 */
package de.norlemex.blockhaus;

import app.adapter.AppData;
import app.core.AppUtils;
import app.core.DataLoader;
import app.core.Logger;
import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import app.image.ImageLoader;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import de.norlemex.blockhaus.fragments.GuysFragment;
import de.norlemex.blockhaus.fragments.HeadFragment;
import de.norlemex.blockhaus.fragments.HousesFragment;
import de.norlemex.blockhaus.fragments.MoreFragment;
import de.norlemex.blockhaus.fragments.NavigationFragment;
import de.norlemex.blockhaus.fragments.NewsFragment;
import de.norlemex.blockhaus.fragments.WebContentFragment;

import java.io.DataOutputStream;

public class MainActivity extends FragmentActivity {

    /**
     * Set in onCreate; other classes test it for null to learn whether the main screen exists in
     * this process, and the System.exit in onDestroy ends the process that holds it.
     */
    private static MainActivity instance = null;

    private HeadFragment headFragment;
    private FragmentNavigator navigator;

    /**
     * Raised by extras at creation or by onNewIntent, and lowered again by the first onResume that
     * sees it, so each message is shown once.
     */
    private boolean fromNotification = false;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onBackPressed() {
        Logger.info(getClass().getSimpleName(), "onBackPressed");

        // The activity finishes only when navigateBack returns true.
        if (navigator.navigateBack()) {
            finish();
        }
        Logger.info(getClass().getSimpleName(), "/onBackPressed");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Logger.info(getClass().getSimpleName(), "onCreate");
        super.onCreate(bundle);

        // Assigned before the tabs are built, because the prospect tab below reads resources
        // through getInstance().
        instance = this;
        setContentView(R.layout.main);

        headFragment = (HeadFragment) getSupportFragmentManager().findFragmentById(R.id.head_content);
        NavigationFragment navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_content);

        //Nav
        navigator = new FragmentNavigator(getSupportFragmentManager(), R.id.main_content);
        navigator.setTransitionDuration(getResources().getInteger(R.integer.fade_short_duration));
        navigator.setEnterAnim(R.anim.fade_short_in);
        navigator.setExitAnim(R.anim.fade_short_out);

        //Tabs adden
        navigator.addTab(AppData.getInteger("FRAG_NEWS_ID"), new NewsFragment());
        navigator.addTab(AppData.getInteger("FRAG_GUYS_ID"), new GuysFragment());
        navigator.addTab(AppData.getInteger("FRAG_HOUSES_ID"), new HousesFragment());

        // The web tab receives the prospect title first and then its URL as pending items.
        BaseFragment prospectFragment = new WebContentFragment();
        prospectFragment.addPendingItem(getInstance().getResources().getString(R.string.title_prospect));
        prospectFragment.addPendingItem(getInstance().getResources().getString(R.string.prospect_url));

        navigator.addTab(AppData.getInteger("FRAG_PROSPECT_ID"), prospectFragment);
        navigator.addTab(AppData.getInteger("FRAG_MORE_ID"), new MoreFragment());

        // Any extras count, and StartActivity adds PN_Title and PN_Text only when it received
        // both.
        if (getIntent().getExtras() != null) {
            fromNotification = true;
        }

        // -1 is what StartActivity stores for a new or empty settings file. If the dialog is
        // dismissed without a button, neither branch below runs, so the value stays -1 and the
        // question comes back on the next start.
        if (AppData.getInteger("SETTINGS_PN_MESSAGE") == -1) {
            AppUtils.showDialog(this,
                    "Nordtann Holzhaus",
                    "Pushbenachrichtigungen erlauben?" +
                            " (Kann in den Einstellungen geändert werden)",
                    new String[]{"Ja", "Nein"},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The choice is written as a single int, which StartActivity and
                                // the messaging service read back with readInt.
                                DataOutputStream out = DataLoader.openDataOutputStream(DataLoader.internalFile("", "settings.txt", true));

                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    out.writeInt(1);
                                    AppData.put("SETTINGS_PN_MESSAGE", 1);
                                }
                                else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    out.writeInt(0);
                                    AppData.put("SETTINGS_PN_MESSAGE", 0);
                                }

                                out.close();
                            } catch (Exception x) {
                                Logger.errorWithException(MainActivity.class.getSimpleName(),
                                        "onClick",
                                        x);
                            }
                        }
                    },
                    null);
        }

        Logger.info(getClass().getSimpleName(), "/onCreate");
    }

    @Override
    protected void onDestroy() {
        Logger.info(getClass().getSimpleName(), "onDestroy");

        // A failing super.onDestroy is only logged, so temp-file cleanup and the process exit
        // below still happen.
        try {
            super.onDestroy();
        } catch (Exception x) {
            Logger.errorWithException(MainActivity.class.getSimpleName(),
                    "onDestroy",
                    x);
        }

        ImageLoader.getInstance().deleteTempFiles();

        Logger.info(getClass().getSimpleName(), "/onDestroy");
        Logger.info(getClass().getSimpleName(), "-----------------------");

        // Ending the process resets instance to null, so the next launch runs StartActivity's full
        // setup again.
        System.exit(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored so that onResume, which runs after this call, reads the extras of the new intent
        // rather than the old one.
        setIntent(intent);
        fromNotification = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!fromNotification) {
            return;
        }

        fromNotification = false;

        try {
            // A null bundle throws here and is only logged; a missing key gives a null title or
            // text to the dialog.
            Bundle b = getIntent().getExtras();
            showMessage(b.getString("PN_Title"), b.getString("PN_Text"));
        } catch (Exception x) {
            Logger.error(MainActivity.class.getSimpleName(),
                    "Not by notification");
        }
    }

    public HeadFragment getHeadFragment() {
        return headFragment;
    }

    public FragmentNavigator getNavigator() {
        return navigator;
    }

    /**
     * The dialog is shown with no buttons and no listeners; StartActivity also calls this directly
     * on the running instance.
     */
    public void showMessage(String title, String message) {
        AppUtils.showDialog(this,
                title,
                message,
                null,
                null,
                null);
    }
}
