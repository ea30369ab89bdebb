/*
 * Keeps action bar tabs and a ViewPager of fragments in step. The constructor installs this object
 * as the pager's adapter and page listener. addTab stores a TabInfo, holding the fragment class
 * and its arguments, as the tab's tag and appends it to tab_list, whose order is the page order.
 * Selecting a page selects the matching tab. Selecting a tab finds its TabInfo by identity, moves
 * the pager there and hides the soft keyboard. getItem builds fragments by class name.
 */
package co.zallario.base.custom;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.HashMap;

public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener 
{
	private final Context context;
	private final ActionBar action_bar;
	private final ViewPager view_pager;
	private final ArrayList<TabInfo> tab_list = new ArrayList<TabInfo>();
	/**
	 * This keeps the first fragment made for each position. Later getItem calls for that position
	 * return fresh instances that are not stored here.
	 */
	private final HashMap<Integer, Fragment> fragment_map = new HashMap<Integer, Fragment>();

	static final class TabInfo
	{
		private final Bundle bundle;
		private final Class<?> tab_class;

		TabInfo(Class<?> _class, Bundle args)
		{
			tab_class = _class;
			bundle = args;
		}
	}

	public TabsAdapter(FragmentActivity activity, ViewPager pager) 
	{
		super(activity.getSupportFragmentManager());

		context = activity;
		action_bar = activity.getActionBar();
		view_pager = pager;
		view_pager.setAdapter(this);
		view_pager.setOnPageChangeListener(this);
		// Up to five pages on each side stay alive, so with six tabs or fewer no tab's fragment is
		// torn down by paging.
		view_pager.setOffscreenPageLimit(5);

		// Parents may intercept again after a move, lift or cancel. Returning false leaves each
		// event to the pager's own onTouchEvent.
		view_pager.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
					{
						view_pager.requestDisallowInterceptTouchEvent(false);

						break;
					}

					case MotionEvent.ACTION_MOVE:
					{
						view_pager.requestDisallowInterceptTouchEvent(false);

						break;
					}

					case MotionEvent.ACTION_CANCEL:
					{
						view_pager.requestDisallowInterceptTouchEvent(false);

						break;
					}
				}

				return (false);
			}
		});
	}

	public void addTab(ActionBar.Tab tab, Class<?> _class, Bundle args)
	{
		TabInfo info = new TabInfo(_class, args);

		// The tag is the only link between a tab and its page, and onTabSelected matches it by
		// reference.
		tab.setTag(info);
		tab.setTabListener(this);

		// The tab info joins tab_list before the tab reaches the action bar, so if the bar selects
		// it during addTab, onTabSelected can already find its index.
		tab_list.add(info);

		action_bar.addTab(tab);
		// Notifying updates the pager with the new count from getCount.
		notifyDataSetChanged();
	}

	@Override public int getCount()
	{
		return(tab_list.size());
	}

	@Override public Fragment getItem(int position)
	{
		TabInfo info = tab_list.get(position);
		// Each call creates a new fragment from the class name and the stored bundle.
		Fragment f = Fragment.instantiate(context, info.tab_class.getName(), info.bundle);

		if (!fragment_map.containsKey(position))
		{
			fragment_map.put(position, f);
		}

		return(f);
	}

	@Override public void onPageSelected(int position)
	{
		// A swipe selects the tab, whose onTabSelected sets the pager to the page it is already
		// on, so the two listeners do not loop.
		action_bar.setSelectedNavigationItem(position);
	}

	@Override public void onPageScrollStateChanged(int state) {}
	@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		Object tag = tab.getTag();

		for (int i = 0; i < tab_list.size(); i++)
	    {
			// Identity comparison is enough because each tag is the exact TabInfo placed in
			// tab_list.
			if (tab_list.get(i) == tag)
	        {
				view_pager.setCurrentItem(i);
	        }
	    }

		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view_pager.getWindowToken(), 0);
	}

	@Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	@Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
}
