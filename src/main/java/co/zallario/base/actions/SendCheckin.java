/*
 * Sends a plain check-in for the signed-in user at the stored coordinates, then opens the check-in
 * detail screen. onStart shows the shared loading dialog and hands the action to CustomExecutor.
 * doInBackground checks that the session token and both coordinates are stored, then posts them
 * with message as the reference. onPostExecute hides the dialog and builds a RecentActivity from
 * the JSON reply. An empty reply goes to Receiver's Unregister(false) instead.
 */
package co.zallario.base.actions;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import co.zallario.base.activities.CheckinDetailActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.activities.Receiver;
import co.zallario.base.custom.CustomExecutor;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.models.RecentActivity;
import co.zallario.base.views.CheckinTileView;

import com.dramerex.views.EasyAction;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendCheckin extends EasyAction

{
	/**
	 * Sent as the reference field; it stays empty unless assigned before the action starts.
	 */
	public String message = "";

	public SendCheckin(Context context)
	{
		super(context);
	}

	@Override
	public void onStart()
	{
		Main.getInstance().loading_dialog.show("Checking In", "Please wait");
		executeOnExecutor(CustomExecutor.getInstance());
	}

	@Override
	public String doInBackground(String... arguments)
	{
		// Any missing value ends the step with an empty string, so no request is sent and
		// onPostExecute takes its empty-reply branch.
		if(ZallaRio.getPreference("session.token").equalsIgnoreCase(""))
			return "";

		if(ZallaRio.getPreference("user.lat").equalsIgnoreCase(""))
			return "";

		if(ZallaRio.getPreference("user.lon").equalsIgnoreCase(""))
			return "";

		return Net.wrappedHttpPost("https://api.checkin-service.example/app/usercheckin", new String[][]
		{
				new String[]{"token", ZallaRio.getPreference("session.token")},
				new String[]{"usercheckintype", "0"},
				new String[]{"latitude", ZallaRio.getPreference("user.lat")},
				new String[]{"longitude", ZallaRio.getPreference("user.lon")},
				new String[]{"source", "android"},
				new String[]{"reference", message}
		});
	}

	@Override
	public void onPostExecute(String result)
	{
		Main.getInstance().loading_dialog.hide();

		if(result == null || result.equalsIgnoreCase(""))
		{
			Receiver.getInstance().Unregister(false);
			return;
		}

		// A reply that is not a JSON array, or that lacks any of the four keys, throws and ends in
		// the failure toast. The detail screen is then not opened and the tile is not cleared.
		try
		{
			RecentActivity item = new RecentActivity();

			JSONArray stuff = new JSONArray(result);
			// Each element overwrites the same item, so the last element's id, position and
			// distance are kept. An empty array leaves item as constructed, apart from nothing
			// being set.
			for(int i = 0; i < stuff.length(); i++)
			{
				JSONObject json = stuff.getJSONObject(i);

				item.id = json.getInt("UserCheckin_id");
				item.Lat = json.getDouble("Lat");
				item.Long = json.getDouble("Long");
				item.TimestampFriendly = "Just now";
				item.Distance = (float) json.getDouble("Distance");
			}

			RecentActivity.item = item;
			context.startActivity(new Intent(context, CheckinDetailActivity.class));

			CheckinTileView.getTile(context).clearMessageAndPhoto();
		}
		catch(Exception e)
		{ Toast.makeText(context, "The check-in failed, please try again", Toast.LENGTH_SHORT).show(); }
	}
}
