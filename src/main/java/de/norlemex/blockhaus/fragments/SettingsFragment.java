/*
 * Shows one switch bound to the SETTINGS_PN_MESSAGE app value, stored as 1 for on and 0 for off.
 * loadContent sets the headline, restores the switch from that value, and then attaches a listener
 * that writes each change to the AppData table and, as a single int, to the internal settings.txt
 * file.
 */
package de.norlemex.blockhaus.fragments;

import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.adapter.AppData;
import app.core.DataLoader;
import app.core.Logger;
import app.fragment.BaseFragment;
import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;

import java.io.DataOutputStream;

public class SettingsFragment extends BaseFragment {

    public SettingsFragment() {
        super(MainActivity.getInstance().getNavigator().getNextFragmentId(), R.layout.fragment_settings);
    }

    @Override
    protected void refreshContent() {
    }

    @Override
    protected void prepareResume() {
    }

    @Override
    protected void loadContent() {
        MainActivity.getInstance().getHeadFragment().setHeadline(getScreenTitle());
        // restore the switch state from the app data
        SwitchCompat switcher = ((SwitchCompat)getActivity().findViewById(R.id.fragment_settings_scroller_switch));
        // The state is restored before the listener is attached, so restoring it doesn't write the
        // value back.
        switcher.setChecked(AppData.getInteger("SETTINGS_PN_MESSAGE") == 1);
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int value = isChecked ? 1 : 0;
                // AppData is updated first, so if opening or writing the file throws, the
                // in-memory value already differs from the file and the error is only logged.
                try {
                    // update the app data table
                    AppData.put("SETTINGS_PN_MESSAGE", value);
                    // and save in file
                    DataOutputStream dos = DataLoader.openDataOutputStream(DataLoader.internalFile("", "settings.txt", true));
                    // writeInt stores four bytes, high byte first, so the file must be read back
                    // with readInt.
                    dos.writeInt(value);
                    dos.close();
                } catch(Exception e) {
                    Logger.errorWithException(SettingsFragment.class.getSimpleName(), "onCheckedChanged", e);
                }
            }
        });
        // Setup the explain label
        ((TextView)getActivity().findViewById(R.id.fragment_settings_scroller_text)).setText(getResources().getString(R.string.text_settings_active));
    }

    /**
     * Also used by loadContent to set the head fragment's headline.
     */
    public String getScreenTitle() {
        return MainActivity.getInstance().getString(R.string.title_settings);
    }
}
