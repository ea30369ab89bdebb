/*
 * One entry of a recent-activity feed with a cached list row. getListItemView builds the row once
 * as a check-in row whose tap stores the entry in the static item field and then starts
 * CheckinDetailActivity. If Author is non-empty, the same row is reworked into a review row with a
 * chat icon, the quoted detail, no right icon or tap action, and a star image for Rating 1 to 5.
 */
package co.zallario.base.models;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import co.zallario.base.R;
import co.zallario.base.activities.CheckinDetailActivity;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.views.SupportListItemView2;

import java.util.ArrayList;

public class RecentActivity {
  /**
   * Set to the tapped entry just before CheckinDetailActivity starts; the intent carries no
   * extras.
   */
  public static RecentActivity item;
  public static ArrayList<RecentActivity> items;

  public int id;
  public String Type;
  public String Location;
  public String CheckinImageUrl;
  public double Lat;
  public double Long;
  public float Distance;
  public String Summary;
  public String Detail;
  public String TimestampFriendly;
  public String Author;
  public int Rating;

  public SupportListItemView2 list_item;

  public RecentActivity() {
  }

  public SupportListItemView2 getListItemView(Context context) {
    if (this.list_item == null) {
      this.list_item = new SupportListItemView2(context);
      this.list_item.setTitle("Check in at " + this.Location);
      this.list_item.setSubtitle(this.Summary);
      this.list_item.setHint(this.TimestampFriendly);
      this.list_item.setLeftIcon(
        R.drawable.ic_location_on_white_48pt_2x,
        ZallaRio.getContext().getResources().getColor(R.color.TINT)
      );
      this.list_item.setRightIcon(R.drawable.dot_go);
      this.list_item.setClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          RecentActivity.item = RecentActivity.this;

          Intent myIntent = new Intent(
              ZallaRio.getContext(),
            CheckinDetailActivity.class
          );


          v.getContext().startActivity(myIntent);
        }
      });

      // CheckinImageUrl and Author must be non-null here, and an empty string means none.
      if (!this.CheckinImageUrl.equalsIgnoreCase("")) {
        this.list_item.setBodyImage(this.CheckinImageUrl);
      }

      // Review rows override the title, subtitle and icon set above, and also clear the right icon
      // and the tap action.
      if (this.Author.length() > 0) {

        ZallaRio.Log("INSIDE RECENT ACTIVITY - AUTHOR = " + this.Author);

        this.list_item.setTitle("Review from " + this.Author);
        this.list_item.setSubtitle(this.Summary + "\n\"" + this.Detail + "\"");
        this.list_item.setLeftIcon(
            R.drawable.ic_chat_white_48pt_2x,
            ZallaRio.getContext().getResources().getColor(R.color.TINT)
        );
        this.list_item.setRightIcon(0);
        this.list_item.setClickListener(null);

        // A rating outside 1 to 5 leaves any body image set from CheckinImageUrl in place.
        if (Rating == 1) { this.list_item.setBodyImage(R.drawable.stars1); }
        if (Rating == 2) { this.list_item.setBodyImage(R.drawable.stars2); }
        if (Rating == 3) { this.list_item.setBodyImage(R.drawable.stars3); }
        if (Rating == 4) { this.list_item.setBodyImage(R.drawable.stars4); }
        if (Rating == 5) { this.list_item.setBodyImage(R.drawable.stars5); }

      }
    }

    return this.list_item;
  }
}
