/*
 * Manages the header bar: the headline text, a logo that is visible only while the headline is
 * empty, and a loading indicator shared by all callers. The indicator uses a counter, so each
 * setLoading(true) needs a matching setLoading(false); it hides only when the count is back at
 * zero.
 */
package de.norlemex.blockhaus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.AppUtils;
import app.core.Logger;
import de.norlemex.blockhaus.R;

public class HeadFragment extends Fragment {

    //------------------------------------------
    //      PRIVATE - Member
    //------------------------------------------

    /** Headline loading icon counter */
    private int loaderCount = 0;

    //------------------------------------------
    //      PUBLIC - Fragment Method
    //------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_head, container, false); // Inflate the layout for this fragment
    }

    //------------------------------------------
    //      PUBLIC - Properties
    //------------------------------------------

    /** Returns the headline text */
    public String getHeadline() {
        return ((TextView)getActivity().findViewById(R.id.fragment_head_headline)).getText().toString();
    }
    /** Sets the headline text */
    public void setHeadline(String text) {
        // The text must not be null, because isEmpty is called on it to choose between showing the
        // logo and hiding it.
        Logger.info(getClass().getSimpleName(), "Headline: " + text);

        ((TextView)getActivity().findViewById(R.id.fragment_head_headline)).setText(AppUtils.fromHtml(text));
        ((ImageView)getActivity().findViewById(R.id.fragment_head_logo)).setVisibility(text.isEmpty() ? View.VISIBLE : View.GONE);
    }

    //------------------------------------------
    //      PUBLIC - Methods
    //------------------------------------------

    /** Set or unset loading icon in headline */
    public void setLoading(boolean active) {
        if(active) {
            this.loaderCount++;
            getActivity().findViewById(R.id.fragment_head_loader).setVisibility(View.VISIBLE);
            return;
        }
        this.loaderCount--;
        // E.g. two loads start, so the count is 2; the first finishes, so it is 1 and the icon
        // stays; the second finishes, so it is 0 and the icon hides.
        if(this.loaderCount == 0)
            getActivity().findViewById(R.id.fragment_head_loader).setVisibility(View.INVISIBLE);
    }
}
