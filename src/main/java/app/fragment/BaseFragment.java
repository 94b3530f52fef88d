/*
 * Base for fragments that inflate a given layout, load content once the activity exists, and
 * report not ready until a delay has passed. FragmentNavigator calls prepareDelayedShow before
 * showing one; onActivityCreated then starts the timer that sets ready and calls onDelayedShow. A
 * refresh requested while stacked runs when its view is destroyed.
 */
package app.fragment;

import app.core.Logger;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class BaseFragment extends Fragment
{
	private static final Field childFragmentManagerField;

	/**
	 * Looks up the declared field u once per class load; if it is missing the reference stays null
	 * and onDetach skips the reset.
	 */
	static
	{
		Field f = null;
		try
		{
			f = Fragment.class.getDeclaredField("u");
			f.setAccessible(true);
		}
		catch (NoSuchFieldException e)
		{
			Logger.errorWithException("BaseFragment", "Error getting mChildFragmentManager field", e);
		}
		childFragmentManagerField = f;
	}

	private boolean ready;
	public final int layoutResId;

	private int delayMillis;

	protected ArrayList<Object> pendingItems = new ArrayList<Object>();

	private boolean needsRefresh = false;

	public BaseFragment(int navId, int layoutResId)
	{
		this.layoutResId = layoutResId;
	}

	@Override
	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
		// Content loads before pendingItems is cleared, so loadContent can still read items added
		// earlier; they are discarded afterwards.
		loadContent();

		pendingItems.clear();

		// Without a prepareDelayedShow call delayMillis is 0, so ready turns true on the next
		// main-loop pass.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ready = true;
				onDelayedShow();
			}
		}, delayMillis);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		return inflater.inflate(layoutResId, container, false);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		prepareResume();
		// needsRefresh is set by requestRefresh, which TabStack.popTop calls on the fragment it
		// removes.
		if (needsRefresh)
			refreshContent();
		needsRefresh = false;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Clear the child fragment manager through reflection
		if (childFragmentManagerField != null)
		{
			try
			{
				childFragmentManagerField.set(this, null);
			}
			catch (Exception e)
			{
				Logger.errorWithException("BaseFragment", "Error setting mChildFragmentManager field", e);
			}
		}
	}

	public void addPendingItem(Object pendingItem)
	{
		pendingItems.add(pendingItem);
	}

	protected boolean allowsBackNavigation()
	{
		return true;
	}

	protected abstract void refreshContent();

	protected void prepareResume()
	{
	}

	/**
	 * Code to execute when the delay set by prepareDelayedShow has passed after creation
	 */
	public void onDelayedShow()
	{
	}

	protected boolean isReady()
	{
		return ready;
	}

	protected void prepareDelayedShow(int delayMillis)
	{
		ready = false;
		this.delayMillis = delayMillis;
	}

	protected void requestRefresh()
	{
		needsRefresh = true;
	}

	protected abstract void loadContent();
}
