/*
 * Shows one list built from downloaded page content and keeps it in a field. The download
 * therefore runs on the first visit and after each refreshContent, and later visits reattach the
 * kept list. prepareResume detaches the list and loadContent adds it back, so the list has only
 * one parent across visits.
 */
package de.norlemex.blockhaus.fragments;

import android.widget.ListView;
import android.widget.RelativeLayout;

import app.core.DataLoader;
import app.adapter.AppData;
import app.callback.Callback1;
import app.fragment.BaseFragment;
import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;
import de.norlemex.blockhaus.items.ContentList;
import de.norlemex.blockhaus.items.ListViews;
import de.norlemex.blockhaus.items.SingleTypeAdapter;

public class HousesFragment extends BaseFragment {

    /**
     * Content built from the downloaded text, kept alongside the list until refreshContent.
     */
    private ContentList housesAdapter = null;
    /**
     * Null until the download has been turned into a list; loadContent uses this field to choose
     * between downloading and reattaching.
     */
    private ListView housesList = null;

    public HousesFragment(){
        super(AppData.getInteger("FRAG_HOUSES_ID"), R.layout.fragment_listoverview);
    }

    public String getHousesTitle(){
        return MainActivity.getInstance().getResources().getString(R.string.title_houses);
    }

    @Override
    protected void refreshContent() {
        this.housesAdapter = null;
        // Nulling the list makes the next loadContent download the page again.
        this.housesList = null;
    }

    @Override
    protected void prepareResume() {
        // The list must leave the page here because loadContent adds it again, and an Android view
        // cannot have two parents.
        RelativeLayout pageLayout = (RelativeLayout)getView().findViewById(R.id.fragment_listoverview_layout);

        if (this.housesList != null){
            if (this.housesList.getParent() == pageLayout)
                pageLayout.removeView(this.housesList);
        }
    }

    @Override
    protected void loadContent() {
        MainActivity.getInstance().getHeadFragment().setHeadline(getHousesTitle());

        if (this.housesList == null){

            MainActivity.getInstance().getHeadFragment().setLoading(true);
            DataLoader.readUrlContent("https://www.logcabin-builder.example/index.php?id=4&type=999", true, null, new Callback1<String>() {
                @Override
                public void invoke(String value) {

                    // The loading indicator is cleared before any early return, so it does not
                    // stay on when the result is discarded.
                    MainActivity.getInstance().getHeadFragment().setLoading(false);

                    // A download started on an earlier visit already built the list
                    if (HousesFragment.this.housesList != null)
                        return;

                    HousesFragment.this.housesAdapter = new ContentList(HousesFragment.this.getContext(), value);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    // The list fills the whole page, since there are no buttons above it to leave
                    // room for.
                    HousesFragment.this.housesList = ListViews.createListView(HousesFragment.this.getContext(), params);

                    new SingleTypeAdapter(HousesFragment.this.housesList, HousesFragment.this.housesAdapter);

                    // Only attach the list while this fragment is still the shown one
                    if (!MainActivity.getInstance().getNavigator().isCurrent(HousesFragment.this))
                        return;

                    RelativeLayout pageLayout = (RelativeLayout)HousesFragment.this.getView().findViewById(R.id.fragment_listoverview_layout);
                    pageLayout.addView(HousesFragment.this.housesList);
                }
            });
        }
        else{
            // The kept list is added back directly, which relies on prepareResume having removed
            // it first.
            RelativeLayout pageLayout = (RelativeLayout)getView().findViewById(R.id.fragment_listoverview_layout);
            pageLayout.addView(housesList);
        }
    }

}
