/*
 * Shows the team leaderboard in the shared list screen and adds a toolbar action that picks the
 * period. The stored "leaderboard.mode" value is read by getData: 2 is monthly, 1 weekly and 0
 * daily, as the dialog titles show. getData fetches rows on a background executor; then, on the
 * main thread, it rebuilds LeaderboardHolder.items and calls refreshFragment. An empty reply, or
 * one whose top level is not a JSON array, clears the stored session and sends the user to the
 * login screen.
 */
package co.zallario.base.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.zallario.base.R;
import co.zallario.base.activities.LoginActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.adapters.LeaderboardHolderAdapter;
import co.zallario.base.custom.CustomExecutor;
import co.zallario.base.custom.CustomMaterialView;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.models.LeaderboardHolder;
import co.zallario.base.views.SupportListItemView2;
import co.zallario.base.views.SupportListView2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardFragment extends DataFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_state) {

        // Create the data adapter.
        if (data_adapter == null) {
            // The adapter must exist before super.onCreateView, which binds it to the list and
            // uses its type to check LeaderboardHolder.items when deciding whether to fetch.
            data_adapter = new LeaderboardHolderAdapter(Main.getInstance());
        }

        // Create the material view.
        CustomMaterialView material_view = new CustomMaterialView(inflater.getContext());
        // The base class's list view goes inside the material view, and the material view is what
        // this method returns.
        material_view.setView(super.onCreateView(inflater, container, saved_state));
        // Opens a dialog with one row per period. Each row stores its mode, starts the spinner,
        // refetches and dismisses the dialog.
        material_view.addAction(R.drawable.ic_perm_contact_calendar_white_48pt_2x, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final SupportListView2 support_list = new SupportListView2(getActivity());
                // The dialog is built before its rows because each row's listener closes over dlg
                // to dismiss it.
                final AlertDialog dlg = new AlertDialog.Builder(getActivity()).setView(support_list).create();

                support_list.addItem(new SupportListItemView2(getActivity())
                        .setTitle("Monthly Leaderboard")
                        .setSubtitle("View your team's monthly leaderboard")
                        .setLeftIcon(R.drawable.ic_person_white_48pt_2x, getResources().getColor(R.color.TINT))
                        .setRightIcon(R.drawable.dot_go)
                        .setClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                // Saves the period first so that getData sends it. The spinner is
                                // turned on here because getData does not start it, and
                                // refreshFragment turns it off when the reply arrives.
                                ZallaRio.setInt("leaderboard.mode", 2);
                                swipe_refresh_layout.setRefreshing(true);
                                getData();
                                dlg.dismiss();

                            }

                        })
                );

                support_list.addItem(new SupportListItemView2(getActivity())
                        .setTitle("Weekly Leaderboard")
                        .setSubtitle("View your team's weekly leaderboard")
                        .setLeftIcon(R.drawable.ic_person_white_48pt_2x, getResources().getColor(R.color.TINT))
                        .setRightIcon(R.drawable.dot_go)
                        .setClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                ZallaRio.setInt("leaderboard.mode", 1);
                                swipe_refresh_layout.setRefreshing(true);
                                getData();
                                dlg.dismiss();

                            }

                        })
                );

                support_list.addItem(new SupportListItemView2(getActivity())
                        .setTitle("Daily Leaderboard")
                        .setSubtitle("View your team's daily leaderboard")
                        .setLeftIcon(R.drawable.ic_person_white_48pt_2x, getResources().getColor(R.color.TINT))
                        .setRightIcon(R.drawable.dot_go)
                        .setClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                ZallaRio.setInt("leaderboard.mode", 0);
                                swipe_refresh_layout.setRefreshing(true);
                                getData();
                                dlg.dismiss();

                            }

                        })
                );

                dlg.show();
            }

        });
        return material_view;

    }

    @Override
    public void getData() {

        // Runs on the calling thread before the task starts, so a first fetch with no stored mode
        // asks for the monthly board (mode 2).
        if (ZallaRio.getPreference("leaderboard.mode").equalsIgnoreCase("")) {
            ZallaRio.setInt("leaderboard.mode", 2);
        }

        new AsyncTask<String, String, String>() {

            @Override
            public String doInBackground(String... params) {

                // Do we have a session token?
                if (ZallaRio.getPreference("session.token").equalsIgnoreCase("")) { return ""; }

                // Do we have a leaderboard type?
                if (ZallaRio.getPreference("leaderboard.mode").equalsIgnoreCase("")) { return "skip"; }

                // Get our data.
                String url = "https://api.appbackend.example/reviewsnow/surveyleaderboard";
                // The mode goes up as a string; for example, weekly sends DayWeekMonth=1.
                String[][] args = {
                        {"token",           ZallaRio.getPreference("session.token")},
                        {"DayWeekMonth",    "" + ZallaRio.getInt("leaderboard.mode")}
                };
                // Runs on CustomExecutor's thread, not the main thread, so no views are touched
                // until onPostExecute.
                return Net.wrappedHttpGet(url, args);

            }

            @Override
            public void onPostExecute(String result) {

                // Make sure the array is there.
                if (LeaderboardHolder.items == null) { LeaderboardHolder.items = new ArrayList<LeaderboardHolder>(); }

                // See if we are logged in.
                if (result != null && !result.equalsIgnoreCase("")) {

                    // Check for skip.
                    if (result.equalsIgnoreCase("skip")) {

                        // On the "skip" path the list is not cleared, so the rows from the last
                        // fetch stay on screen.
                        refreshFragment();
                        return;

                    }

                    // Parse the rows of data.
                    try {

                        // Make the array.
                        LeaderboardHolder.items.clear();
                        // The list is cleared before parsing. If the reply is not a JSON array,
                        // the list stays empty and the outer catch logs the user out.
                        JSONArray json_data = new JSONArray(result);
                        for (int i = 0; i < json_data.length(); i++) {

                            // A row with a missing or non-numeric count, or a missing name or
                            // avatar, is skipped on its own; the rest of the array still loads.
                            try {

                                // Make a JSON object.
                                JSONObject data_item = json_data.getJSONObject(i);

                                // Import the stats.
                                LeaderboardHolder new_item = new LeaderboardHolder();
                                new_item.user_id = data_item.getInt("User_id");
                                new_item.totalRequested = data_item.getInt("TotalRequested");
                                new_item.sent = data_item.getInt("Sent");
                                new_item.opened = data_item.getInt("Opened");
                                new_item.viewed = data_item.getInt("Viewed");
                                new_item.clicked = data_item.getInt("Clicked");
                                new_item.completed = data_item.getInt("Completed");
                                new_item.bounced = data_item.getInt("Bounced");

                                // Import the strings.
                                new_item.userName = data_item.getString("UserName");
                                new_item.avatarUrl = data_item.getString("AvatarUrl");

                                // Import the doubles.
                                new_item.totalRating = (data_item.isNull("TotalRating")) ? 0 : data_item.getDouble("TotalRating");
                                // A JSON null rating becomes 0, so a user with no ratings is shown
                                // with 0 rather than dropped.
                                new_item.averageRating = (data_item.isNull("AverageRating")) ? 0 : data_item.getDouble("AverageRating");

                                // Append the item.
                                LeaderboardHolder.items.add(new_item);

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
                        // Finishing the current activity after starting login takes it off the
                        // back stack, so Back does not return to this list.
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
