/*
 * Shows the privacy policy: it sets the headline to the policy title, then loads HTML text from a
 * fixed URL into a text view. It keeps no state, so the refresh and resume hooks have nothing to
 * do.
 */
package de.norlemex.blockhaus.fragments;

import android.widget.TextView;

import app.core.AppUtils;
import app.core.DataLoader;
import app.callback.Callback1;
import app.fragment.BaseFragment;
import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;

public class PrivacyFragment extends BaseFragment {

    //------------------------------------------
    //      PUBLIC - Constructor
    //------------------------------------------

    public PrivacyFragment() {
        // The id comes from the navigator's next fragment id, whereas ContentFragment uses the
        // selected index.
        super(MainActivity.getInstance().getNavigator().getNextFragmentId(), R.layout.fragment_privacy); // Set layout
    }

    //------------------------------------------
    //      PUBLIC - Methods
    //------------------------------------------

    /** Get the title description of this fragment */
    public String getPrivacyTitle() {
        return MainActivity.getInstance().getString(R.string.title_privacy_policy);
    }

    //------------------------------------------
    //      PUBLIC - BaseFragment Methods
    //------------------------------------------

    @Override
    protected void refreshContent() {
    }

    @Override
    protected void prepareResume() {
    }

    @Override
    protected void loadContent() {
        // Headline
        MainActivity.getInstance().getHeadFragment().setHeadline(getPrivacyTitle());

        // Load privacy policy text
        DataLoader.readUrlContent("https://www.vendor.example/getApp/datenschutz_app.php", true, null, new Callback1<String>() {
            // The text view is found through the activity, so this needs the fragment to still be
            // attached when the download completes.
            @Override
            public void invoke(String website) {
                ((TextView)getActivity().findViewById(R.id.fragment_privacy_text)).setText(AppUtils.fromHtml(website));
            }
        });
    }
}
