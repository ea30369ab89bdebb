/*
 * An Application subclass that stores the application context in a static field at startup, so
 * static helpers elsewhere can reach it. onCreate also wraps the startup thread's
 * uncaught-exception handler so that exceptions are logged before the previous handler runs. The
 * class keeps an in-memory log and swaps Typeface static fields by reflection. It reads and writes
 * string preferences in one private file named after the package, storing booleans as "true" or
 * "false" and ints as decimal strings.
 */
package co.zallario.base.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;

import com.dramerex.support.SupportApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ZallaRio
	extends SupportApplication
{
	private static Context context;

	/**
	 * Throws a RuntimeException with no message if called before onCreate has set the context.
	 */
	public static Context getContext()
	{
		if (context == null)
		{ throw new RuntimeException(); }

		return context;
	}

	public static int getDrawableResource(String name)
	{
		return getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		context = getApplicationContext();

		// Only the thread running onCreate gets this handler. Exceptions are logged here, then the
		// handler it replaces takes every throwable as before.
		final Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				// Only Exception subclasses are logged because Log takes an Exception; Errors go
				// straight to the previous handler.
				if (ex instanceof Exception)
				{
					ZallaRio.Log("--UNCAUGHT EXCEPTION--");
					ZallaRio.Log((Exception) ex);
				}
				previous.uncaughtException(thread, ex);
			}
		});
	}

	/**
	 * This class never clears the list; every Log call appends to it, and DumpLog replays it
	 * without removing anything.
	 */
	public static ArrayList<String> log_lines = new ArrayList<String>();

	public static void Log(String string)
	{
		Log.i("nearby_now", string);
		log_lines.add(string);
	}

	public static void Log(Exception ex)
	{
		// One exception adds a message line plus one line for each stack frame.
		Log("Exception: " + ex.getMessage());
		for (StackTraceElement element : ex.getStackTrace())
		{ Log("Line " + element.getLineNumber() + " in " + element.getMethodName() + " of class " + element.getClassName() + " in file " + element.getFileName()); }
	}

	public static void DumpLog()
	{
		Log.i("nearby_now", "---DUMPING LOG LINES---");
		for (String l_line : log_lines)
		{ Log.i("nearby_now", l_line); }
	}

	public static boolean hasRearFacingCamera()
	{
		return getContext().getPackageManager().hasSystemFeature("android.hardware.camera");
	}

	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName)
	{
		Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		replaceFont(staticTypefaceFieldName, regular);
	}

	/**
	 * Overwrites a static Typeface field by name, such as "MONOSPACE", so later reads of that
	 * field return the new typeface; an unknown name or any failure is ignored.
	 */
	public static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface)
	{
		try
		{
			Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			staticField.set(null, newTypeface);
		}

		catch (Exception ex)
		{

		}
	}

	public static String getPreference(String key)
	{
		SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	public static String getPreference(String key, String value)
	{
		SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);

		// An empty stored value counts as unset and is replaced: with key "k" unset and value "x",
		// "x" is saved and returned.
		if (ZallaRio.getPreference(key).equals(""))
		{ ZallaRio.setPreference(key, value); }

		return prefs.getString(key, value);
	}

	public static void setPreference(String key, String value)
	{
		SharedPreferences.Editor editor = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks until the value is saved.
		editor.commit();
	}

	public static boolean getBoolean(String key, boolean value)
	{
		// The default is stored only when the key is unset. Any stored value other than "true",
		// such as "yes", then reads as false.
		if (ZallaRio.getPreference(key).equals(""))
		{
			if (value)
			{ ZallaRio.setPreference(key, "true"); }

			if (!value)
			{ ZallaRio.setPreference(key, "false"); }
		}

		return getBoolean(key);
	}

	public static boolean getBoolean(String key)
	{
		return ZallaRio.getPreference(key).equals("true");
	}

	public static void setBoolean(String key, boolean value)
	{
		if (value)
		{ ZallaRio.setPreference(key, "true"); }

		if (!value)
		{ ZallaRio.setPreference(key, "false"); }
	}

	public static int getInt(String key)
	{
		// An unset key reads as "", which fails to parse and throws NumberFormatException.
		return Integer.parseInt(ZallaRio.getPreference(key));
	}

	public static void setInt(String key, int value)
	{
		ZallaRio.setPreference(key, "" + value);
	}
}
