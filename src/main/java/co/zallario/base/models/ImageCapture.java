/*
 * Holds the photo the user captured or picked as shared static state: the full bitmap, a square
 * thumbnail cut from it, and the ImageView showing that thumbnail. handleActivityResult takes an
 * activity result and decodes the image. For a camera result the image comes either from the
 * bitmap in the intent extras or from the file path stored under the "capture.uri" preference. For
 * a gallery pick it comes from the returned content URI. Decoded files are downsampled and turned
 * to match their EXIF orientation, then passed to useBitmap, which replaces the previous bitmaps
 * and fills the view. The fragment in LAST_FRAGMENT is then detached and reattached so its view is
 * rebuilt.
 */
package co.zallario.base.models;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import co.zallario.base.activities.Main;
import co.zallario.base.activities.VideoPreviewActivity;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;

import java.io.InputStream;

public class ImageCapture {
  /*  This class functions as a basic model for images captured or selected
    by the user. It also contains a static method that handles the
    activity result of capturing or selecting an image.
 */
  public static Fragment LAST_FRAGMENT;
  /**
   * Full, uncropped image; only the thumbnail is cut to a square.
   */
  public static Bitmap SENDING_BITMAP;
  public static Bitmap SENDING_BITMAP_THUMBNAIL;
  /**
   * useBitmap dereferences this without a null check, so it must be assigned before any result is
   * handled.
   */
  public static ImageView THUMBNAIL_IMAGE_VIEW;
  /**
   * When true, useBitmap makes a tap on the thumbnail open VideoPreviewActivity.
   */
  public static boolean HAS_VIDEO = false;

  /**
   * handleActivityResult routes results by comparing requestCode with these two values; any other
   * code decodes nothing.
   */
  public static final int REQUEST_IMAGE_CAPTURE = 1000;
  public static final int SELECT_PHOTO = 1001;

  /**
   * The view's drawable and listener are cleared before recycling so it no longer draws a recycled
   * bitmap; nulling the fields makes repeated calls harmless.
   */
  public static void recycleBitmaps() {
    if (THUMBNAIL_IMAGE_VIEW != null) {
      THUMBNAIL_IMAGE_VIEW.setImageDrawable(null);
      THUMBNAIL_IMAGE_VIEW.setOnClickListener(null);
    }
    if (SENDING_BITMAP != null) {
      SENDING_BITMAP.recycle();
      SENDING_BITMAP = null;
    }
    if (SENDING_BITMAP_THUMBNAIL != null) {
      SENDING_BITMAP_THUMBNAIL.recycle();
      SENDING_BITMAP_THUMBNAIL = null;
    }
  }
  /**
   * Crops a centred square whose side is the shorter edge. For example, 1920x1080 gives x offset
   * 960-540=420 and a 1080x1080 crop; 720x1280 gives y offset 640-360=280 and a 720x720 crop.
   */
  public static void useBitmap(Bitmap bitmap) {
    recycleBitmaps();

    Bitmap clippedBitmap = null;

    // A square image takes this branch with offset 0 and is used whole.
    if (bitmap.getWidth() >= bitmap.getHeight()) {
      clippedBitmap = Bitmap.createBitmap(
        bitmap,
        bitmap.getWidth()/2 - bitmap.getHeight()/2,
        0,
        bitmap.getHeight(),
        bitmap.getHeight()
      );
    } else {
      clippedBitmap = Bitmap.createBitmap(
        bitmap,
        0,
        bitmap.getHeight()/2 - bitmap.getWidth()/2,
        bitmap.getWidth(),
        bitmap.getWidth()
      );
    }
    ImageCapture.SENDING_BITMAP = bitmap;
    ImageCapture.SENDING_BITMAP_THUMBNAIL = clippedBitmap;
    ImageCapture.THUMBNAIL_IMAGE_VIEW.setImageBitmap(clippedBitmap);

    // Without video no listener is set, and recycleBitmaps has already removed any earlier one.
    if (HAS_VIDEO) {
      THUMBNAIL_IMAGE_VIEW.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(
            Main.getInstance(), VideoPreviewActivity.class
          );
          Main.getInstance().startActivity(intent);
        }
      });
    }
  }

  /**
   * Runs recycleBitmaps for every call, so even a cancelled or unrelated result clears the
   * previous image; main supplies the context for toasts and the content resolver.
   */
  public static void handleActivityResult(Main main, int requestCode, int resultCode, Intent data) {
    recycleBitmaps();

    Bitmap bitmap = null;

    if (requestCode == ImageCapture.REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
      try {

        // Without intent data the image is read from the file path kept in the "capture.uri"
        // preference; otherwise the extras carry a bitmap.
        if (data == null) {
          try {
            // An empty stored path returns at once, which also skips useBitmap and the fragment
            // refresh at the end.
            if (ZallaRio.getPreference("capture.uri").equalsIgnoreCase("")) {

              // URI missing
              Toast.makeText(
                main,
                "The camera did not save the photo properly or did not return a URI",
                Toast.LENGTH_SHORT
              ).show();
              return;
            }

            Matrix matrix = new Matrix();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            int scaleFactor;

            // This first decode only fills outWidth and outHeight, without allocating pixels.
            bmOptions.inJustDecodeBounds = true;

            try {
              ExifInterface ei = new ExifInterface(ZallaRio.getPreference("capture.uri"));
              int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
              switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                  matrix.postRotate(90);
                  break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                  matrix.postRotate(180);
                  break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                  // Rotating by -90 is the same as the 270 degrees the tag asks for.
                  matrix.postRotate(-90);
                  break;
              }
            } catch (Exception e) {
              // Rotation, if needed, will not occur
            }

            BitmapFactory.decodeFile(ZallaRio.getPreference("capture.uri"), bmOptions);

            // Doubles the factor while one more halving would still leave both sides at least 1280
            // by 720. For example, 4000x3000 stops at 2 (4000/2/2=1000 is below 1280), decoding at
            // 2000x1500.
            scaleFactor = 1;
            while (bmOptions.outWidth/scaleFactor/2 >= 1280 && bmOptions.outHeight/scaleFactor/2 >= 720) scaleFactor *= 2;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scaleFactor;

            // The real decode reads the file again, now sampled down by the power-of-two factor.
            bitmap = BitmapFactory.decodeFile(ZallaRio.getPreference("capture.uri"), options);

            try {
              // If the rotation throws, the unrotated decode is kept and the stored path is not
              // cleared.
              bitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true
              );
              // Clearing the path means a later result without data shows the missing-URI toast
              // unless a new path is stored.
              ZallaRio.setPreference("capture.uri", "");
            } catch (Exception e) {

            }
          } catch (Exception e) {
            // Reference will be null
          }
        } else {
          // This bitmap is used as returned, with no downsampling or rotation.
          bitmap = (Bitmap) data.getExtras().get("data");
        }
        // If the file branch failed, bitmap is still null here, so useBitmap throws and the outer
        // catch shows the failure toast.
        useBitmap(bitmap);
      } catch (java.lang.Exception e) {
        e.printStackTrace();
        Toast.makeText(main, "Failed to load image", Toast.LENGTH_SHORT).show();
      }
    }

    if (requestCode == ImageCapture.SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
      try {

        Matrix matrix = new Matrix();
        Uri imageUri = data.getData();
        InputStream imageStream = main.getContentResolver().openInputStream(imageUri);

        try {
          // EXIF reading needs a file path, so the URI is converted; the pixels themselves come
          // through the content resolver stream.
          ExifInterface ei = new ExifInterface(Utils.getPath(imageUri));
          switch(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
              matrix.postRotate(90);
              break;
            case ExifInterface.ORIENTATION_ROTATE_180:
              matrix.postRotate(180);
              break;
            case ExifInterface.ORIENTATION_ROTATE_270:
              matrix.postRotate(-90);
              break;
          }
        } catch (Exception e) {
          // Rotation, if needed, will not occur
        }

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, bmOptions);
        // The bounds decode has consumed this stream, so a fresh one is opened for the sampled
        // decode below.
        imageStream.close();

        int scaleFactor = 1;
        while (bmOptions.outWidth/scaleFactor/2 >= 1280 && bmOptions.outHeight/scaleFactor/2 >= 720) scaleFactor *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;

        bitmap = BitmapFactory.decodeStream(
          imageStream = main.getContentResolver().openInputStream(imageUri),
            null,
          options
        );
        imageStream.close();

        // Unlike the camera branch, a rotation failure here drops the image and shows the failure
        // toast.
        bitmap = Bitmap.createBitmap(
          bitmap,
          0,
          0,
          bitmap.getWidth(),
          bitmap.getHeight(),
          matrix,
          true
        );
        useBitmap(bitmap);
      } catch (java.lang.Exception e) {
        e.printStackTrace();
        Toast.makeText(main, "Failed to load image", Toast.LENGTH_SHORT).show();
      }
    }

    // Detaching and reattaching in one transaction recreates the fragment's view; any error here
    // is ignored.
    if (LAST_FRAGMENT != null) {
      try {
        FragmentTransaction ft = LAST_FRAGMENT.getFragmentManager().beginTransaction();
        ft.detach(LAST_FRAGMENT);
        ft.attach(LAST_FRAGMENT);
        ft.commit();
      } catch (Exception e) {

      }
    }
  }
}
