/*
 * Shows one page of downloaded content whose title and URL are handed over as pending items,
 * building the list on the first load and reattaching it later. loadContent reads the pending
 * items, sets the headline, and then either downloads the URL when no list is kept or adds the
 * kept list back. prepareResume detaches the list, and refreshContent clears the list, title and
 * URL together.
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

public class WebPageFragment extends BaseFragment {
    private ListView pageList = null;

    /**
     * Set only from the pending items, and left unchanged when none are pending.
     */
    private String pageTitle;
    private String pageUrl;

    public WebPageFragment(){
        super(AppData.getInteger("FRAG_MORE_ID"), R.layout.fragment_listoverview);
    }

    public String getPageTitle(){
        return this.pageTitle;
    }

    @Override
    protected void refreshContent() {
        // Because the URL is cleared too, a later loadContent needs new pending items before it
        // can download anything.
        this.pageList = null;
        this.pageTitle = null;
        this.pageUrl = null;
    }

    @Override
    protected void prepareResume() {
        RelativeLayout pageLayout = (RelativeLayout)getView().findViewById(R.id.fragment_listoverview_layout);

        if (this.pageList != null){
            if (this.pageList.getParent() == pageLayout)
                pageLayout.removeView(this.pageList);
        }
    }

    @Override
    protected void loadContent() {
        // Pending items carry the page title and the page URL
        if (this.pendingItems.size() > 0){
            // When items are pending there must be at least two: index 0 gives the title and index
            // 1 the URL, both through toString.
            this.pageTitle = this.pendingItems.get(0).toString();
            this.pageUrl = this.pendingItems.get(1).toString();
        }

        // With no pending items and no earlier load, getPageTitle returns null here.
        MainActivity.getInstance().getHeadFragment().setHeadline(getPageTitle());

        if (this.pageList == null){
            MainActivity.getInstance().getHeadFragment().setLoading(true);
            // The URL is whatever the last pending items supplied; a kept list stays in place even
            // when a new URL arrives, until refreshContent clears it.
            DataLoader.readUrlContent(this.pageUrl, true, null, new Callback1<String>() {
                @Override
                public void invoke(String value) {
                    MainActivity.getInstance().getHeadFragment().setLoading(false);

                    // The content is not stored in a field; later visits reuse the list and the
                    // adapter built on it.
                    final ContentList contentList = new ContentList(WebPageFragment.this.getContext(), value);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    WebPageFragment.this.pageList = ListViews.createListView(WebPageFragment.this.getContext(), params);

                    new SingleTypeAdapter(WebPageFragment.this.pageList, contentList);

                    // Only attach the list while this fragment is still the shown one
                    if (!MainActivity.getInstance().getNavigator().isCurrent(WebPageFragment.this))
                        return;

                    RelativeLayout pageLayout = (RelativeLayout)WebPageFragment.this.getView().findViewById(R.id.fragment_listoverview_layout);
                    pageLayout.addView(WebPageFragment.this.pageList);
                }
            });
        }
        else{
            RelativeLayout pageLayout = (RelativeLayout)getView().findViewById(R.id.fragment_listoverview_layout);
            pageLayout.addView(this.pageList);
        }
    }
}
