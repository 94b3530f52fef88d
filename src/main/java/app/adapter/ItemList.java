/*
 * Holds the ListItems an adapter shows, indexed by position in insertion order, plus an objects
 * list handed to every bindView call; objects starts null.
 */
package app.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemList {
    protected List<ListItem> items;
    protected List<Object> objects;

    public ItemList(int capacity, Context context) {
        objects = null;
        items = new ArrayList<>();
    }

    public void addItem(ListItem listItem) {
        items.add(listItem);
    }

    public int getCount() {
        return items.size();
    }

    public ListItem getItem(int position) {
        return items.get(position);
    }
}
