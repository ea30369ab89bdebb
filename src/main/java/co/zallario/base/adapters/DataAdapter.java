/*
 * Base list adapter whose sync reloads its rows from one of three static model lists, picked by
 * the concrete subclass type. The subclasses override getView and getOnItemClickListener.
 */
package co.zallario.base.adapters;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import co.zallario.base.models.LeaderboardHolder;
import co.zallario.base.models.RecentActivity;
import co.zallario.base.models.ReviewRequest;

import java.util.ArrayList;

public class DataAdapter extends ArrayAdapter<Object>
{
	protected Context context;
	
	public DataAdapter(Context context)
	{
		super(context, android.R.id.content);
		
		this.context = context;
	}
	
	public void sync()
	{
		// Clearing first makes repeated sync calls replace the rows rather than append duplicates.
		clear();
		
		// Null static lists become empty lists, so addAll never receives null and the adapter
		// simply ends up empty.
		if (RecentActivity.items == null)
		{
			RecentActivity.items = new ArrayList<RecentActivity>();
		}
		
		if (ReviewRequest.items == null)
		{
			ReviewRequest.items = new ArrayList<ReviewRequest>();
		}
		
		if (LeaderboardHolder.items == null)
		{
			LeaderboardHolder.items = new ArrayList<LeaderboardHolder>();
		}
		
		// Each subclass matches exactly one of these checks, and a plain DataAdapter matches none
		// and stays empty.
		if (this instanceof RecentActivityAdapter)
		{
			addAll(RecentActivity.items);
		}
		
		if (this instanceof ReviewRequestAdapter)
		{
			addAll(ReviewRequest.items);
		}
		
		if (this instanceof LeaderboardHolderAdapter)
		{
			addAll(LeaderboardHolder.items);
		}
	}
	
	public AdapterView.OnItemClickListener getOnItemClickListener()
	{
		return null;
	}
}
