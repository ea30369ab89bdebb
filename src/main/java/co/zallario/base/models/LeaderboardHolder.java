/*
 * Holds one user's review-request counts and ratings for a leaderboard and builds that user's list
 * row once, caching it in list_item.
 */
package co.zallario.base.models;

import android.content.Context;

import co.zallario.base.views.SupportListItemView2;

import java.util.ArrayList;

public class LeaderboardHolder {
  public static ArrayList<LeaderboardHolder> items;

  public int user_id;

  public String userName;
  public String email;
  public String avatarUrl;

  public int totalRequested;
  public int sent;
  public int bounced;
  public int opened;
  public int clicked;
  public int viewed;
  public int completed;
  public double averageRating;
  public double totalRating;

  public SupportListItemView2 list_item;

  public LeaderboardHolder() {

  }

  /**
   * Only the first call builds the view; later calls return the cached one, so field changes made
   * afterwards are not shown. The right text joins the double totalRating with completed, e.g.
   * "12.0/3".
   */
  public SupportListItemView2 getListItemView(Context context) {
    if (list_item == null) {
      list_item = new SupportListItemView2(context);
      list_item.setTitle(this.userName);
      list_item.setLeftIcon(this.avatarUrl);
      list_item.setSubtitle(
        "     " + this.totalRequested + " requested\n" +
        "     " + this.averageRating + " average"
      );

      list_item.setRightText("Rating", this.totalRating + "/" + this.completed);
    }

    return list_item;
  }
}
