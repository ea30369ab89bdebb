/*
 * Lays out a horizontal toolbar: a hidden navigation image, a title that takes all spare width,
 * and a row of action icons. Icons are scaled to a quarter inch and tinted with the current
 * foreground color when they are added. setToolbarForegroundColor therefore recolors the title but
 * leaves icons already added unchanged, so call it before adding actions.
 */
package com.dramerex.support.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramerex.support.utilities.SupportGraphics;
import com.dramerex.support.utilities.SupportMath;

/**
 * A toolbar row: an optional navigation button, the title, then the actions at the right end,
 * each an icon in the foreground color whose content description is its title.
 */
public class SupportToolbar2 extends LinearLayout
{
	private ImageView navigation;
	private TextView title;
	private LinearLayout actions;
	/**
	 * Starts as white and is read each time an icon is made.
	 */
	private int foreground = Color.WHITE;

	public SupportToolbar2(Context context)
	{
		super(context);

		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(SupportMath.inches(0.0625f), 0, SupportMath.inches(0.0625f), 0);
		// Sizes are in inches through SupportMath, so the bar is at least three eighths of an inch
		// tall at any density.
		setMinimumHeight(SupportMath.inches(0.375f));

		navigation = new ImageView(context);
		navigation.setVisibility(GONE);

		title = new TextView(context);
		title.setTextSize(20.0f);
		title.setTextColor(foreground);
		title.setPadding(SupportMath.inches(0.0625f), 0, 0, 0);

		actions = new LinearLayout(context);

		addView(navigation);
		// Width 0 with weight 1 lets the title fill the gap and pushes the actions to the right
		// end. The -2 is WRAP_CONTENT.
		addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
		addView(actions);
	}

	public void setTitle(CharSequence text)
	{
		title.setText(text);
	}

	public void setToolbarForegroundColor(int color)
	{
		foreground = color;
		title.setTextColor(color);
	}

	public void setToolbarBackgroundColor(int color)
	{
		setBackgroundColor(color);
	}

	/**
	 * Shows the icon before the title; a tap runs runnable.
	 */
	public void setNavigationAction(int icon, float rotation, final Runnable runnable)
	{
		navigation.setImageDrawable(SupportGraphics.scaledDrawableTinted(icon, 0.25f, foreground));
		navigation.setRotation(rotation);
		navigation.setVisibility(VISIBLE);
		navigation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				runnable.run();
			}
		});
	}

	public void addAction(String text, int icon, final Runnable runnable)
	{
		ImageView action = new ImageView(getContext());
		action.setImageDrawable(SupportGraphics.scaledDrawableTinted(icon, 0.25f, foreground));
		action.setContentDescription(text);
		action.setPadding(SupportMath.inches(0.0625f), SupportMath.inches(0.0625f), SupportMath.inches(0.0625f), SupportMath.inches(0.0625f));
		action.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (runnable != null)
					runnable.run();
			}
		});

		// Actions appear left to right in the order they are added, and removeActions clears them
		// all.
		actions.addView(action);
	}

	public void removeActions()
	{
		actions.removeAllViews();
	}
}
