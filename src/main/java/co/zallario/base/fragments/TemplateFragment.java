/*
 * Shows an empty list with no dividers and, from a task posted to the list's queue, starts one
 * background form POST through Net.httpPost. getSupportListView2 creates the list on first use and
 * keeps it in a field, so every later call and later onCreateView returns the same instance.
 */
package co.zallario.base.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.zallario.base.main.Net;
import co.zallario.base.views.SupportListView2;

public class TemplateFragment
	extends Fragment
{
	SupportListView2 list;

	public SupportListView2 getSupportListView2()
	{
		if (list == null)
		{
			list = new SupportListView2(getActivity());
			list.setDivider(null);
			list.setDividerHeight(0);
		}

		return list;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		// The AsyncTask keeps the blocking request off the UI thread, and the response is
		// discarded.
		getSupportListView2().post(new Runnable()
		{
			@Override
			public void run()
			{
				(new AsyncTask<Void, Void, Void>()
				{
					@Override
					public Void doInBackground(Void... voids)
					{
						Net.httpPost("", new String[][] { { "", "" } });
						return null;
					}
				}).execute();
			}
		});

		return getSupportListView2();
	}
}
