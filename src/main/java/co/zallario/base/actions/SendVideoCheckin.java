/*
 * Sends a video check-in: the service is told the sizes of a JPEG thumbnail and the recorded
 * video, then both files go to S3 under the keys it returns. onStart fetches the compiled video
 * from a SupportCameraView for its size before handing the action to CustomExecutor.
 * doInBackground compresses ImageCapture.SENDING_BITMAP into the thumbnail file and posts the
 * check-in. onPostExecute parses the reply into the static RecentActivity.item, optionally copies
 * the video to DCIM and starts both uploads. Only the video transfer's listener resets the dialog,
 * opens the detail screen and reports the outcome through checkinMediaUploadStatusUpdate.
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
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dramerex.support.views.SupportCameraView;
import com.dramerex.views.EasyAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SendVideoCheckin extends EasyAction

{
	/**
	 * Sent as the reference field; it stays empty unless assigned before the action starts.
	 */
	public String message = "";
	public File file;
	/**
	 * Taken in onStart and used only for the videoSize field. The upload in onPostExecute fetches
	 * the compiled video again into compiledVideo.
	 */
	public File video;
	public TransferListener listener;

	/**
	 * Limits the longer side to maxImageSize and keeps the aspect ratio; bitmaps already within
	 * the limit are returned unchanged. For example, 1920x1080 at 1080 gives ratio min(0.5625,
	 * 1.0) = 0.5625, so the result is 1080x608, with 607.5 rounded up.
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

	public SendVideoCheckin(Context context)
	{
		super(context);
	}

	@Override
	public void onStart()
	{
		Main.getInstance().loading_dialog.show("Checking In", "Please wait");

		video = new SupportCameraView(context, null).getCompiledVideo();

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

			// Lower the JPEG quality until the thumbnail fits the upload size limit
			do
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				compressed.compress(Bitmap.CompressFormat.JPEG, autoQuality, stream);
				jpeg = stream.toByteArray();
				// Each pass recompresses the same bitmap at 5 points lower quality and stops at
				// the first result of at most 256000 bytes. If 100 already fits, one pass is made
				// and autoQuality ends at 95.
				autoQuality -= 5;
			}
			while(jpeg.length > 256000);

			// The thumbnail goes to thumbnail.jpg in the app's external files folder, and any
			// earlier file of that name is replaced.
			file = new File(ZallaRio.getContext().getExternalFilesDir(null), "thumbnail.jpg");

			if(file.exists())
				file.delete();

			file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(jpeg);
			fos.flush();
			fos.close();

			// Announces the thumbnail size in bytes and the video size from File.length(). The
			// files themselves are uploaded in onPostExecute.
			return Net.wrappedHttpPost("https://api.checkin-service.example/app/checkinvideo", new String[][]
			{
					new String[]{"token", ZallaRio.getPreference("session.token")},
					new String[]{"latitude", ZallaRio.getPreference("user.lat")},
					new String[]{"longitude", ZallaRio.getPreference("user.lon")},
					new String[]{"source", "android"},
					new String[]{"reference", message},
					new String[]{"photoSize", jpeg.length + ""},
					new String[]{"videoSize", video.length() + ""},
					new String[]{"uploadConfirmationRequired", "true"}
			});
		}
		catch(Exception e)
		{
			Log.i("nearby_now", e.getMessage());
		}

		// Reached only after an exception, so onPostExecute sees the same empty result as for a
		// missing session.
		return "";
	}

	@Override
	public void onPostExecute(String result)
	{
		// As in the photo action, the empty-result branch below also resets this dialog.
		Main.getInstance().loading_dialog.show("Uploading Video", "Please Wait");

		// An empty result clears the stored password, token and name, and ends the dialog.
		if(result == null || result.equalsIgnoreCase(""))
		{
			ZallaRio.setPreference("user.password", "");
			ZallaRio.setPreference("session.token", "");
			ZallaRio.setPreference("session.name", "");
			Main.getInstance().resetLoading();
			return;
		}

		try
		{
			// The reply must hold userCheckin_id, latitude, longitude, distance and a media object
			// with bucket, photoKey and videoKey. Any missing key ends in the outer catch, which
			// resets the dialog.
			JSONObject json = new JSONObject(result);

			final RecentActivity item = new RecentActivity();

			item.id = json.getInt("userCheckin_id");
			item.Lat = json.getDouble("latitude");
			item.Long = json.getDouble("longitude");
			item.TimestampFriendly = "Just now";
			item.Distance = (float) json.getDouble("distance");

			RecentActivity.item = item;

			CheckinTileView.getTile(context).showProgress();

			json = json.getJSONObject("media");
			String bucket = json.getString("bucket");
			String photo_key = json.getString("photoKey");
			String video_key = json.getString("videoKey");

			// This is the file that is copied and uploaded below, fetched from a new
			// SupportCameraView.
			File compiledVideo = new SupportCameraView(context, null).getCompiledVideo();

			// When keep.videos is set, the video is copied into DCIM as an .mp4 named from the
			// date, hour and minute. Copy errors are ignored and the upload still runs.
			if(ZallaRio.getBoolean("keep.videos"))
			{
				try
				{
					File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/");
					if(!folder.exists())
					{
						folder.mkdir();
					}

					File destination = new File(Environment.getExternalStorageDirectory(), "DCIM/" + new SimpleDateFormat("yyyy-MM-dd_hhmm").format(new Date()) + ".mp4");
					FileChannel source = new FileInputStream(compiledVideo).getChannel();
					FileChannel destinationFc = new FileOutputStream(destination).getChannel();
					source.transferTo(0, source.size(), destinationFc);
					source.close();
					destinationFc.close();
				}
				catch(Exception e)
				{
				}
			}

			// Credentials come from the identity pool id stored under aws.credentials, in
			// US_EAST_1.
			CognitoCredentialsProvider provider = new CognitoCredentialsProvider(ZallaRio.getPreference("aws.credentials"),
					Regions.US_EAST_1);
			AmazonS3 s3 = new AmazonS3Client(provider);
			s3.setRegion(Region.getRegion(Regions.US_EAST_1));

			TransferUtility transferUtility = new TransferUtility(s3, context);
			// The thumbnail upload starts without a listener, so its outcome is not tracked here.
			transferUtility.upload(bucket, photo_key, file);
			transferUtility.upload(bucket, video_key, compiledVideo).setTransferListener(new TransferListener()
			{
				@Override
				public void onStateChanged(int id, TransferState state)
				{
					// Only final states of the video transfer act, and each of them resets the
					// dialog. COMPLETED clears the form, clears the ImageCapture video flag, calls
					// recycleBitmaps, opens the detail screen and reports success. CANCELED and
					// FAILED report failure and show a toast.
					if(state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.COMPLETED)
					{
						Main.getInstance().resetLoading();

						if(state == TransferState.COMPLETED)
						{
							Main.getInstance().resetCheckinForm();

							ImageCapture.HAS_VIDEO = false;
							ImageCapture.recycleBitmaps();

							context.startActivity(new Intent(context, CheckinDetailActivity.class));

							checkinMediaUploadStatusUpdate(item.id, false);
						}

						if(state == TransferState.CANCELED || state == TransferState.FAILED)
						{
							checkinMediaUploadStatusUpdate(item.id, true);
							Toast.makeText(context, "The video failed to upload, please try again", Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
				{

					CheckinTileView.getTile(context).setProgress(bytesCurrent, bytesTotal);
				}

				@Override
				public void onError(int id, Exception ex)
				{
					// Reports failure for this check-in id, as a failed state does.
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
	 * Posts the upload outcome for the check-in on AsyncTask's thread pool; the reply is ignored
	 * and the caller does not wait for it.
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

	/**
	 * Removes the path, and for a folder everything under it, by starting rm -r as a separate
	 * process. Nothing happens if the path does not exist. The method returns without waiting for
	 * the process, and an IOException from starting it is ignored.
	 */
	public static void deleteFiles(String path)
	{

		File file = new File(path);

		if(file.exists())
		{
			// Pass the path as a single argument so it is never split into extra arguments
			String[] deleteCmd = new String[]{"rm", "-r", path};
			Runtime runtime = Runtime.getRuntime();
			try
			{
				runtime.exec(deleteCmd);
			}
			catch(IOException e)
			{
			}
		}
	}
}
