/*
 * Drives the check-in tab end to end under Robolectric. Each test signs in, launches Main, and
 * works the check-in tile, the detail screen and the survey dialog, checking toasts, stored
 * preferences and started intents. Background work is awaited with Host.waitFor instead of fixed
 * delays. Each test resets the backend at its start. The second test stops the backend to force a
 * send failure and restarts it in a finally block, so later tests still have a server.
 */
package co.zallario.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import co.zallario.base.activities.CheckinDetailActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.fragments.CheckinFragment;
import co.zallario.base.fragments.ReviewsFragment;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.views.GPSQualityView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.Host;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class CheckinTest
{
	/**
	 * Clears the last toast first, so the wait succeeds only on a toast raised by tap, then
	 * answers that toast's text.
	 */
	private static String toastAfter(Runnable tap)
	{
		ShadowToast.reset();
		tap.run();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Signs in, fixes the position and checks in with the message; answers the detail screen. */
	private static CheckinDetailActivity checkIn(Main main, String message)
	{
		// This is the same fix the first test shows as Excellent GPS, so the tap goes on to the
		// detail screen.
		Host.gpsFix(40.7128, -74.006, 8);
		View tile = App.fragment(main, CheckinFragment.class).tile;
		Views.find(tile, EditText.class, "Describe what you are working on").setText(message);
		App.fragment(main, CheckinFragment.class).tile.location.performClick();
		return (CheckinDetailActivity) Host.follow(main);
	}

	@Test
	public void textCheckinFromFixToDetail() throws Exception
	{
		App.backend();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		CheckinFragment fragment = App.fragment(main, CheckinFragment.class);
		View tile = fragment.tile;
		EditText message = Views.find(tile, EditText.class, "Describe what you are working on");

		// Guards: no fix yet, then a message over 500 characters.
		assertEquals("No location services available", toastAfter(() -> fragment.tile.location.performClick()));
		Host.gpsFix(40.7, -74.0, 40);
		assertEquals("Poor GPS", GPSQualityView.quality.getText().toString());
		// 501 characters is one over the 500 limit, so the counter shows none left.
		message.setText("x".repeat(501));
		assertTrue(Views.shows(tile, "No chars remaining"));
		assertEquals("Please shorten your check-in message", toastAfter(() -> fragment.tile.location.performClick()));

		// A better fix replaces the kept one; the draft counts down and is kept.
		Host.gpsFix(40.7128, -74.006, 8);
		assertEquals("Excellent GPS", GPSQualityView.quality.getText().toString());
		assertEquals("40.7128", ZallaRio.getPreference("user.lat"));
		message.setText("Restocked the front shelf");
		// 500 minus the 25 characters of this message gives 475.
		assertTrue(Views.shows(tile, "475 chars remaining"));
		// The draft is saved as it is typed.
		assertEquals("Restocked the front shelf", ZallaRio.getPreference("checkin.message"));

		fragment.tile.location.performClick();
		CheckinDetailActivity detail = (CheckinDetailActivity) Host.follow(main);
		// The field is emptied once the check-in is sent.
		assertEquals("", message.getText().toString());
		assertEquals("Just now", detail.getActionBar().getTitle());
		assertEquals("Current location", detail.getActionBar().getSubtitle());

		TextView map = Views.find(detail, TextView.class, "Map at 40.7128, -74.006");
		assertTrue(map.getText().toString().contains("40.7128, -74.006 Just now"));
		map.performClick();
		Intent navigate = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigate.getAction());
		// The map tap opens a geo intent with the coordinates as the query, leaving the choice of
		// map app to the system.
		assertEquals("geo:0,0?q=40.7128,-74.006", navigate.getDataString());

		// The Close action is added asynchronously, so the test waits for it before tapping.
		Host.waitFor(() -> Views.described(detail, "Close") != null);
		Views.described(detail, "Close").performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void surveyDialogChecksEachFieldThenSends() throws Exception
	{
		App.backend();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		CheckinDetailActivity detail = checkIn(main, "Helped with returns");
		Views.find(detail, TextView.class, "Send Survey").performClick();

		// Each row holds the name, the contact, the delivery method (empty for none) and the
		// expected toast. The rows are tried in order, and only the last is valid.
		String[][] cases = {
			{ "Carla Diaz", "a@b.example", "", "Please select a method of delivery" },
			{ "", "a@b.example", "email", "Please fill out the entire form" },
			{ "Carla Diaz", "carla at mail", "email", "Please correct the e-mail address field" },
			{ "Carla Diaz", "555-CALL", "phone", "Please correct the mobile phone field" },
			{ "Carla Diaz", "carla@mail.example", "email", "Survey Sent!" },
		};
		for (String[] form : cases)
		{
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			View root = dialog.getWindow().getDecorView();
			Views.find(root, EditText.class, "Customer Name").setText(form[0]);
			Views.find(root, EditText.class, "Customer Phone or E-Mail").setText(form[1]);
			if (form[2].length() > 0)
				Views.find(root, RadioButton.class, form[2].equals("phone") ? "Send via SMS" : "Send via E-Mail").performClick();
			assertEquals(form[3], toastAfter(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
			// After a rejected form, the latest dialog still holds what was typed, so the user
			// does not retype it.
			if (!form[3].startsWith("Survey"))
				assertEquals(form[1], Views.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class, "Customer Phone or E-Mail").getText().toString());
		}

		// Tab 1 holds the reviews. A pull refresh fetches the new request, and its row shows the
		// contact it was sent to.
		main.getActionBar().getTabAt(1).select();
		View reviews = App.fragment(main, ReviewsFragment.class).getView();
		Views.pull(reviews);
		Host.waitFor(() -> Views.shows(reviews, "Carla Diaz"));
		assertTrue(Views.find(Views.row(main, "Carla Diaz"), TextView.class, "Sent via carla@mail.example").isShown());

		// A survey the server never gets is not reported as sent.
		Views.find(detail, TextView.class, "Send Survey").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Views.find(dialog.getWindow().getDecorView(), EditText.class, "Customer Name").setText("Dev Patel");
		Views.find(dialog.getWindow().getDecorView(), EditText.class, "Customer Phone or E-Mail").setText("555 0100");
		Views.find(dialog.getWindow().getDecorView(), RadioButton.class, "Send via SMS").performClick();
		// With the server down the send fails. The finally block restarts the server even if the
		// wait times out.
		Backend.stop();
		try
		{
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.waitFor(() -> "The survey failed to send, please try again".equals(ShadowToast.getTextOfLatestToast()));
		}
		finally { Backend.start(); }
	}
}
