package com.dramerex.support.utilities;

import android.content.res.Resources;
import android.util.TypedValue;

public class SupportMath
{
	/**
	 * Converts inches to whole pixels on this display.
	 */
	public static int inches(float size)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, size, Resources.getSystem().getDisplayMetrics());
	}
}
