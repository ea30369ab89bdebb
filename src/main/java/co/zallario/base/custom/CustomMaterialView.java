/*
 * Full-size RelativeLayout that stacks one content view under a row of rounded icon buttons pinned
 * to the bottom-right corner. The constructor builds the button row once. setView replaces the
 * children with the given view and then re-adds the row. addAction appends buttons to that row
 * whether or not it is attached yet.
 */
package co.zallario.base.custom;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.zallario.base.R;
import co.zallario.base.main.Utils;

public class CustomMaterialView extends RelativeLayout
{
	private Context context;
	
	public CustomMaterialView(Context context)
	{
		super(context);
		
		this.context = context;
		
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		action_layout = new LinearLayout(context);
		action_layout.setGravity(Gravity.RIGHT);
		// The anonymous subclass's fix() adds the bottom and right rules inline and returns the
		// same params, so they can be passed straight to setLayoutParams.
		action_layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
		{
			public LayoutParams fix()
			{
				addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				return this;
			}
		}.fix());
		action_layout.setPadding(Utils.inches(0.125F), Utils.inches(0.125F), Utils.inches(0.125F), Utils.inches(0.125F));
	}

	
	public void setView(View view)
	{
		// removeAllViews also detaches action_layout, so re-adding it cannot fail on an existing
		// parent. Adding it after the content draws the buttons on top.
		removeAllViews();
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(view);
		addView(action_layout);
	}
	
	
	public void addAction(int icon_id, View.OnClickListener listener)
	{
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(getResources().getColor(R.color.TINT));
		// The radius is 125 pixels, so a button no wider than 250 pixels gets a fully rounded
		// background.
		shape.setCornerRadius(125);
		
		ImageView image_view = new ImageView(context);
		image_view.setImageDrawable(Utils.drawableWidth(icon_id, 0.2F));
		image_view.setBackgroundDrawable(shape);
		image_view.setOnClickListener(listener);
		image_view.setPadding(Utils.inches(0.1F), Utils.inches(0.1F), Utils.inches(0.1F), Utils.inches(0.1F));
		action_layout.addView(image_view);
	}
	
	
	private LinearLayout action_layout;
}
