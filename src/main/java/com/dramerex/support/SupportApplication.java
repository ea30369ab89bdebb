package com.dramerex.support;

import android.app.Application;
import android.content.Context;

/**
 * Base application of the support library. It keeps the application context for the utilities
 * that load resources without one.
 */
public class SupportApplication extends Application
{
	private static Context context;

	public static Context getSupportContext()
	{
		return context;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		context = getApplicationContext();
	}
}
