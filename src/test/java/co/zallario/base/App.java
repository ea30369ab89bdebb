package co.zallario.base;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import co.zallario.base.activities.Main;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.models.LeaderboardHolder;
import co.zallario.base.models.RecentActivity;
import co.zallario.base.models.ReviewRequest;

import org.json.JSONArray;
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

	/** Stores a check-in through the stand-in and answers its id. */
	public static int checkin(String token, double lat, double lon, String message) throws Exception
	{
		return new JSONArray(Net.httpPost("https://api.checkin-service.example/app/usercheckin", new String[][] {
			{ "token", token }, { "latitude", "" + lat }, { "longitude", "" + lon }, { "reference", message } })).getJSONObject(0).getInt("UserCheckin_id");
	}

	/** Sends a survey request through the stand-in and answers the link the customer gets. */
	public static String survey(String token, int checkin, String name) throws Exception
	{
		return new JSONObject(Net.httpPost("https://api.sidebox.com/app/customersatisfactionsurveyrequest", new String[][] {
			{ "token", token }, { "usercheckin_id", "" + checkin }, { "name", name }, { "email", "carla@mail.example" } })).getString("SurveyUrl");
	}

	/** The customer opens the survey's link, then (steps 2 and 3) views its form and answers it. */
	public static void customer(String link, int steps, int rating, String text)
	{
		Net.httpGet(link, new String[0][]);
		if (steps > 1)
			Net.httpGet(link + "/form", new String[0][]);
		if (steps > 2)
			Net.httpPost(link, new String[][] { { "rating", "" + rating }, { "text", text } });
	}

	/** A new process: the models' static lists start empty, as Main.onDestroy leaves them. */
	public static Main launch()
	{
		RecentActivity.items = null;
		ReviewRequest.items = null;
		LeaderboardHolder.items = null;
		return (Main) Host.launch();
	}

	public static void answerLocation(Main main, boolean grant)
	{
		Host.answerPermission(main, Main.PERMISSION_LOCATION, grant, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Signs in, starts Main, allows location, waits for its tabs, then allows camera and storage. */
	public static Main signedIn(String email, String password) throws Exception
	{
		signIn(email, password);
		Main main = launch();
		Host.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
		answerLocation(main, true);
		Host.waitFor(() -> main.getActionBar().getTabCount() > 0 && main.findViewById(555) != null);
		Host.answerPermission(main, Main.PERMISSION_MEDIA, true, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return main;
	}

	/** The class of the next activity this one started, or null. */
	public static Class<?> nextStarted(Activity activity) throws Exception
	{
		Intent next = Host.nextStarted(activity);
		return next == null ? null : Class.forName(next.getComponent().getClassName());
	}

	/** The fragment of that class among Main's tabs. */
	public static <T extends Fragment> T fragment(Main main, Class<T> type)
	{
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return type.cast(fragment);
		throw new AssertionError("no " + type.getSimpleName());
	}
}
