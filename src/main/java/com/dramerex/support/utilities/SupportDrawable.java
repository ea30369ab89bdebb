/*
 * Wraps a bitmap in a drawable with the application's resources, so it works only after
 * SupportApplication.onCreate has run.
 */
package com.dramerex.support.utilities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dramerex.support.SupportApplication;

public class SupportDrawable
{
	public static Drawable fromBitmap(Bitmap bitmap)
	{
		return new BitmapDrawable(SupportApplication.getSupportContext().getResources(), bitmap);
	}
}
