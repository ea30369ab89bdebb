/*
 * Shows an image fetched from a URL and keeps a scaled PNG copy in the app's external files
 * directory, named after the last path segment of the address. setImageUrl works out the cache
 * file first. A background task downloads, scales and writes the image only when that file is
 * absent. Back on the UI thread it decodes whatever file exists, shows it and plays the image_load
 * animation.
 */
package co.zallario.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import co.zallario.base.R;
import co.zallario.base.custom.CustomExecutor;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class CachingImageView extends ImageView {

    public CachingImageView(final Context context) {
        super(context);
    }

    public void setImageUrl(final String address) {
        String[] parts = address.split("/");
        final File file = new File(ZallaRio.getContext().getExternalFilesDir(null), parts[parts.length - 1] + ".png");
        new AsyncTask<String, String, String>() {
            @Override
            public String doInBackground(String... params) {
                // An existing file is reused as is, with no network access and no expiry check.
                if (!file.exists()) {
                    try (InputStream stream = new URL(address).openStream(); FileOutputStream out = new FileOutputStream(file)) {
                        // The file is created as the download starts; both streams close before
                        // the catch below deletes it on failure.
                        file.createNewFile();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // scale to 0.5" height
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        // The height is fixed at inches(0.5) and the width keeps the aspect ratio.
                        // For example, a 400x200 source gives a ratio of 2.0, so the width is
                        // inches(1.0).
                        Bitmap scaledbitmap = Bitmap.createScaledBitmap(bitmap, Utils.inches((float) ((double) bitmap.getWidth() / bitmap.getHeight() * 0.5)), Utils.inches(0.5f), true);
                        // The PNG is built in memory and then written in one call, so a decode or
                        // scale failure throws before any bytes reach the file.
                        scaledbitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                        out.write(bytes.toByteArray());
                        out.flush();
                        out.close();
                    } catch (Exception ex) {
                        // drop the incomplete file so a later call downloads it again
                        file.delete();
                    }
                }
                return "";
            }
            @Override
            public void onPostExecute (String response) {
                try {
                    // If the download failed, the file is gone and decodeFile returns null, so the
                    // view is cleared. The animation still runs either way.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    setImageBitmap(bitmap);
                } catch (Exception ex) {}
                Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.image_load);
                startAnimation(fadein);
            }
        }.executeOnExecutor(CustomExecutor.getInstance());
    }

}
