/*
 * Shows the user's recent activity in the shared list screen. getData posts the session token, a
 * row count of 30 and the stored latitude and longitude on a background executor. Then, on the
 * main thread, it rebuilds RecentActivity.items from the reply's "ActivityItems" array and calls
 * refreshFragment. A missing location gives "skip" and only a refresh. An empty reply, or one that
 * is not an object holding that array, clears the stored session and opens the login screen.
 */
package co.zallario.base.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.zallario.base.activities.LoginActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.adapters.RecentActivityAdapter;
import co.zallario.base.custom.CustomExecutor;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.models.RecentActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentFragment extends DataFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_state) {

        // Create the data adapter.
        if (data_adapter == null) {
            // Set before super.onCreateView, which binds it to the list and uses its type to find
            // RecentActivity.items.
            data_adapter = new RecentActivityAdapter(Main.getInstance());
        }
        return super.onCreateView(inflater, container, saved_state);

    }

    @Override
    public void getData() {

        new AsyncTask<String, String, String>() {

            @Override
            public String doInBackground(String... params) {

                // Do we have a session token?
                if (ZallaRio.getPreference("session.token").equalsIgnoreCase("")) { return ""; }

                // Do we have a latitude?
                if (ZallaRio.getPreference("user.lat").equalsIgnoreCase("")) { return "skip"; }

                // Do we have a longitude?
                if (ZallaRio.getPreference("user.lon").equalsIgnoreCase("")) { return "skip"; }

                // Get our data.
                String url = "https://api.appbackend.example/app/userrecentactivity";
                // recentcount caps the reply at 30 rows, and lat and long carry the stored
                // position as the stored strings.
                String[][] args = {
                        {"token",   ZallaRio.getPreference("session.token")},
                        {"recentcount",   "30"},
                        {"lat", ZallaRio.getPreference("user.lat")},
                        {"long", ZallaRio.getPreference("user.lon")}
                };
                // Unlike the leaderboard and review lists, this one is sent as a POST.
                return Net.wrappedHttpPost(url, args);

            }

            @Override
            public void onPostExecute(String result) {

                // Log.
                Log.i("debug", result);

                // Make sure the array is there.
                if (RecentActivity.items == null) { RecentActivity.items = new ArrayList<RecentActivity>(); }

                // See if we are logged in.
                if (result != null && !result.equalsIgnoreCase("")) {

                    // Check for skip.
                    if (result.equalsIgnoreCase("skip")) {

                        refreshFragment();
                        return;

                    }

                    // Parse the rows of data.
                    try {

                        // Make the array.
                        RecentActivity.items.clear();
                        // The rows sit under "ActivityItems" in a top-level object. A reply that
                        // is a bare array, or that lacks that key, throws here and is treated as a
                        // lost session, after the list has already been cleared.
                        JSONArray json_data = new JSONObject(result).getJSONArray("ActivityItems");
                        for (int i = 0; i < json_data.length(); i++) {

                            try {

                                // Make a JSON object.
                                JSONObject data_item = json_data.getJSONObject(i);

                                // Import the id.
                                RecentActivity new_item = new RecentActivity();
                                // Id and Type are required; if either is missing, the outer
                                // per-row catch drops the row.
                                new_item.id = data_item.getInt("Id");

                                new_item.Type = data_item.getString("Type");

                                // Import the numbers that may have errors.
                                try {

                                    // Latitude, Longitude, Distance and Location have no null
                                    // fallback, so a row missing any of them is dropped by the
                                    // inner catch. The later fields only default: a null Rating
                                    // becomes 0, and a null Summary becomes "".
                                    new_item.Lat = data_item.getDouble("Latitude");
                                    new_item.Long = data_item.getDouble("Longitude");
                                    // Distance is read as a double and narrowed to float.
                                    new_item.Distance = (float) data_item.getDouble("Distance");
                                    new_item.Location = data_item.getString("Location");
                                    new_item.Summary = (data_item.isNull("Summary")) ? "" : data_item.getString("Summary");
                                    new_item.Detail = (data_item.isNull("Detail")) ? "" : data_item.getString("Detail");
                                    new_item.Rating = (data_item.isNull("Rating")) ? 0 : data_item.getInt("Rating");
                                    new_item.Author = (data_item.isNull("Author")) ? "" : data_item.getString("Author");
                                    new_item.TimestampFriendly = (data_item.isNull("TimestampFriendly")) ? "" : data_item.getString("TimestampFriendly");
                                    new_item.CheckinImageUrl = (data_item.isNull("CheckinImageUrl")) ? "" : data_item.getString("CheckinImageUrl");

                                    // Append the item.
                                    RecentActivity.items.add(new_item);

                                } catch (Exception data_item_e) {

                                    // Just continue if we hit an error.

                                }

                            } catch (Exception data_item_e) {

                                // Just continue if we hit an error.

                            }

                        }

                    } catch (Exception ex) {

                        // Reset the session.
                        ZallaRio.setPreference("user.password", "");
                        ZallaRio.setPreference("session.token", "");
                        ZallaRio.setPreference("session.name", "");

                        // Launch the login activity, unless the user has left this screen.
                        if (getActivity() == null) { return; }
                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(i);
                        getActivity().finish();
                        return;

                    }

                    // Refresh our fragment.
                    refreshFragment();

                } else {

                    // Reset the session.
                    ZallaRio.setPreference("user.password", "");
                    ZallaRio.setPreference("session.token", "");
                    ZallaRio.setPreference("session.name", "");

                    // Launch the login activity, unless the user has left this screen.
                    if (getActivity() == null) { return; }
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(i);
                    getActivity().finish();
                    return;

                }

            }

        }.executeOnExecutor(CustomExecutor.getInstance());

    }

}
