/*
 * Creates a ListView with the given layout parameters and bottom padding of 0.12 of the height,
 * computed by AppUtils.
 */
package de.norlemex.blockhaus.items;

import app.core.AppUtils;

import android.content.Context;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class ListViews {
	
	public static ListView createListView(Context context, RelativeLayout.LayoutParams params) {
		ListView listView = new ListView(context);
		listView.setLayoutParams(params);
		listView.setPadding(0, 0, 0, AppUtils.percentOfHeight(0.12f));
		// Rows scroll through the padded area instead of being clipped at it.
		listView.setClipToPadding(false);
		listView.setFastScrollEnabled(false);

		return listView;
	}
}
