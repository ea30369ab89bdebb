/*
 * Size and image helpers that reach resources through ZallaRio's stored context, so
 * ZallaRio.onCreate must run before any of them. inches turns a physical size into pixels, and the
 * drawable, bitmap and bitmapDescriptor helpers use it to scale resource images to squares
 * measured in inches, tinted in some overloads. getPath looks up a file path for a content URI,
 * and getRoundedCornerBitmap masks a bitmap to a rounded rectangle.
 */
package co.zallario.base.main;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class Utils
{
	/**
	 * Uses the display's xdpi and truncates toward zero: 0.25 inch at 320 xdpi gives 80 pixels.
	 */
	public static int inches(float size)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, size, ZallaRio.getContext().getResources().getDisplayMetrics());
	}

	public static Drawable drawable(int source, float size)
	{
		// Filtering is off and width equals height, so a non-square image is stretched into a
		// square.
		Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ZallaRio.getContext().getResources(), source), inches(size), inches(size), false);
		return new BitmapDrawable(ZallaRio.getContext().getResources(), bitmap);
	}

	public static Drawable drawable(Drawable source, float size)
	{
		// draw uses the source's current bounds and nothing here resizes it, so the caller must
		// set bounds that fit the square.
		Bitmap b = Bitmap.createBitmap(inches(size), inches(size), Bitmap.Config.ARGB_8888);
		source.draw(new Canvas(b));
		return new BitmapDrawable(ZallaRio.getContext().getResources(), b);
	}

	public static Drawable drawable(int source)
	{
		return drawable(source, 0.25f);
	}

	public static Drawable drawable(int source, float size, int color)
	{
		Drawable drawable = drawable(source, size);
		// MULTIPLY scales each channel by the color, so white areas take on the color and black
		// stays black.
		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		return drawable;
	}

	public static Drawable drawable(Drawable source, float size, int color)
	{
		Drawable drawable = drawable(source, size);
		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		return drawable;
	}

	public static Drawable drawableWidth(int source, float widthInInches)
	{
		Bitmap temporary = BitmapFactory.decodeResource(ZallaRio.getContext().getResources(), source);
		// Height over width keeps the aspect ratio: a 200x100 image at 1 inch wide becomes 0.5
		// inch tall.
		float ratio = (float) ((double) temporary.getHeight() / temporary.getWidth());
		Bitmap bitmap = Bitmap.createScaledBitmap(temporary, inches(widthInInches), inches(widthInInches * ratio), false);
		return new BitmapDrawable(ZallaRio.getContext().getResources(), bitmap);
	}

	public static Bitmap bitmap(int source, float size)
	{
		return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ZallaRio.getContext().getResources(), source), inches(size), inches(size), false);
	}

	public static BitmapDescriptor bitmapDescriptor(int source, float size)
	{
		return BitmapDescriptorFactory.fromBitmap(bitmap(source, size));
	}

	/* Must pull from gallery */
	public static String getPath(Uri uri)
	{
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = ZallaRio.getContext().getContentResolver().query(uri, projection, null, null, null);
		// moveToFirst is needed before reading because a new cursor sits before its first row.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		// The color only has to be opaque; SRC_IN keeps the bitmap's pixels wherever this shape
		// was drawn, so these RGB values never show.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rectangle = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF roundRect = new RectF(rectangle);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		// Starts from full transparency, so the corners outside the rounded rectangle stay
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(roundRect, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rectangle, rectangle, paint);

		return output;
	}
}
