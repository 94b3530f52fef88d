/*
 * Shows a fixed menu of nine entries, built once into a list that is kept in a field and
 * reattached on later visits. Each entry pairs a localized title with either a page URL or a plain
 * key word, and the list is wired to a SingleTypeAdapter. prepareResume detaches the list before
 * loadContent adds it again.
 */
package de.norlemex.blockhaus.fragments;

import android.widget.ListView;
import android.widget.RelativeLayout;

import app.adapter.AppData;
import app.adapter.ItemList;
import app.adapter.SimpleItemList;
import app.fragment.BaseFragment;
import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;
import de.norlemex.blockhaus.items.ListViews;
import de.norlemex.blockhaus.items.MoreItem;
import de.norlemex.blockhaus.items.SingleTypeAdapter;

public class MoreFragment extends BaseFragment {

    /**
     * Built on the first loadContent and on the first one after refreshContent; no download is
     * involved, so the list is ready at once.
     */
    private ListView moreList = null;

    public MoreFragment(){
        super(AppData.getInteger("FRAG_MORE_ID"), R.layout.fragment_listoverview);
    }

    @Override
    protected void refreshContent() {
        // The next loadContent rebuilds the menu, reading every title from the resources again.
        this.moreList = null;
    }

    @Override
    protected void prepareResume() {
        RelativeLayout pageLayout = (RelativeLayout)getView().findViewById(R.id.fragment_listoverview_layout);

        if (this.moreList != null){
            // The list is removed only when attached here, because loadContent below adds it in
            // every case and a view cannot be added while it still has a parent.
            if (this.moreList.getParent() == pageLayout)
                pageLayout.removeView(this.moreList);
        }
    }

    @Override
    protected void loadContent() {
        MainActivity.getInstance().getHeadFragment().setHeadline(getMoreTitle());

        if (this.moreList == null){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.moreList = ListViews.createListView(getContext(), params);

            ItemList itemList = new SimpleItemList(1, getContext());
            // Each of the first six entries carries a page URL as its second argument.
            itemList.addItem(new MoreItem(getResources().getString(R.string.title_more_news), "https://www.logcabin-builder.example/index.php?id=20&type=999"));
            itemList.addItem(new MoreItem(getResources().getString(R.string.title_more_fairappointments), "https://www.logcabin-builder.example/index.php?id=109&type=999"));
            itemList.addItem(new MoreItem(getResources().getString(R.string.title_more_walls), "https://www.logcabin-builder.example/index.php?id=26&type=999"));
            itemList.addItem(new MoreItem(getResources().getString(R.string.title_more_cork), "https://www.logcabin-builder.example/index.php?id=28&type=999"));
            itemList.addItem(new MoreItem(getResources().getString(R.string.title_more_polarconcept), "https://www.logcabin-builder.example/index.php?id=29&type=999"));
            itemList.addItem(new MoreItem(getResources().getString(R.string.title_more_company), "https://www.logcabin-builder.example/index.php?id=6&type=999"));
            // The last three entries carry a key word instead of a URL; what MoreItem does with it
            // is decided outside this fragment.
            itemList.addItem(new MoreItem(getContext().getString(R.string.title_settings), "Settings"));
            itemList.addItem(new MoreItem(getContext().getString(R.string.title_impressum), "Impressum"));
            itemList.addItem(new MoreItem(getContext().getString(R.string.title_privacy_policy), "Datenschutz"));

            new SingleTypeAdapter(this.moreList, itemList);
        }

        // Runs on every call, both right after the list is built and when a kept list is reused.
        RelativeLayout pageLayout = (RelativeLayout)getView().findViewById(R.id.fragment_listoverview_layout);
        pageLayout.addView(this.moreList);
    }

    public String getMoreTitle(){
        return MainActivity.getInstance().getResources().getString(R.string.title_more);
    }
}
