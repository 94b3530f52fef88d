/*
 * Connects the five bottom tabs to the app's fragment navigator and keeps one tab icon tinted as
 * selected. A click asks the navigator to select the tab. The navigator's tab change callback maps
 * the tab id back to its icon and moves the highlight there, so the highlight also follows tab
 * changes that aren't caused by a click. onActivityCreated does all wiring and must run after the
 * activity's views exist, because views are looked up through the activity.
 */
package de.norlemex.blockhaus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.Logger;
import app.callback.Callback1;
import app.adapter.AppData;
import app.fragment.FragmentNavigator;
import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;

public class NavigationFragment extends Fragment {

    //------------------------------------------
    //      PRIVATE - Member
    //------------------------------------------

    /** Tab click listener */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentNavigator navigator = MainActivity.getInstance().getNavigator();
            // Clicks that arrive before the navigator is ready are dropped.
            if (!navigator.isReady())
                return;

            // The id of the clicked tab container picks the case; any id not listed does nothing.
            switch(v.getId()) {
                case R.id.navigation_tab_news:
                    Logger.info(NavigationFragment.this.getClass().getSimpleName(), "clicked " + NavigationFragment.this.getResources().getString(R.string.title_news));
                    // Every tab follows the same rule: when selectTab returns 2, the navigator is
                    // popped once with pop(false).
                    if(navigator.selectTab(AppData.getInteger("FRAG_NEWS_ID"), null) == 2)
                        navigator.pop(false);
                    break;
                case R.id.navigation_tab_guys:
                    Logger.info(NavigationFragment.this.getClass().getSimpleName(), "clicked " + NavigationFragment.this.getResources().getString(R.string.title_guys));
                    if(navigator.selectTab(AppData.getInteger("FRAG_GUYS_ID"), null) == 2)
                        navigator.pop(false);
                    break;
                case R.id.navigation_tab_houses:
                    Logger.info(NavigationFragment.this.getClass().getSimpleName(), "clicked " + NavigationFragment.this.getResources().getString(R.string.title_houses));
                    if(navigator.selectTab(AppData.getInteger("FRAG_HOUSES_ID"), null) == 2)
                        navigator.pop(false);
                    break;
                case R.id.navigation_tab_prospect:
                    Logger.info(NavigationFragment.this.getClass().getSimpleName(), "clicked " + NavigationFragment.this.getResources().getString(R.string.title_prospect));
                    if(navigator.selectTab(AppData.getInteger("FRAG_PROSPECT_ID"), null) == 2)
                        navigator.pop(false);
                    break;
                case R.id.navigation_tab_more:
                    Logger.info(NavigationFragment.this.getClass().getSimpleName(), "clicked " + NavigationFragment.this.getResources().getString(R.string.title_more));
                    if(navigator.selectTab(AppData.getInteger("FRAG_MORE_ID"), null) == 2)
                        navigator.pop(false);
                    break;
            }
        }
    };
    /** Currently selected tab */
    private int selectedTabImageId;

    /** Highlights the tab and resets the previous selected tab */
    private void highlightTab(int imageId) {
        ((ImageView)getActivity().findViewById(selectedTabImageId)).setColorFilter(ContextCompat.getColor(getContext(), R.color.transparent));
        // The previous icon is reset before the new id is stored; when the same tab is chosen
        // again, it is reset and then tinted, so it ends up highlighted.
        selectedTabImageId = imageId;
        ((ImageView)getActivity().findViewById(imageId)).setColorFilter(ContextCompat.getColor(getContext(), R.color.navigation_selected));
    }

    //------------------------------------------
    //      PUBLIC - Fragment Methods
    //------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One shared listener serves all five tabs and tells them apart by view id.
        getActivity().findViewById(R.id.navigation_tab_news).setOnClickListener(tabClickListener);
        getActivity().findViewById(R.id.navigation_tab_guys).setOnClickListener(tabClickListener);
        getActivity().findViewById(R.id.navigation_tab_houses).setOnClickListener(tabClickListener);
        getActivity().findViewById(R.id.navigation_tab_prospect).setOnClickListener(tabClickListener);
        getActivity().findViewById(R.id.navigation_tab_more).setOnClickListener(tabClickListener);

        // News starts highlighted, and selectedTabImageId matches it, so the first highlightTab
        // call clears this tint.
        selectedTabImageId = R.id.navigation_tab_news_image;
        ((ImageView) getActivity().findViewById(R.id.navigation_tab_news_image)).setColorFilter(ContextCompat.getColor(getContext(), R.color.navigation_selected));
        ((ImageView) getActivity().findViewById(R.id.navigation_tab_guys_image)).setColorFilter(ContextCompat.getColor(getContext(), R.color.transparent));
        ((ImageView) getActivity().findViewById(R.id.navigation_tab_houses_image)).setColorFilter(ContextCompat.getColor(getContext(), R.color.transparent));
        ((ImageView) getActivity().findViewById(R.id.navigation_tab_prospect_image)).setColorFilter(ContextCompat.getColor(getContext(), R.color.transparent));
        ((ImageView) getActivity().findViewById(R.id.navigation_tab_more_image)).setColorFilter(ContextCompat.getColor(getContext(), R.color.transparent));

        // Subscribe to tab change
        MainActivity.getInstance().getNavigator().setTabChangeListener(new Callback1<Integer>() {
            @Override
            public void invoke(Integer tabTag) {
                // The tag is compared by value with each configured fragment id; an unknown tag
                // returns early and leaves the highlight unchanged.
                int roiId;
                if(tabTag.equals(AppData.getInteger("FRAG_NEWS_ID")))
                    roiId = R.id.navigation_tab_news_image;
                else if(tabTag.equals(AppData.getInteger("FRAG_GUYS_ID")))
                    roiId = R.id.navigation_tab_guys_image;
                else if(tabTag.equals(AppData.getInteger("FRAG_HOUSES_ID")))
                    roiId = R.id.navigation_tab_houses_image;
                else if(tabTag.equals(AppData.getInteger("FRAG_PROSPECT_ID")))
                    roiId = R.id.navigation_tab_prospect_image;
                else if(tabTag.equals(AppData.getInteger("FRAG_MORE_ID")))
                    roiId = R.id.navigation_tab_more_image;
                else
                    return;

                NavigationFragment.this.highlightTab(roiId);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view isn't attached here; the container attaches it.
        return inflater.inflate(R.layout.fragment_navigation, container, false); // Inflate the layout for this fragment
    }
}
