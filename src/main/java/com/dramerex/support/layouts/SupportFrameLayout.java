package com.dramerex.support.layouts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A frame whose children are lined up at its right end, in a row or, when vertical, in a column.
 */
public class SupportFrameLayout extends FrameLayout
{
	private LinearLayout right_layout;

	public SupportFrameLayout(Context context, boolean vertical)
	{
		super(context);

		right_layout = new LinearLayout(context);
		right_layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		addView(right_layout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
	}

	public LinearLayout getRightLayout()
	{
		return right_layout;
	}

	public void addViewRight(View view)
	{
		right_layout.addView(view);
	}
}
