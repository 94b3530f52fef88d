/*
 * A text-only list row whose click is routed by comparing its title with string resources.
 * Settings, imprint and privacy titles open their own fragments. Three "more" titles open a
 * WebPageFragment given the title and argument; any other title opens a ContentFragment given the
 * current headline and argument. The comparison uses localized strings, so titles must come from
 * the same resources.
 */
package de.norlemex.blockhaus.items;

import app.adapter.ListItem;
import app.core.AppUtils;
import app.fragment.BaseFragment;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;
import de.norlemex.blockhaus.fragments.ContentFragment;
import de.norlemex.blockhaus.fragments.ImpressumFragment;
import de.norlemex.blockhaus.fragments.PrivacyFragment;
import de.norlemex.blockhaus.fragments.SettingsFragment;
import de.norlemex.blockhaus.fragments.WebPageFragment;

import java.util.List;

public class MoreItem extends ListItem {
	private String title;
	private String argument;

	public MoreItem(String title, String argument) {
		super(1);
		this.title = title;
		this.argument = argument;
	}

	@Override
	public String getImageUrl() {
		return "";
	}

	@Override
	public int getLayoutId() {
		return R.layout.more_item;
	}

	@Override
	public int bindView(View view, int type, List<Object> payloads, Object... params) {
		AppUtils.setBackground(view, AppUtils.loadDrawable(R.drawable.data_list_selector));
		((TextView)view.findViewById(R.id.more_item_title)).setText(getTitle());
		return 0;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public void onDefaultClick() {
		BaseFragment fragment;
		String item;

		MainActivity mainActivity = MainActivity.getInstance();
		Resources res = mainActivity.getResources();

		if (title.equals(mainActivity.getString(R.string.title_settings))) {
			mainActivity.getNavigator().pushFragment(new SettingsFragment());
		} else if (title.equals(mainActivity.getString(R.string.title_impressum))) {
			mainActivity.getNavigator().pushFragment(new ImpressumFragment());
		} else if (title.equals(mainActivity.getString(R.string.title_privacy_policy))) {
			mainActivity.getNavigator().pushFragment(new PrivacyFragment());
		} else {
			// For these three titles the title itself is the first pending item; otherwise it is
			// the current headline.
			if (title.equals(mainActivity.getString(R.string.title_more_news)) || title.equals(mainActivity.getString(R.string.title_more_cork)) || title.equals(mainActivity.getString(R.string.title_more_walls))) {
				item = this.title;
				fragment = new WebPageFragment();
			} else {
				item = mainActivity.getHeadFragment().getHeadline();
				fragment = new ContentFragment();
			}
			fragment.addPendingItem(item);
			fragment.addPendingItem(this.argument);
			// Only the fair appointments title adds a third pending item, Boolean.TRUE, after the
			// argument.
			if (this.title.equals(res.getString(R.string.title_more_fairappointments)))
				fragment.addPendingItem(Boolean.TRUE);
			mainActivity.getNavigator().pushFragment(fragment);
		}
	}
}
