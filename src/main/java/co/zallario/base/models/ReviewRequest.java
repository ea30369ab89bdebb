/*
 * One review request sent to a recipient, with its delivery status, response and check-in details,
 * plus a cached list row. getListItemView builds the row once. It starts with a gray dot and turns
 * it yellow, blue or green when Status matches "Opened", "Viewed" or "Complete", ignoring case.
 * Only for "Complete" does it add the response summary, the quoted detail and a star image taken
 * from OverallRating.
 */
package co.zallario.base.models;

import android.content.Context;

import co.zallario.base.R;
import co.zallario.base.views.SupportListItemView2;

import java.util.ArrayList;

public class ReviewRequest {
  public SupportListItemView2 list_item;

  public static ArrayList<ReviewRequest> items;

  public int UserCheckin_id;
  public String SentVia;
  public String SentTo;
  public String Status;
  public String OverallRating;
  public String Summary;
  public String Detail;
  public String RequestDate;
  public String ResponseDate;
  public int ViewCount;
  public String LastViewed;
  public String LastActivity;
  public String CheckinImageUrl;
  public String CheckinDateTime;
  public String Reference;
  public String StorefrontName;
  public String Author;
  public double Lat;
  public double Long;
  public double Bearing;
  public float Distance;


  public ReviewRequest() {

  }

  /**
   * Status must be non-null, since it is compared with equalsIgnoreCase. The hint has two lines:
   * status and channel, then LastActivity.
   */
  public SupportListItemView2 getListItemView(Context context) {
    if (this.list_item == null) {
      this.list_item = new SupportListItemView2(context);
      this.list_item.setLeftIcon(R.drawable.dot_gray);
      this.list_item.setTitle(this.SentTo);
      this.list_item.setHint(
        this.Status + " via " + this.SentVia + "\n" +
          this.LastActivity
      );

      if (this.Status.equalsIgnoreCase("Opened")) {
        this.list_item.setLeftIcon(R.drawable.dot_yellow);
      }

      if (this.Status.equalsIgnoreCase("Viewed")) {
        this.list_item.setLeftIcon(R.drawable.dot_blue);
      }

      if (this.Status.equalsIgnoreCase("Complete")) {
        this.list_item.setLeftIcon(R.drawable.dot_green);



        this.list_item.setSubtitle(this.Summary + "\n\"" + this.Detail + "\"");

        // OverallRating is parsed for each comparison. "4" shows stars4, while null or non-numeric
        // text throws and shows stars0. A number outside 1 to 5, such as "7", sets no body image.
        try {
          if(Integer.parseInt(this.OverallRating) == 1) this.list_item.setBodyImage(R.drawable.stars1);
          if(Integer.parseInt(this.OverallRating) == 2) this.list_item.setBodyImage(R.drawable.stars2);
          if(Integer.parseInt(this.OverallRating) == 3) this.list_item.setBodyImage(R.drawable.stars3);
          if(Integer.parseInt(this.OverallRating) == 4) this.list_item.setBodyImage(R.drawable.stars4);
          if(Integer.parseInt(this.OverallRating) == 5) this.list_item.setBodyImage(R.drawable.stars5);
        } catch (Exception e) {
          this.list_item.setBodyImage(R.drawable.stars0);
        }
      }
    }

    return this.list_item;
  }
}
