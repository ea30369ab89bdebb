/*
 * Checks the launch activity. Without a session it hands over to login. With one, it asks for fine
 * location, explains and asks again when denied, then registers the device with the backend and
 * shows its tabs. A user with suppressed reviews gets fewer tabs. The order matters: the backend
 * is started and the user signed in before Main launches.
 */
package co.zallario.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import co.zallario.base.activities.LoginActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.main.ZallaRio;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.HostRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Backend;
import stubs.Host;

@RunWith(HostRunner.class)
public class MainTest
{
	@Test
	public void startWithoutSessionOpensLogin() throws Exception
	{
		App.backend();
		Main main = App.launch();
		Host.waitFor(() -> main.isFinishing());
		assertEquals(LoginActivity.class, App.nextStarted(main));
	}

	@Test
	public void startAsksForLocationThenRegistersAndShowsTabs() throws Exception
	{
		Backend backend = App.backend();
		String token = App.signIn(App.EMAIL, App.PASSWORD);
		Main main = App.launch();
		// Waits until Main has recorded a permission request before checking which one it was.
		Host.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

		// Denied: the dialog explains, and its button asks again.
		App.answerLocation(main, false);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Location Required", shadowOf(dialog).getTitle().toString());
		// The request is kept so the re-ask can be detected by identity: assertNotSame only passes
		// if a new request object was recorded.
		Object first = shadowOf(main).getLastRequestedPermission();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work the button click posted to the main looper before checking for the second
		// request.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, shadowOf(main).getLastRequestedPermission());

		App.answerLocation(main, true);
		// Device registration and the notification token are checked with separate waits; the
		// stored token must match the one registered.
		Host.waitFor(() -> backend.userOfSession(token).has("device"));
		Host.waitFor(() -> !ZallaRio.getPreference("notification.token").isEmpty());
		JSONObject device = backend.userOfSession(token).getJSONObject("device");
		assertEquals(ZallaRio.getPreference("notification.token"), device.getString("NotificationToken"));
		assertEquals("4.0.2", device.getString("AppVersion"));
		assertEquals(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, device.getString("Model"));
		// A full account shows six tabs with the third, index 2, selected, and view 1000
		// displayed.
		assertEquals(6, main.getActionBar().getTabCount());
		assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
		assertTrue(main.findViewById(1000).isShown());
	}

	@Test
	public void suppressedReviewsHideReviewsAndLeaderboard() throws Exception
	{
		App.backend();
		Main main = App.signedIn("ben@field.example", "market-7");
		// Hiding reviews and leaderboard leaves four tabs, with index 1 selected instead of 2.
		assertEquals(4, main.getActionBar().getTabCount());
		assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
	}
}
