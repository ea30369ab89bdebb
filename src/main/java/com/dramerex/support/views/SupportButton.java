package com.dramerex.support.views;

import android.content.Context;
import android.widget.TextView;

/**
 * A plain text button for SupportButtonStrip.
 */
public class SupportButton extends TextView
{
	public SupportButton(Context context)
	{
		super(context);
	}
}
