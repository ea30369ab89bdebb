package com.dramerex.support.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.dramerex.support.SupportApplication;

public class SupportGraphics
{
	/**
	 * Decodes the resource into a square of the given size in inches, tinted by multiplying with
	 * color, so white icons take the color exactly.
	 */
	public static Drawable scaledDrawableTinted(int resource, float size, int color)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(SupportApplication.getSupportContext().getResources(), resource);
		Drawable drawable = SupportDrawable.fromBitmap(Bitmap.createScaledBitmap(bitmap, SupportMath.inches(size), SupportMath.inches(size), true));
		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		return drawable;
	}
}
