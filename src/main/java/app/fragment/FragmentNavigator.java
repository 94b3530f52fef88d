/*
 * Keeps one fragment stack per tab and shows the selected tab's top fragment in a single
 * container. stacks holds the TabStacks in creation order; currentIndex and selectedIndex point at
 * the shown tab and are always set together. Every fragment shown goes through showFragment, which
 * makes it not ready for transitionDuration milliseconds, and until then back, push and tab
 * selection are refused. All navigation expects at least one tab whose stack at currentIndex is
 * non-empty.
 */
package app.fragment;

import app.callback.Callback1;
import app.core.Logger;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class FragmentNavigator
{
	private int enterAnim, exitAnim;

	private ArrayList<TabStack> stacks;

	/**
	 * rootTabId of -1 means no tab exists; the first addTab makes its tab both root and current.
	 */
	private int currentTabId = 0, rootTabId = -1;
	private int currentIndex = 0, selectedIndex = 0;

	private int transitionDuration = 500;

	private FragmentManager fragmentManager;
	private final int containerViewId;

	private Callback1<Integer> tabChangeListener = null;

	public FragmentNavigator(FragmentManager fragmentManager, int containerViewId)
	{
		stacks = new ArrayList<TabStack>();
		this.fragmentManager = fragmentManager;
		this.containerViewId = containerViewId;
	}

	private int indexOfTab(int tabId)
	{
		for (int x = 0; x < stacks.size(); x++)
		{
			if (tabId == stacks.get(x).getTabId())
			{
				return x;
			}
		}
		return -1;
	}

	private void removeFragment(BaseFragment fragment)
	{
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.remove(fragment);
		transaction.commit();
	}

	private void showFragment(BaseFragment fragment)
	{
		fragment.prepareDelayedShow(transitionDuration);

		// If commit throws IllegalStateException, the same replace is rebuilt and committed with
		// commitAllowingStateLoss so the change still happens.
		try
		{
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(enterAnim, exitAnim);
			transaction.replace(containerViewId, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		catch (IllegalStateException e)
		{
			Logger.errorWithException(FragmentNavigator.class.getSimpleName(), "switchFragment CATCHED", e);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(enterAnim, exitAnim);
			transaction.replace(containerViewId, fragment);
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Duplicate tab ids are ignored. Only the first tab's fragment is added to the container at
	 * once; later tabs just get a stack whose first page appears when the tab is selected.
	 */
	public void addTab(int tabId, BaseFragment startingFragment)
	{
		if (indexOfTab(tabId) != -1)
			return; // tab already exists

		if (rootTabId == -1)
		{
			currentTabId = tabId;
			rootTabId = tabId;

			startingFragment.prepareDelayedShow(transitionDuration);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(containerViewId, startingFragment);
			transaction.commit();
		}

		// Create stack
		int pos = stacks.size();
		stacks.add(new TabStack(tabId));

		// Add starting page
		stacks.get(pos).add(startingFragment);
	}

	/**
	 * true removes every page of the selected tab and the tab itself, then shows the first
	 * remaining tab; false pops down to the root page, so a four-page stack loses three.
	 */
	public void pop(boolean onAllPages)
	{
		TabStack stack = stacks.get(selectedIndex);
		if (onAllPages)
		{
			popFragments(stack.size());
			stacks.remove(selectedIndex);
			// The removed tab was the current one, so the first tab takes its place
			currentIndex = selectedIndex = 0;
			if (stacks.size() == 0) // No more tabs
				rootTabId = -1;
			else
			{
				currentTabId = stacks.get(0).getTabId();
				if (tabChangeListener != null)
					tabChangeListener.invoke(currentTabId);
				showFragment(stacks.get(0).top());
			}
		}
		else
		{
			// Leave root page
			popFragments(stack.size() - 1);
		}
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public int getNextFragmentId() { return stacks.size(); }

	/**
	 * Method to navigate back
	 * @return <code>true</code> when the app must be finished, <code>false</code> otherwise. <code>false</code> will always be returned if the navigation is not ready, no navigation takes place and the user should wait
	 */
	public boolean navigateBack()
	{
		if (!isReady()) // Consume event while pages are busy
			return false;

		// The shown fragment can veto back navigation; the event is then consumed.
		if (!stacks.get(currentIndex).top().allowsBackNavigation())
			return false;

		BaseFragment previous = stacks.get(currentIndex).previous();

		if (previous != null)
		{
			// previous is shown before the top is popped; popTop flags the leaving fragment for
			// refresh.
			showFragment(previous);
			stacks.get(currentIndex).popTop();
		}
		else
		{
			// If we are in the main tab, this will trigger the closing operation of the app
			if (currentIndex == 0)
				return true;

			// If there are no more pages in the current stack effectively select the main tab
			selectTab(rootTabId, null);
		}

		return false;
	}

	public boolean isCurrent(BaseFragment fragment)
	{
		return fragment == stacks.get(selectedIndex).top();
	}

	public boolean isReady()
	{
		return stacks.get(currentIndex).top().isReady();
	}

	/**
	 * Removes pages from the top of the selected stack, then shows the new top only if that tab is
	 * on screen and its top changed. Example: [A,B,C] with 2 removes C and B and shows A; with 0
	 * nothing is shown. numberOfPages must not exceed the stack size.
	 */
	public void popFragments(int numberOfPages)
	{
		TabStack stack = stacks.get(selectedIndex);
		BaseFragment bFragment = stack.top();

		for (int n = 0; n < numberOfPages; n++)
		{
			removeFragment(stack.top());
			stack.popTop();
		}

		if (currentIndex == selectedIndex)
		{
			if (stack.top() != null && bFragment != stack.top())
			{
				showFragment(stack.top());
			}
		}
	}

	/**
	 * A switch notifies the listener before showing the tab's stored top; an empty stack gets
	 * newFragment through pushFragment instead.
	 */
	public int selectTab(int tabId, BaseFragment newFragment)
	{
		if (!isReady())
			return 1; // fragment not ready after navigation, needs time to load
		int index = indexOfTab(tabId);
		if (index >= 0)
		{
			if (index == currentIndex && tabId == currentTabId)
				return 2; // already in selected tab
			currentTabId = tabId;
			currentIndex = index;
			selectedIndex = index;
			if (tabChangeListener != null)
				tabChangeListener.invoke(currentTabId);
			BaseFragment top = stacks.get(index).top();
			if (top != null)
			{
				showFragment(top);
			}
			else if (newFragment != null)
				pushFragment(newFragment);
		}
		else
			return 3; // tab not found
		return 0;
	}

	public void setTabChangeListener(Callback1<Integer> tabChangeListener)
	{
		this.tabChangeListener = tabChangeListener;
	}

	public void setTransitionDuration(int transitionDuration)
	{
		this.transitionDuration = transitionDuration;
	}

	/**
	 * Ignored while not ready; shown only when the selected tab is on screen, but always appended
	 * to that tab's stack.
	 */
	public void pushFragment(BaseFragment fg)
	{
		if (!isReady())
			return;

		if (currentIndex == selectedIndex)
			showFragment(fg);

		stacks.get(selectedIndex).add(fg);
	}

	public void setEnterAnim(int enterAnim)
	{
		this.enterAnim = enterAnim;
	}

	public void setExitAnim(int exitAnim)
	{
		this.exitAnim = exitAnim;
	}
}
