/*
 * Shows a dialog that holds one image downloaded from a URL. The constructor creates an empty
 * ImageView and makes it the dialog's content, then starts a task on CustomExecutor that fetches
 * and scales the image. The resulting bitmap is placed into the view when the task finishes.
 */
package co.zallario.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Window;
import android.widget.ImageView;

import co.zallario.base.custom.CustomExecutor;
import co.zallario.base.main.Utils;

import java.io.InputStream;
import java.net.URL;

public class ImageDialog extends Dialog
{
	ImageView view;
	
	public ImageDialog(Context c, String url)
	{
		super(c);
		view = new ImageView(c);
		
		new AsyncTask<String, String, Bitmap>()
		{
			@Override
			public Bitmap doInBackground(String... params)
			{
				// The height argument is 2.0 divided by the width-to-height ratio, which keeps the
				// aspect: a 400x200 image gives ratio 2.0, so Utils.inches gets 2.0 and 1.0. Any
				// failure returns null, including a stream that does not decode, and the view is
				// then left without an image.
				try (InputStream stream = new URL(params[0]).openStream()) { Bitmap map = BitmapFactory.decodeStream(stream); double ratio = (double) map.getWidth() / map.getHeight(); return Bitmap.createScaledBitmap(map, Utils.inches(2.0f), Utils.inches((float)(2.0 / ratio)), true); }
				catch (Exception e) { return null; }
			}

			@Override
			public void onPostExecute(Bitmap result)
			{
				view.setImageBitmap(result);
			}
		}
		.executeOnExecutor(CustomExecutor.getInstance(), url);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(view);
	}
}
