/*
 * Renders ReviewRequest rows from each model's own list-item view and turns a row tap into a
 * performClick on that view.
 */
package co.zallario.base.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import co.zallario.base.models.ReviewRequest;

public class ReviewRequestAdapter extends DataAdapter
{
	public ReviewRequestAdapter(Context context)
	{
		super(context);
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{	
		// convertView is not reused, and each row view comes from the model.
		return ((ReviewRequest) getItem(position)).getListItemView(context);
	}

	public AdapterView.OnItemClickListener getOnItemClickListener()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Exceptions from the lookup, cast or click are swallowed, so a bad tap simply
				// does nothing.
				try
				{
					((ReviewRequest) getItem(position)).getListItemView(context).performClick();
				}
				catch (Exception e) {}
			}
		};
	}
}
