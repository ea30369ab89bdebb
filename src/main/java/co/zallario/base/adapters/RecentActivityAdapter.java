/*
 * Renders RecentActivity rows from each model's SupportListItemView2 and forwards a row tap to
 * that view's click_listener.
 */
package co.zallario.base.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import co.zallario.base.models.RecentActivity;
import co.zallario.base.views.SupportListItemView2;

public class RecentActivityAdapter extends DataAdapter
{
	public RecentActivityAdapter(Context context)
	{
		super(context);
	}
	
	public View getView(final int position, View convertView, ViewGroup parent)
	{	
		// convertView is ignored, and the model supplies the row view every time.
		return (((RecentActivity) getItem(position)).getListItemView(context));
	}
	
	public AdapterView.OnItemClickListener getOnItemClickListener()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					SupportListItemView2 listItemView = ((RecentActivity) getItem(position)).getListItemView(context);
					
					// The stored listener is called directly with the item view, and a row with no
					// listener does nothing. Exceptions are swallowed, so a failing tap is silent.
					if (listItemView.click_listener != null)
					{
						listItemView.click_listener.onClick(listItemView);
					}
				}
				catch (Exception e) {}
			}
		};
	}
}
