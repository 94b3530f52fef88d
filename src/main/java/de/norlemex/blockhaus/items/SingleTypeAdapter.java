/*
 * Adapter that reports a single view type, 0 for every position, and adds no holder binding of its
 * own to the base adapter.
 */
package de.norlemex.blockhaus.items;

import app.adapter.BaseListAdapter;
import app.adapter.ItemList;

import android.widget.AdapterView;

public class SingleTypeAdapter extends BaseListAdapter {
	public SingleTypeAdapter(AdapterView adapterView, ItemList list) {
		super(adapterView, list);
	}
	
	@Override
	protected void bindHolder(BaseListAdapter.ViewHolder holder) {
		
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
}
