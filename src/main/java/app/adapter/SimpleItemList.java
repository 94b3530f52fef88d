/*
 * Concrete ItemList that adds nothing, for lists filled through addItem.
 */
package app.adapter;

import android.content.Context;

public class SimpleItemList extends ItemList {
    public SimpleItemList(int capacity, Context context) {
        super(capacity, context);
    }
}
