/*
 * Draws a rounded, translucent pill showing a GPS quality label and a bar icon, centred below the
 * check-in tile through CheckinTileView.ID. The label and icon are static fields, so the most
 * recently built view is the one other code reaches through them. It starts as "Detecting" with
 * gray bars, then switches to a rating from the stored "gps.accuracy" preference when that value
 * parses.
 */
package co.zallario.base.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zallario.base.R;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;

public class GPSQualityView extends LinearLayout {

    // the GPS icon and the text
    public static TextView quality;
    public static ImageView icon;

    // the layout
    public LinearLayout layout;

    public GPSQualityView(Context context) {
        super(context);
        // width, height
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
            public RelativeLayout.LayoutParams setup() {
                setMargins(Utils.inches(0.0625f), Utils.inches(0.0625f), Utils.inches(0.0625f), Utils.inches(0.0625f));
                // ID is read at construction, so the check-in tile must be built first. Otherwise
                // ID is still 0 and the rules have no anchor.
                addRule(RelativeLayout.CENTER_HORIZONTAL, CheckinTileView.ID);
                addRule(RelativeLayout.BELOW, CheckinTileView.ID);
                return this;
            }
        }.setup());
        requestLayout();
        // paddings
        setPadding(Utils.inches(0.075f), Utils.inches(0.025f), Utils.inches(0.075f), Utils.inches(0.025f));
        // the text, icon
        quality = new TextView(context);
        quality.setText("Detecting");
        quality.setTextColor(0x88003377);
        icon = new ImageView(context);
        icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_gray, 0.125f));
        icon.setPadding(Utils.inches(0.075f), 0, 0, 0);
        // the background
        GradientDrawable drawable = new GradientDrawable();
        // The corner radius is a quarter inch, larger than half the pill's height, so the ends
        // come out fully round.
        drawable.setCornerRadius(Utils.inches(0.25f));
        drawable.setColor(0xBBFFFFFF);
        setBackgroundDrawable(drawable);
        // add the text and icon
        addView(quality);
        addView(icon);
        // try to get from preference existing signal detection
        try {
            // A missing or unparsable value throws, and the empty catch leaves "Detecting" in
            // place. A negative value also matches no rating.
            float accuracy = Float.parseFloat(ZallaRio.getPreference("gps.accuracy"));
            // The thresholds run upward and each later match overwrites the earlier one, so a
            // lower accuracy value means a better rating. For example, 25 passes 0, 10 and 20 and
            // ends as "Fair GPS" with bars_2.
            if (accuracy >= 0.0f) {
                quality.setText("Excellent GPS");
                icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_4, 0.125f));
            }
            if (accuracy >= 10.0f) {
                quality.setText("Good GPS");
                icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_3, 0.125f));
            }
            if (accuracy >= 20.0f) {
                quality.setText("Fair GPS");
                icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_2, 0.125f));
            }
            if (accuracy >= 30.0f) {
                quality.setText("Poor GPS");
                icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_1, 0.125f));
            }
        } catch (Exception ex) {}
    }

}
