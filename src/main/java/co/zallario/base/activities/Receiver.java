/*
 * Receiver shows incoming push messages as notifications and manages this device's push
 * registration with the server. The framework creates its own instances through the no-argument
 * constructor and passes a context to onReceive. Main creates the static instance through
 * createInstance; that instance is the only one holding a GoogleCloudMessaging object, which
 * Register and Unregister use. onReceive honours the notification.visible preference. It downloads
 * an optional graphic in the background and falls back to the launcher drawable. It then posts the
 * notification, playing a sound and vibrating when their preferences allow.
 */
package co.zallario.base.activities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

import co.zallario.base.R;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Sounds;
import co.zallario.base.main.Utils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class Receiver extends WakefulBroadcastReceiver
{
	private static Receiver self;
	public static void createInstance(Context context)
	{
		self = new Receiver(context);
	}

	public static Receiver getInstance()
	{
		return self;
	}

	Context context;


	public void onReceive(Context c, Intent intent)
	{
		// buildNotification reads context, so it must be set before any notification is built.
		context = c;

		if (!ZallaRio.getBoolean("notification.visible"))
			return;

		final String message = intent.getExtras().getString("message");
		final String sound = intent.getExtras().getString("sound");
		final String graphic = intent.getExtras().getString("graphic");


		if (graphic != null && graphic.length() > 0)
			new AsyncTask<String, String, Bitmap>()
			{
				protected Bitmap doInBackground(String... params)
				{
					try (InputStream stream = new URL(params[0]).openStream())
					{
						Bitmap b = BitmapFactory.decodeStream(stream);
						// The downloaded image is scaled to a square Utils.inches(0.1875f) on each
						// side. If decoding returns null, createScaledBitmap throws, the method
						// returns null, and onPostExecute falls back to the launcher drawable.
						int s = Utils.inches(0.1875f);
						return Bitmap.createScaledBitmap(b, s, s, true);
					}
					catch (Exception e)
					{
						return null;
					}
				}

				protected void onPostExecute(Bitmap b)
				{
					int id = ZallaRio.getDrawableResource("ic_launcher_imarket");
					b = (b == null) ? Utils.bitmap(id, 0.125f) : b;

					buildNotification(message, sound, b);
				}

			}.execute(graphic);
		else
		{
			int id = ZallaRio.getDrawableResource("ic_launcher_imarket");
			buildNotification(message, sound, Utils.bitmap(id, 0.125f));
		}
	}

	@SuppressWarnings("deprecation")
	public void buildNotification(String message, String sound, Bitmap icon)
	{
		NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
		bts.setBigContentTitle(context.getResources().getString(R.string.APP_NAME));
		bts.bigText(message);
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O onward. Creating a channel that already
		// exists with the same id does not add a second one.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = new NotificationChannel("my_channel_id_01", "My Notifications", importance);
			mChannel.setDescription("Review Notifications");
			mChannel.enableLights(true);

			mChannel.setLightColor(Color.RED);
			mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			mChannel.enableVibration(true);

			notificationManager.createNotificationChannel(mChannel);
		}

		NotificationCompat.Builder mBuilder;
		mBuilder = new NotificationCompat.Builder(context, "my_channel_id_01");
		mBuilder.setSmallIcon(R.drawable.star);
		mBuilder.setLargeIcon(icon);
		mBuilder.setContentTitle(context.getResources().getString(R.string.APP_NAME)).setContentText(message);
		mBuilder.setContentInfo("");
		mBuilder.setStyle(bts);

		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// A random id is used, so each message normally gets its own notification instead of
		// replacing the previous one.
		mNotifyMgr.notify(new Random().nextInt(), mBuilder.build());

		// A sound plays only when the preference allows it and the message named a non-empty
		// sound.
		if (ZallaRio.getBoolean("notification.sound") && sound != null && sound.length() > 0)
			Sounds.play(context, sound);

		if (ZallaRio.getBoolean("notification.vibrate"))
		try
		{
			Vibrator vibrator;
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator.hasVibrator())
			{
				long[] pattern = {100, 100, 200, 100};
				// The pattern alternates off and on times in milliseconds: wait 100, vibrate 100,
				// wait 200, vibrate 100. The -1 means the pattern plays once.
				vibrator.vibrate(pattern, -1);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Only the Context constructor sets this field; instances created by the framework leave it
	 * null.
	 */
	GoogleCloudMessaging messaging;
	public Receiver()
	{
	}
	public Receiver(Context context)
	{
		this.context = context;
		messaging = GoogleCloudMessaging.getInstance(context);
	}

	public void Unregister(final boolean call)
	{
		new AsyncTask<String, String, String>()
		{
			protected void onPostExecute(String result)
			{
				// The notification token is cleared here, after doInBackground has already sent it
				// to the deregister endpoint.
				if (call)
					ZallaRio.setPreference("notification.token", "");

				if (context instanceof Activity)
				{
					ZallaRio.setPreference("user.password", "");
					ZallaRio.setPreference("session.token", "");
					ZallaRio.setPreference("session.name", "");

					Activity a = (Activity) context;
					Intent intent = new Intent(a, LoginActivity.class);
					a.startActivity(intent);
					a.finish();
				}
			}

			protected String doInBackground(String... params)
			{
				try
				{
					// Deregistration happens only when call is true and SENDER_ID is non-empty.
					// Otherwise doInBackground returns null and only the local sign-out in
					// onPostExecute takes place.
					if (call && context.getResources().getString(R.string.SENDER_ID).length() > 0)
					{
						messaging.unregister();

						String url = "https://api.service.example/app/deregisterdevice";
						String[][] post = {
							{ "Token", ZallaRio.getPreference("session.token") },
							{ "NotificationToken", ZallaRio.getPreference("notification.token") },
						};

						return Net.wrappedHttpPost(url, post);
					}
				}
				catch (Exception e)
				{
				}

				return null;
			}

		}.execute();
	}

	public void Register()
	{
		new AsyncTask<String, String, String[]>()
		{
			public void onPostExecute(String[] result)
			{
				if (context.getResources().getString(R.string.SENDER_ID).length() > 0)
				{
					// An empty token means registration did not produce one. This covers an
					// exception thrown before result[0] was assigned, which leaves it as "".
					if (result[0].length() < 1)
						Toast.makeText(context, "Notifications may be unavailable at this time", Toast.LENGTH_LONG).show();

					// The token is stored even when empty. If registration succeeded but the post
					// threw, result[0] still holds the token.
					ZallaRio.setPreference("notification.token", result[0]);
				}
			}

			protected String[] doInBackground(String... params)
			{
				String[] result = { "", "" };

				try
				{
					if (context.getResources().getString(R.string.SENDER_ID).length() > 0)
					{
						result[0] = messaging.register(context.getResources().getString(R.string.SENDER_ID));
						result[1] = Net.wrappedHttpPost(
							"https://api.service.example/app/registerdevice",
							new String[][]
							{
								{ "Token",             ZallaRio.getPreference("session.token") },
								{ "NotificationToken", result[0] },
								{ "Model",             android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL },
								{ "Os",                "Android" },
								{ "OsVersion",         android.os.Build.VERSION.RELEASE },
								{ "AppName",           context.getResources().getString(R.string.SENDER_ID) },
								{ "AppVersion",        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName },
								{ "RegistrationType",  "gcm" },
							}
						);
					}
					else
					{
						// These values are never stored, because onPostExecute repeats the
						// SENDER_ID check and skips storing when it is empty.
						result[0] = "undefined";
						result[1] = "undefined";
					}
				}
				catch (Exception e)
				{
					e.getMessage();
				}

				return result;
			}

		}.execute();
	}
}
