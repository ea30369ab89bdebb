package co.zallario.base;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import co.zallario.base.activities.Main;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;

import org.json.JSONObject;

import stubs.Backend;
import stubs.Host;

/**
 * The tests' start: a fresh backend stand-in, a stored session, Main from the launcher.
 */
public class App
{
	public static final String EMAIL = "ana@field.example", PASSWORD = "harbor-42";

	public static Backend backend() throws Exception
	{
		Backend backend = Backend.start();
		backend.reset();
		return backend;
	}

	/** Signs in through the backend as LoginActivity does and stores the session. */
	public static String signIn(String email, String password) throws Exception
	{
		JSONObject info = new JSONObject(Net.httpPost("https://api.service.example/app/authenticate",
			new String[][] { { "username", email }, { "password", password } })).getJSONObject("SessionInfo");
		ZallaRio.setPreference("user.email", email);
		ZallaRio.setPreference("session.token", info.getString("Token"));
		return info.getString("Token");
	}

	public static Main launch()
	{
		return (Main) Host.launch();
	}

	public static void answerLocation(Main main, boolean grant)
	{
		Host.answerPermission(main, Main.PERMISSION_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, grant);
	}

	/** Signs in, starts Main, grants location and waits for its tabs. */
	public static Main signedIn(String email, String password) throws Exception
	{
		signIn(email, password);
		Main main = launch();
		Host.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
		answerLocation(main, true);
		Host.waitFor(() -> main.getActionBar().getTabCount() > 0);
		return main;
	}

	/** The class of the next activity this one started, or null. */
	public static Class<?> nextStarted(Activity activity) throws Exception
	{
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : Class.forName(next.getComponent().getClassName());
	}
}
