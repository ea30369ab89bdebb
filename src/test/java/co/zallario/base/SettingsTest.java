/*
 * Covers the settings tab and push notifications. The settings test checks the account rows, each
 * preference toggle, the support mail chooser and log out, which removes the device from the
 * backend and clears the tokens. The push helper sends a broadcast shaped like a GCM message and
 * returns the first notification posted. The icon helper reduces the large icon to its centre
 * colour. The push test checks the title, text, icon, sound and vibration, then checks that
 * switching sound, vibration and visibility off is honoured.
 */
package co.zallario.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import co.zallario.base.activities.LoginActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.fragments.SettingsFragment;
import co.zallario.base.main.Sounds;
import co.zallario.base.main.ZallaRio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.Backend;
import stubs.Host;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class SettingsTest
{
	@Test
	public void settingsShowAccountStoreTogglesAndLogOut() throws Exception
	{
		Backend backend = App.backend();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		String token = ZallaRio.getPreference("session.token");
		// Device registration is awaited first so log out can be shown to remove it.
		Host.waitFor(() -> backend.userOfSession(token).has("device"));
		// Tab index 5, the sixth of the six tabs, is the settings page.
		main.getActionBar().getTabAt(5).select();
		View settings = App.fragment(main, SettingsFragment.class).getView();
		Host.waitFor(() -> Views.shows(settings, "Version 4.0.2"));
		assertTrue(Views.shows(Views.row(main, App.EMAIL), "Username"));
		assertTrue(Views.shows(Views.row(main, "Harbor Street Store"), "Account"));
		assertTrue(Views.shows(Views.row(main, "Version 4.0.2"), main.getString(R.string.APP_NAME)));

		// Each entry is label, preference key and default; one click must store the inverse, e.g.
		// Keep Photos starts unchecked and afterwards keep.photos reads true.
		String[][] toggles = { { "Enable Notifications", "notification.visible", "true" }, { "Notification Sounds", "notification.sound", "true" },
			{ "Notification Vibrations", "notification.vibrate", "true" }, { "Keep Photos", "keep.photos", "false" }, { "Keep Videos", "keep.videos", "false" } };
		for (String[] toggle : toggles)
		{
			CheckBox box = Host.all(Views.row(main, toggle[0]), CheckBox.class).get(0);
			assertEquals(toggle[0], Boolean.parseBoolean(toggle[2]), box.isChecked());
			box.performClick();
			assertEquals(toggle[0], !Boolean.parseBoolean(toggle[2]), ZallaRio.getBoolean(toggle[1]));
		}

		Views.tapRow(Views.row(main, "Need Support?"));
		Intent chooser = Host.nextStarted(main);
		// The support row starts a chooser that wraps an ACTION_SEND intent addressed to
		// SUPPORT_EMAIL.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(main.getString(R.string.SUPPORT_EMAIL), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		Views.tapRow(Views.row(main, "Log out of " + main.getString(R.string.APP_NAME)));
		Host.waitFor(() -> main.isFinishing());
		assertEquals(LoginActivity.class, App.nextStarted(main));
		// Log out must unregister the device and empty both the session and notification tokens.
		assertFalse(backend.userOfSession(token).has("device"));
		assertEquals("", ZallaRio.getPreference("session.token"));
		assertEquals("", ZallaRio.getPreference("notification.token"));
	}

	/** GCM delivers a push; an empty message is not waited for, so it must show nothing. */
	private static Notification push(String message, String sound, String graphic)
	{
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Clears earlier notifications so the list below can only hold the one from this push.
		manager.cancelAll();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("co.zallario.base")
			.addCategory("co.zallario.base").putExtra("message", message).putExtra("sound", sound).putExtra("graphic", graphic);
		RuntimeEnvironment.getApplication().sendBroadcast(gcm);
		// An empty message gets a fixed 25 waits instead of a condition, after which the list is
		// read; null means nothing was shown.
		if (message.isEmpty())
			for (int i = 0; i < 25; i ++)
				Host.waitFor(() -> true);
		else
			Host.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
	}

	private static int icon(Notification notification)
	{
		// Reduces the large icon to the colour of its centre pixel, which is enough to tell the
		// downloaded graphic from the fallback.
		return Views.centre(((BitmapDrawable) notification.getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication())).getBitmap());
	}

	@Test
	public void pushShowsSoundsAndVibratesAsSettingsAllow() throws Exception
	{
		App.backend();
		App.signedIn(App.EMAIL, App.PASSWORD);
		Host.speaker();
		Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);

		Notification shown = push("Carla Diaz answered your survey", "chime.wav", "https://api.service.example/images/6A1B9A.png");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.APP_NAME), shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Carla Diaz answered your survey", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(0x6A1B9A, icon(shown));
		assertTrue(Sounds.map.get("chime.wav").isPlaying());
		// The vibration timings, in milliseconds, must be 100, 100, 200, 100.
		assertArrayEquals(new long[] { 100, 100, 200, 100 }, shadowOf(vibrator).getPattern());

		// A graphic that fails falls back to the app icon; sound and vibration off are kept.
		Sounds.map.get("chime.wav").pause();
		ZallaRio.setBoolean("notification.sound", false);
		ZallaRio.setBoolean("notification.vibrate", false);
		vibrator.cancel();
		shown = push("New review", "chime.wav", "https://api.service.example/images/none.png");
		assertEquals(0x1565C0, icon(shown));
		assertFalse(Sounds.map.get("chime.wav").isPlaying());
		// The vibrator still reads cancelled, so the second push started no vibration.
		assertTrue(shadowOf(vibrator).isCancelled());

		ZallaRio.setBoolean("notification.visible", false);
		// With notifications hidden, nothing is posted.
		assertNull(push("", "", ""));
	}
}
