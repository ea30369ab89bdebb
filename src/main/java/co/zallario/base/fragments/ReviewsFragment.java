/*
 * Shows the review requests the user has sent, in the shared list screen. getData fetches them on
 * a background executor, sending the session token, a count of 30 and the stored location.
 * onPostExecute then rebuilds ReviewRequest.items, turns each request date into a readable form,
 * stores the storefront name in "session.name" and calls refreshFragment. A missing location gives
 * "skip" and just a refresh. An empty reply, or one that is not a JSON array, clears the stored
 * session and opens the login screen.
 */
package co.zallario.base.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.zallario.base.activities.LoginActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.adapters.ReviewRequestAdapter;
import co.zallario.base.custom.CustomExecutor;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.models.ReviewRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewsFragment extends DataFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_state) {

        // Create the data adapter.
        if (data_adapter == null) {
            // Set before super.onCreateView, which binds it to the list and uses its type to find
            // ReviewRequest.items.
            data_adapter = new ReviewRequestAdapter(Main.getInstance());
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
                String url = "https://api.appbackend.example/app/userrecentsurveys";
                String[][] args = {
                        {"token",           ZallaRio.getPreference("session.token")},
                        {"recentcount",     "30"},
                        {"lat",             ZallaRio.getPreference("user.lat")},
                        {"long",            ZallaRio.getPreference("user.lon")}
                };
                // Sent as a GET with the same four parameters that the recent-activity list posts.
                return Net.wrappedHttpGet(url, args);

            }

            // Extracts the millisecond value from a "/Date(...)/" style timestamp.
            public Long getTime(String input) {
                // Keeps the text after '(' and cuts it at the first '+' or '-', or else at ')'.
                // For example, "/Date(1400000000000-0500)/" gives "1400000000000", and
                // "/Date(1400000000000)/" gives the same, so any offset is dropped. An input with
                // no sign and no ')', such as "", throws here, which drops that row in
                // onPostExecute.
                String result = input.substring(input.indexOf('(') + 1);
                if (input.contains("+")) {
                    result = result.substring(0, result.indexOf('+'));
                } else if (input.contains("-")) {
                    result = result.substring(0, result.indexOf('-'));
                } else {
                    result = result.substring(0, result.indexOf(')'));
                }
                return Long.valueOf(result);
            }

            @Override
            public void onPostExecute(String result) {

                // Make sure the array is there.
                if (ReviewRequest.items == null) { ReviewRequest.items = new ArrayList<ReviewRequest>(); }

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
                        ReviewRequest.items.clear();
                        // The list is cleared before parsing. A reply that is not a JSON array
                        // throws to the outer catch and logs the user out with an empty list.
                        JSONArray json_data = new JSONArray(result);
                        for (int i = 0; i < json_data.length(); i++) {

                            try {

                                // Make a JSON object.
                                JSONObject data_item = json_data.getJSONObject(i);

                                // Import the other things.
                                try {

                                    // Each row needs UserCheckin_id, FullName, SurveyStatus,
                                    // LastActivity and StorefrontName. If any is missing, the
                                    // inner catch drops the row.
                                    ReviewRequest new_item = new ReviewRequest();
                                    new_item.UserCheckin_id = data_item.getInt("UserCheckin_id");
                                    new_item.SentTo = data_item.getString("FullName");
                                    new_item.Status = data_item.getString("SurveyStatus");
                                    new_item.LastActivity = data_item.getString("LastActivity");

                                    new_item.SentVia = (data_item.isNull("PhoneNumber")) ? "" : data_item.getString("PhoneNumber");
                                    // Email wins over phone. A row with both shows the email, a
                                    // row with only a phone number shows the phone, and a row with
                                    // neither shows "".
                                    new_item.SentVia = (data_item.isNull("Email")) ? new_item.SentVia : data_item.getString("Email");

                                    new_item.Summary = (data_item.isNull("Summary")) ? "" : data_item.getString("Summary");
                                    new_item.OverallRating = (data_item.isNull("OverallRating")) ? "" : data_item.getString("OverallRating");
                                    new_item.Detail = (data_item.isNull("Detail")) ? "" : data_item.getString("Detail");
                                    new_item.RequestDate = (data_item.isNull("RequestDate")) ? "" : data_item.getString("RequestDate");
                                    new_item.CheckinImageUrl = (data_item.isNull("CheckinImageUrl")) ? "" : data_item.getString("CheckinImageUrl");

                                    // Make sure the storefront name is saved.
                                    String storefront_name = data_item.getString("StorefrontName");
                                    // Written for every row that gets this far, before its date is
                                    // parsed. The stored name is therefore the one from the last
                                    // such row, even if that row is then dropped.
                                    ZallaRio.setPreference("session.name", storefront_name);

                                    // Make the timestamp in readable title.
                                    Date request_date = new Date(getTime(new_item.RequestDate));
                                    // getTime discarded the offset, so the date is formatted in
                                    // the device's default time zone, as an English month name,
                                    // two-digit day and four-digit year.
                                    SimpleDateFormat dt = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                                    new_item.RequestDate = dt.format(request_date);

                                    // Append the item.
                                    ReviewRequest.items.add(new_item);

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
