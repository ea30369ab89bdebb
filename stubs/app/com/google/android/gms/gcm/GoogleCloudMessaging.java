// Stand-in for Google Play services' Cloud Messaging (not served; needs Google's app and
// servers). register makes a token on the device and keeps it; unregister forgets it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private final SharedPreferences store;

	private GoogleCloudMessaging(Context context)
	{
		store = context.getApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException
	{
		String key = "token." + String.join(",", senderIds);

		if (!store.contains(key))
			store.edit().putString(key, UUID.randomUUID().toString()).commit();

		return store.getString(key, "");
	}

	public void unregister() throws IOException
	{
		store.edit().clear().commit();
	}
}
