/*
 * Shows a list inside a pull-to-refresh container that fills a full-size linear layout, and adds a
 * "Pull down to refresh" footer row when the list is empty. A subclass must set data_adapter
 * before calling onCreateView here. It also overrides getData, which fetches rows into a model's
 * static items list and then calls refreshFragment. The views are kept in fields and built only
 * once, so later calls to onCreateView hand back the same view tree.
 */
package co.zallario.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import co.zallario.base.R;
import co.zallario.base.adapters.DataAdapter;
import co.zallario.base.adapters.LeaderboardHolderAdapter;
import co.zallario.base.adapters.RecentActivityAdapter;
import co.zallario.base.adapters.ReviewRequestAdapter;
import co.zallario.base.models.LeaderboardHolder;
import co.zallario.base.models.RecentActivity;
import co.zallario.base.models.ReviewRequest;
import co.zallario.base.views.SupportListItemView2;

import java.util.ArrayList;

public class DataFragment extends Fragment {

    DataAdapter data_adapter;
    LinearLayout linear_layout;
    SwipeRefreshLayout swipe_refresh_layout;
    ListView list_view;
    SupportListItemView2 warning_view;

    /**
     * Called once fresh rows are in the model. It syncs the adapter, stops the spinner, then
     * toggles the footer. ListView.getCount counts footer views too, so an empty list reads 1 once
     * the footer is in. The "< 1" test then keeps the footer from being added twice, and any count
     * above 1 (footer plus at least one row) removes it.
     */
    public void refreshFragment() {

        data_adapter.sync();
        swipe_refresh_layout.setRefreshing(false);

        if (list_view != null) {
            if (list_view.getCount() < 1) {
                list_view.addFooterView(warning_view);
            } else if (list_view.getCount() > 1) {
                list_view.removeFooterView(warning_view);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_state) {

        // Create the list view object.
        if (list_view == null) {
            list_view = new ListView(getActivity());
            list_view.setAdapter(data_adapter);
            list_view.setOnItemClickListener(data_adapter.getOnItemClickListener());
        }

        // Create the refresh view object.
        if (swipe_refresh_layout == null) {
            swipe_refresh_layout = new SwipeRefreshLayout(getActivity());
            swipe_refresh_layout.setRefreshing(false);
            swipe_refresh_layout.addView(list_view);
            // Pulling down calls getData, which a subclass overrides. Whatever it runs must end in
            // refreshFragment, or the spinner never stops.
            swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { public void onRefresh() { getData(); } });
            swipe_refresh_layout.setColorSchemeColors(getResources().getColor(R.color.TINT));
        }

        // See if we need to download data.
        ArrayList items = null;
        // Picks the model list that matches the adapter type. In the fragments shown, each list is
        // first created in onPostExecute, so null means no fetch has finished yet, and one is
        // started with the spinner on. Otherwise the view refreshes only when the adapter already
        // holds rows.
        if (data_adapter instanceof LeaderboardHolderAdapter) {
            items = LeaderboardHolder.items;
        }
        if (data_adapter instanceof RecentActivityAdapter) {
            items = RecentActivity.items;
        }
        if (data_adapter instanceof ReviewRequestAdapter) {
            items = ReviewRequest.items;
        }
        if (items == null) {
            swipe_refresh_layout.setRefreshing(true);
            getData();
        } else {
            if (data_adapter.getCount() > 0) {
                refreshFragment();
            }
        }

        // Create the linear layout items.
        if (linear_layout == null) {
            linear_layout = new LinearLayout(getActivity());
            linear_layout.removeAllViews();
            linear_layout.addView(swipe_refresh_layout);
            linear_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Create the warning view object.
        if (warning_view == null) {
            // Built after the fetch check above, so this footer is there for the refreshFragment
            // calls made after this method returns, such as the one at the end of a fetch.
            warning_view = new SupportListItemView2(getActivity())
                    .setTitle("Pull down to refresh")
                    .setSubtitle("Refresh this list by pulling down")
                    .setLeftIcon(R.drawable.ic_refresh_white_48pt_2x, getResources().getColor(R.color.TINT));
        }

        // Return the linear layout.
        return linear_layout;

    }

    public void getData() {

        // Just make sure this method is fully overriden
        // and not used!

    }

}
