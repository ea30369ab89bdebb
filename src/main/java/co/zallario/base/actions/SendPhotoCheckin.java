/*
 * Sends a photo check-in in two stages. First it announces the photo to the check-in service, then
 * it uploads the JPEG to S3 under the bucket and key the service returns. doInBackground scales
 * and recompresses ImageCapture.SENDING_BITMAP, writes it to a thumbnail file kept in the file
 * field, and posts the check-in. onPostExecute parses the reply into the static
 * RecentActivity.item, optionally copies the photo to DCIM and starts the transfer. The transfer
 * listener then clears the dialog, opens the detail screen or shows an error, and reports the
 * outcome to the service through checkinMediaUploadStatusUpdate.
 */
package co.zallario.base.actions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import co.zallario.base.activities.CheckinDetailActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.custom.CustomExecutor;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.models.ImageCapture;
import co.zallario.base.models.RecentActivity;
import co.zallario.base.views.CheckinTileView;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dramerex.views.EasyAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SendPhotoCheckin extends EasyAction

{
	/**
	 * Sent as the reference field; it stays empty unless assigned before the action starts.
	 */
	public String message = "";
	/**
	 * Written in doInBackground, then read in onPostExecute for the DCIM copy and the upload. The
	 * listener deletes it once the upload completes.
	 */
	public File file;
	public TransferListener listener;

	/**
	 * Shrinks the bitmap so its longer side is maxImageSize, keeping the aspect ratio. Bitmaps
	 * already within the limit are returned unchanged. For example, 4000x3000 at 1080 gives ratio
	 * min(0.27, 0.36) = 0.27 and a 1080x810 result, while 800x600 gives ratio 1.35 and is returned
	 * as is.
	 */
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter)
	{
	    float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
	    if(ratio >= 1)
	    	return realImage;

	    int width = Math.round(ratio * realImage.getWidth());
	    int height = Math.round(ratio * realImage.getHeight());

	    return Bitmap.createScaledBitmap(realImage, width, height, filter);
	}

	public SendPhotoCheckin(Context context)
	{
		super(context);
	}

	@Override
	public void onStart()
	{
		Main.getInstance().loading_dialog.show("Checking In", "Please wait");
		executeOnExecutor(CustomExecutor.getInstance());
	}

	@Override
	public String doInBackground(String... arguments)
	{
		if(ZallaRio.getPreference("session.token").equalsIgnoreCase(""))
			return "";

		if(ZallaRio.getPreference("user.lat").equalsIgnoreCase(""))
			return "";

		if(ZallaRio.getPreference("user.lon").equalsIgnoreCase(""))
			return "";

		try
		{
			Bitmap compressed = scaleDown(ImageCapture.SENDING_BITMAP, 1080.0F, true);
			byte[] jpeg;
			int autoQuality = 100;

			// Lower the JPEG quality until the photo fits the upload size limit
			do
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				compressed.compress(Bitmap.CompressFormat.JPEG, autoQuality, stream);
				jpeg = stream.toByteArray();
				// Quality falls by 5 on each pass: 100, 95, 90 and so on. The first encoding of at
				// most 256000 bytes ends the loop. If 90 is the first size to fit, jpeg holds that
				// encoding and autoQuality is left at 85.
				autoQuality -= 5;
			}
			while(jpeg.length > 256000);

			// The photo always goes to thumbnail.jpg in the app's external files folder, replacing
			// any earlier copy.
			file = new File(ZallaRio.getContext().getExternalFilesDir(null), "thumbnail.jpg");

			if(file.exists())
				file.delete();

			file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(jpeg);
			fos.flush();
			fos.close();

			// This request only announces the photo: its type, its byte size and that the upload
			// will be confirmed. The bytes themselves go to S3 later, in onPostExecute.
			return Net.wrappedHttpPost("https://api.checkin-service.example/app/checkinphoto", new String[][]
			{
					new String[]{"token", ZallaRio.getPreference("session.token")},
					new String[]{"latitude", ZallaRio.getPreference("user.lat")},
					new String[]{"longitude", ZallaRio.getPreference("user.lon")},
					new String[]{"source", "android"},
					new String[]{"reference", message},
					new String[]{"contentType", "image/jpeg"},
					new String[]{"photoSize", jpeg.length + ""},
					new String[]{"uploadConfirmationRequired", "true"}
			});
		}
		catch(Exception e)
		{
			Log.i("nearby_now", e.getMessage());
		}

		// Reached only after an exception, so an encoding, file or network failure reaches
		// onPostExecute as an empty result.
		return "";
	}

	@Override
	public void onPostExecute(String result)
	{
		// This dialog is reset by resetLoading when the result is empty, the transfer reaches a
		// final state or setup fails.
		Main.getInstance().loading_dialog.show("Uploading Photo", "Please Wait");

		// Empty means a missing token or coordinate, or an exception caught in doInBackground.
		if(result == null || result.equalsIgnoreCase(""))
		{
			// An empty result clears the stored password, token and name, and ends the dialog.
			ZallaRio.setPreference("user.password", "");
			ZallaRio.setPreference("session.token", "");
			ZallaRio.setPreference("session.name", "");
			Main.getInstance().resetLoading();
			return;
		}

		try
		{
			// The reply must be an object with userCheckin_id, latitude, longitude, distance and a
			// photo object holding bucket and key. Any missing key jumps to the outer catch, which
			// only resets the dialog.
			JSONObject json = new JSONObject(result);

			final RecentActivity item = new RecentActivity();

			item.id = json.getInt("userCheckin_id");
			item.Lat = json.getDouble("latitude");
			item.Long = json.getDouble("longitude");
			item.TimestampFriendly = "Just now";
			item.Distance = (float) json.getDouble("distance");

			// Set before the transfer starts, so it is already in place when the listener opens
			// the detail screen on completion.
			RecentActivity.item = item;

			CheckinTileView.getTile(context).showProgress();

			json = json.getJSONObject("photo");
			String bucket = json.getString("bucket");
			String file_id = json.getString("key");

			// When keep.photos is set, the compressed photo is also copied into DCIM, named from
			// the date, hour and minute. A failed copy is swallowed and the upload still runs.
			if(ZallaRio.getBoolean("keep.photos"))
			{
				try
				{
					File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/");
					if(!folder.exists())
					{
						folder.mkdir();
					}

					File destination = new File(Environment.getExternalStorageDirectory(), "DCIM/" + new SimpleDateFormat("yyyy-MM-dd_hhmm").format(new Date()) + ".jpg");
					FileChannel source = new FileInputStream(file).getChannel();
					FileChannel destinationFc = new FileOutputStream(destination).getChannel();
					source.transferTo(0, source.size(), destinationFc);
					source.close();
					destinationFc.close();
				}
				catch(Exception e)
				{
					e.getMessage();
				}
			}

			// Credentials come from the identity pool id stored under aws.credentials. The
			// provider and the client both use US_EAST_1.
			CognitoCredentialsProvider provider = new CognitoCredentialsProvider(ZallaRio.getPreference("aws.credentials"),
					Regions.US_EAST_1);
			AmazonS3 s3 = new AmazonS3Client(provider);
			s3.setRegion(Region.getRegion(Regions.US_EAST_1));

			TransferUtility transferUtility = new TransferUtility(s3, context);
			TransferObserver observer = transferUtility.upload(bucket, file_id, file);
			observer.setTransferListener(new TransferListener()

			{
				@Override
				public void onStateChanged(int id, TransferState state)

				{
					// Only final states act, and each of them resets the dialog. COMPLETED clears
					// the form, deletes the thumbnail, opens the detail screen and reports
					// success. CANCELED and FAILED report failure and show a toast.
					if(state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.COMPLETED)

					{
						Main.getInstance().resetLoading();

						if(state == TransferState.COMPLETED)

						{
							Main.getInstance().resetCheckinForm();

							file.delete();
							context.startActivity(new Intent(context, CheckinDetailActivity.class));

							checkinMediaUploadStatusUpdate(item.id, false);
						}

						if(state == TransferState.CANCELED || state == TransferState.FAILED)
						{
							checkinMediaUploadStatusUpdate(item.id, true);
							Toast.makeText(context, "The photo failed to upload, please try again", Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
				{

					// Feeds the progress bar that showProgress put on the check-in tile above.
					CheckinTileView.getTile(context).setProgress(bytesCurrent, bytesTotal);
					Log.i("nearby_now", bytesCurrent + "/" + bytesTotal);
				}

				@Override
				public void onError(int id, Exception ex)
				{
					// Reports failure for the same check-in id and shows the same toast as a
					// failed state.
					checkinMediaUploadStatusUpdate(item.id, true);
					Toast.makeText(context, "The photo failed to upload, please try again", Toast.LENGTH_SHORT).show();
				}
			});
		}
		catch(Exception e)
		{
			Main.getInstance().resetLoading();
		}
	}

	/**
	 * Tells the service whether the media upload for this check-in failed. The post runs on
	 * AsyncTask's thread pool, its reply is ignored and the caller does not wait for it.
	 */
	public void checkinMediaUploadStatusUpdate(final long UserCheckin_id, final boolean failure)
	{
		new AsyncTask<Void, Void, Void>()

		{
			@Override
			protected Void doInBackground(Void... params)
			{
				Net.wrappedHttpPost("https://api.checkin-service.example/app/CheckinMediaUploadStatusUpdate", new String[][]
				{
						new String[]{"token", ZallaRio.getPreference("session.token")},
						new String[]{"userCheckin_id", UserCheckin_id + ""},
						new String[]{"failure", failure + ""}
				});
				return null;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
