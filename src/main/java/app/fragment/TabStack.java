/*
 * Per-tab list of fragments whose last element is the visible top; top and previous return null
 * when the list is too short.
 */
package app.fragment;

import java.util.ArrayList;

// Class to manage each tab's stack of fragments

public class TabStack extends ArrayList<BaseFragment>
{
	private final int tabId;

	protected TabStack(int tabId)
	{
		this.tabId = tabId;
	}

	protected BaseFragment top()
	{
		int size = this.size();
		if (size - 1 < 0)
			return null;

		return this.get(size - 1);
	}

	protected int getTabId()
	{
		return tabId;
	}

	protected BaseFragment previous()
	{
		int size = this.size();

		if (size - 2 < 0)
			return null;

		return this.get(size - 2);
	}

	/**
	 * Flags the removed fragment so its refresh runs when its view is destroyed.
	 */
	protected void popTop()
	{
		if (this.size() > 0)
		{
			int pos = this.size() - 1;
			get(pos).requestRefresh();
			this.remove(pos);
		}
	}
}
