/*
 * Renders LeaderboardHolder rows by returning each model's own list-item view, and turns a row tap
 * into a performClick on that view.
 */
package co.zallario.base.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import co.zallario.base.models.LeaderboardHolder;

public class LeaderboardHolderAdapter extends DataAdapter
{
	public LeaderboardHolderAdapter(Context context)
	{
		super(context);
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{		
		// convertView is ignored, and the row view always comes from the model.
		return (((LeaderboardHolder) getItem(position)).getListItemView(context));
	}
	
	public AdapterView.OnItemClickListener getOnItemClickListener()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// performClick runs whatever click listener the model's view holds. Any exception,
				// such as a bad position or cast, is swallowed, so the tap does nothing.
				try
				{
					((LeaderboardHolder) getItem(position)).getListItemView(context).performClick();
				}
				catch (Exception e) {}
			}
		};
	}
}
