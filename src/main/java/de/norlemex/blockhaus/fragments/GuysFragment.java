/*
 * Shows two switchable lists of downloaded page content under a row of two tab buttons, and keeps
 * both lists in fields so later visits reuse them instead of downloading again. loadContent sets
 * the headline, builds both buttons, starts a download for each list not yet built and reattaches
 * the list that was shown last. prepareResume detaches that list first, and refreshContent drops
 * the kept lists so the next loadContent downloads both again. The fields currentList and
 * currentAdapter name whichever of the sites or clients pairs is on screen, and the button
 * handlers swap them along with the buttons' selected state.
 */
package de.norlemex.blockhaus.fragments;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.core.AppUtils;
import app.core.DataLoader;
import app.adapter.AppData;
import app.callback.Callback1;
import app.fragment.BaseFragment;
import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;
import de.norlemex.blockhaus.items.ContentList;
import de.norlemex.blockhaus.items.ListViews;
import de.norlemex.blockhaus.items.SingleTypeAdapter;

public class GuysFragment extends BaseFragment {

    /**
     * Adapter of the shown tab, set together with currentList each time the sites pair or the
     * clients pair is chosen.
     */
    private ContentList currentAdapter;
    /**
     * The list now attached to the page, or null before the sites download has finished; it is the
     * only list prepareResume removes and loadContent adds again.
     */
    private ListView currentList = null;

    /**
     * Built once by the sites download and kept until refreshContent, so returning to the fragment
     * shows it without a new request.
     */
    private ContentList sitesAdapter = null;
    private ListView sitesList = null;

    /**
     * Built by the clients download but never attached by it; it reaches the screen only through
     * the clients button.
     */
    private ContentList clientsAdapter = null;
    private ListView clientsList = null;

    /**
     * The fragment id comes from the app data under FRAG_GUYS_ID, and the layout is the shared
     * list overview page.
     */
    public GuysFragment(){
        super(AppData.getInteger("FRAG_GUYS_ID"), R.layout.fragment_listoverview);
    }

    public String getGuysTitle(){
        return MainActivity.getInstance().getResources().getString(R.string.title_guys);
    }

    @Override
    protected void refreshContent() {
        // Nulling the lists makes the next loadContent start both downloads again; currentAdapter
        // keeps its old value until a download or a click replaces it.
        this.currentList = null;
        this.sitesAdapter = null;
        this.sitesList = null;
        this.clientsAdapter = null;
        this.clientsList = null;
    }

    @Override
    protected void prepareResume() {
        // Detaching here is needed because loadContent adds currentList again, and an Android view
        // that still has a parent cannot be added a second time.
        RelativeLayout pageLayout = (RelativeLayout)getView().findViewById(R.id.fragment_listoverview_layout);

        if (this.currentList != null){
            // The parent check skips a list that is not on this page, such as a sites list that
            // was built while the fragment was not current and so was never attached.
            if (this.currentList.getParent() == pageLayout)
                pageLayout.removeView(this.currentList);
        }
    }

    @Override
    protected void loadContent() {
        MainActivity.getInstance().getHeadFragment().setHeadline(getGuysTitle());

        RelativeLayout pageLayout = (RelativeLayout)getView().findViewById(R.id.fragment_listoverview_layout);

        // Shared padding for both buttons, already converted to whole pixels.
        int mainPad = getResources().getDimensionPixelSize(R.dimen.main_pad);
        // Declared final so the click handlers and download callbacks below can reach both buttons
        // to change their selection and read their height.
        final Button btnSites = new Button(getContext());
        final Button btnClients = new Button(getContext());

        // The sites tab is selected unless the clients list is the one currently shown
        boolean btnSitesSelected = false;
        if (this.currentList == this.sitesList || this.currentList == null)
            btnSitesSelected = true;

        btnSites.setId(AppUtils.generateViewId());
        // The sites button takes the width AppUtils.percentOfWidth returns for 0.5, and the
        // clients button is placed to its right and stretches over the rest of the row.
        btnSites.setLayoutParams(new RelativeLayout.LayoutParams(AppUtils.percentOfWidth(0.5f), ViewGroup.LayoutParams.WRAP_CONTENT));
        btnSites.setPadding(mainPad, mainPad, mainPad, mainPad);
        // The size is given in pixels because getDimensionPixelSize has already converted the
        // dimension resource.
        btnSites.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.app_font_size_content));
        btnSites.setText("Aktuelle Baustellen");
        btnSites.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        btnSites.setSelected(btnSitesSelected);
        AppUtils.setBackground(btnSites, AppUtils.loadDrawable(R.drawable.guys_button_selector));
        btnSites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing happens when the sites tab is already shown or its download has not
                // finished yet.
                if (GuysFragment.this.currentList != GuysFragment.this.sitesList){
                    if (GuysFragment.this.sitesList == null)
                        return;

                    RelativeLayout pageLayout = (RelativeLayout)getView().findViewById(R.id.fragment_listoverview_layout);

                    // The swap runs only when the old list is attached to this page; for example,
                    // if the clients list is shown, it is removed, the buttons flip, the current
                    // pair becomes the sites pair and the sites list is added in its place.
                    if (GuysFragment.this.currentList != null){
                        if (GuysFragment.this.currentList.getParent() == pageLayout){
                            pageLayout.removeView(GuysFragment.this.currentList);

                            btnSites.setSelected(true);
                            btnClients.setSelected(false);

                            GuysFragment.this.currentAdapter = GuysFragment.this.sitesAdapter;
                            GuysFragment.this.currentList = GuysFragment.this.sitesList;

                            pageLayout.addView(GuysFragment.this.currentList);
                        }
                    }
                }

            }
        });

        pageLayout.addView(btnSites);

        RelativeLayout.LayoutParams btnClientsLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // RIGHT_OF needs the id set on btnSites above, which is why that button gets a generated
        // id.
        btnClientsLayoutParams.addRule(RelativeLayout.RIGHT_OF, btnSites.getId());
        btnClients.setLayoutParams(btnClientsLayoutParams);
        btnClients.setPadding(mainPad, mainPad, mainPad, mainPad);
        btnClients.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.app_font_size_content));
        btnClients.setText("Zufriedene Bauherren");
        btnClients.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        // Exactly one of the two buttons starts selected.
        btnClients.setSelected(!btnSitesSelected);
        AppUtils.setBackground(btnClients, AppUtils.loadDrawable(R.drawable.guys_button_selector));
        btnClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Mirrors the sites handler: a clients list that is missing or already shown
                // leaves everything as it is.
                if (GuysFragment.this.currentList != GuysFragment.this.clientsList){
                    if (GuysFragment.this.clientsList == null)
                        return;

                    RelativeLayout pageLayout = (RelativeLayout)getView().findViewById(R.id.fragment_listoverview_layout);

                    if (GuysFragment.this.currentList != null){
                        if (GuysFragment.this.currentList.getParent() == pageLayout){
                            pageLayout.removeView(GuysFragment.this.currentList);

                            btnSites.setSelected(false);
                            btnClients.setSelected(true);

                            GuysFragment.this.currentAdapter = GuysFragment.this.clientsAdapter;
                            GuysFragment.this.currentList = GuysFragment.this.clientsList;

                            pageLayout.addView(GuysFragment.this.currentList);
                        }
                    }
                }

            }
        });

        pageLayout.addView(btnClients);

        // Only a missing list is downloaded; a kept list is reused as it stands.
        if (this.sitesList == null){
            // Each of the two callbacks clears the loading indicator as soon as its own download
            // returns.
            MainActivity.getInstance().getHeadFragment().setLoading(true);
            DataLoader.readUrlContent("https://www.logcabin-builder.example/index.php?id=32&type=999", true, null, new Callback1<String>() {
                @Override
                public void invoke(String value) {

                    MainActivity.getInstance().getHeadFragment().setLoading(false);

                    // A download started on an earlier visit already built the list
                    if (GuysFragment.this.sitesList != null)
                        return;

                    // The sites content becomes the current pair, since the sites tab is the one
                    // shown first.
                    GuysFragment.this.sitesAdapter = new ContentList(GuysFragment.this.getContext(), value);
                    GuysFragment.this.currentAdapter = GuysFragment.this.sitesAdapter;

                    // Leave room for the tab buttons above the list
                    int greyTopSpace = btnSites.getHeight();

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    // The top margin equals the sites button's height when the download returns,
                    // so the list starts beneath the tab row.
                    params.setMargins(0, greyTopSpace, 0, 0);
                    GuysFragment.this.sitesList = ListViews.createListView(GuysFragment.this.getContext(), params);
                    GuysFragment.this.currentList = GuysFragment.this.sitesList;

                    new SingleTypeAdapter(GuysFragment.this.sitesList, GuysFragment.this.sitesAdapter);

                    // Only attach the list while this fragment is still the shown one
                    if (!MainActivity.getInstance().getNavigator().isCurrent(GuysFragment.this))
                        return;

                    RelativeLayout pageLayout = (RelativeLayout)GuysFragment.this.getView().findViewById(R.id.fragment_listoverview_layout);
                    pageLayout.addView(GuysFragment.this.sitesList);
                }
            });
        }

        if (this.clientsList == null){
            MainActivity.getInstance().getHeadFragment().setLoading(true);
            DataLoader.readUrlContent("https://www.logcabin-builder.example/index.php?id=33&type=999", true, null, new Callback1<String>() {
                @Override
                public void invoke(String value) {

                    MainActivity.getInstance().getHeadFragment().setLoading(false);

                    // A list already built by an earlier visit's download is kept, and this result
                    // is discarded.
                    if (GuysFragment.this.clientsList != null)
                        return;

                    // Unlike the sites callback, this one leaves currentAdapter and currentList
                    // alone, so the sites tab stays the shown one.
                    GuysFragment.this.clientsAdapter = new ContentList(GuysFragment.this.getContext(), value);

                    // Uses the same top margin as the sites list, taken from the sites button
                    // because both buttons share one row.
                    int greyTopSpace = btnSites.getHeight();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    params.setMargins(0, greyTopSpace, 0, 0);

                    GuysFragment.this.clientsList = ListViews.createListView(GuysFragment.this.getContext(), params);
                    new SingleTypeAdapter(GuysFragment.this.clientsList, GuysFragment.this.clientsAdapter);
                }
            });
        }

        // A list detached in prepareResume is put back; one still downloading attaches itself
        if (this.currentList != null)
            pageLayout.addView(GuysFragment.this.currentList);
    }
}
