// Part of the host that stands in for an Android device under Robolectric: the launcher's start
// of the manifest's MAIN/LAUNCHER activity, the user's answers to permission requests, and the
// wait for background work to land on the main looper.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

public class Host
{
	/** Lets the main looper's time pass until the condition holds, as background work lands. */
	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	/** Every view of the given class under root, in drawing order. */
	public static <T extends View> ArrayList<T> all(View root, Class<T> type)
	{
		ArrayList<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i ++)
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** Starts the launcher activity the manifest names, as the home screen does. */
	public static Activity launch()
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	public static Activity start(Intent intent)
	{
		try
		{
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Answers an activity's permission request as the user would, through the system's path. */
	public static void answerPermission(Activity activity, int requestCode, boolean grant, String... permissions)
	{
		int[] results = new int[permissions.length];
		for (int i = 0; i < permissions.length; i ++)
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		Intent result = new Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
			ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, requestCode),
			ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, result), ClassParameter.from(String.class, "permission"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fix of the device's GPS at this place, with this accuracy radius in metres. */
	public static void gpsFix(double lat, double lon, float accuracy)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The next intent the app started, leaving out the system's permission requests, which the
	 * host answers through answerPermission; null when there is none.
	 */
	public static Intent nextStarted(Activity activity)
	{
		Intent next;
		do next = shadowOf(activity).getNextStartedActivity();
		while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
		return next;
	}

	/** Waits for the app to start an activity and starts it, as the system does. */
	public static Activity follow(Activity from)
	{
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(from)) != null);
		return start(next[0]);
	}

	/** The device's audio output: any sound the app opens can be prepared and played. */
	public static void speaker()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** Runs each service the app started, as Android would; answers how many ran. */
	public static int runServices()
	{
		int ran = 0;
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ran ++)
		{
			try
			{
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(type, intent).create().startCommand(0, ran + 1);
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
		}
		return ran;
	}
}
