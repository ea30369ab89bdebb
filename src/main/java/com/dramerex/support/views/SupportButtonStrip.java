/*
 * Places SupportButton views on the right-side layout of SupportFrameLayout, with an empty gap
 * between each pair of neighbours and none at either end.
 */
package com.dramerex.support.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.dramerex.support.layouts.SupportFrameLayout;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportMath;

public class SupportButtonStrip extends SupportFrameLayout
{
	public SupportButtonStrip(Context context)
	{
		super(context, false);
		
		// The divider is a blank ARGB_8888 bitmap, so it is transparent and only adds
		// SupportMath.inches(0.0625f) pixels of space between buttons.
		getRightLayout().setDividerDrawable(SupportDrawable.fromBitmap(Bitmap.createBitmap(SupportMath.inches(0.0625f), 1, Bitmap.Config.ARGB_8888)));
		getRightLayout().setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
	}
	
	/**
	 * Appends the buttons in argument order after any already added, and returns this so that
	 * calls can be chained.
	 */
	public SupportButtonStrip add(SupportButton... buttons)
	{
		for (SupportButton s : buttons)
			addViewRight(s);
		
		return this;
	}
}
