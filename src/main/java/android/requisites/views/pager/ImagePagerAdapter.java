/*
 * Keeps fragments in a list in the order they were added and hands them to a pager that saves page
 * state. The pager asks getCount for the number of pages and getItem for the fragment at an index.
 * So page i is the i-th fragment passed to addItem.
 */
package android.requisites.views.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages through a list of fragments on the given fragment manager.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Owns the pages. An index past the end makes getItem throw from ArrayList.get.
     */
    private ArrayList<Fragment> items = new ArrayList<>();

    public ImagePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addItem(Fragment fragment) {
        items.add(fragment);
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
