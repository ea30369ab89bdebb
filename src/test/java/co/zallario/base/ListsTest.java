/*
 * Checks the recent, reviews and leaderboard tabs against data created through App's network
 * helpers before Main launches. mainAt launches Main without a sign-in step, stores the position,
 * grants location and waits for the tabs. Each test therefore signs in through the backend first,
 * so a session is already stored. Static model lists are read directly to tell when loading has
 * finished. Row contents, star counts and status-dot colors are then checked in the views.
 */
package co.zallario.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallario.base.activities.CheckinDetailActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.custom.CustomExecutor;
import co.zallario.base.fragments.DataFragment;
import co.zallario.base.fragments.LeaderboardFragment;
import co.zallario.base.fragments.RecentFragment;
import co.zallario.base.fragments.ReviewsFragment;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.models.LeaderboardHolder;
import co.zallario.base.models.RecentActivity;
import co.zallario.base.models.ReviewRequest;
import co.zallario.base.views.SupportListItemView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import stubs.Host;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class ListsTest
{
	private static Main mainAt(double lat, double lon) throws Exception
	{
		Main main = App.launch();
		ZallaRio.setPreference("user.lat", "" + lat);
		ZallaRio.setPreference("user.lon", "" + lon);
		Host.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
		App.answerLocation(main, true);
		Host.waitFor(() -> main.getActionBar().getTabCount() > 0);
		return main;
	}

	private static ArrayList<ImageView> images(View row)
	{
		return Host.all(row, ImageView.class);
	}

	@Test
	public void recentShowsCheckinsAndReviewsAndOpensCheckin() throws Exception
	{
		App.backend();
		String token = App.signIn(App.EMAIL, App.PASSWORD);
		int first = App.checkin(token, 40.7128, -74.006, "Restocked the front shelf");
		App.checkin(token, 40.75, -74.0, "Señor Núñez fixed the café display");
		App.customer(App.survey(token, first, "Carla Diaz"), 3, 4, "Very helpful");

		Main main = mainAt(40.7128, -74.006);
		main.getActionBar().getTabAt(0).select();
		// Three items: two check-ins and one answered review.
		Host.waitFor(() -> RecentActivity.items != null && RecentActivity.items.size() == 3);
		Host.waitFor(() -> Host.all(main.getWindow().getDecorView(), SupportListItemView2.class).size() >= 3);

		View review = Views.row(main, "Review from Carla Diaz");
		assertTrue(Views.find(review, TextView.class, "\"Very helpful\"").isShown());
		// Stars are read from the last image in the row.
		assertEquals(4, Views.stars(images(review).get(images(review).size() - 1)));

		View checkin = Views.row(main, "Check in at 40.7500, -74.0000");
		assertTrue(Views.find(checkin, TextView.class, "Señor Núñez fixed the café display").isShown());
		// The distance is in miles from the stored position. 0.0372 degrees north and 0.006
		// degrees west at this latitude is about 4.17 km, or 2.59 miles.
		assertEquals(2.59f, RecentActivity.items.get(1).Distance, 0.01f);
		Views.tapRow(checkin);
		assertEquals(CheckinDetailActivity.class, App.nextStarted(main));
		// Tapping a row keeps its item in RecentActivity.item for the detail screen.
		assertEquals("Señor Núñez fixed the café display", RecentActivity.item.Summary);
	}

	@Test
	public void recentEmptyAsksToPullThenRefreshes() throws Exception
	{
		App.backend();
		String token = App.signIn(App.EMAIL, App.PASSWORD);
		Main main = mainAt(40.0, -74.0);
		main.getActionBar().getTabAt(0).select();
		Host.waitFor(() -> RecentActivity.items != null);
		View recent = App.fragment(main, RecentFragment.class).getView();
		// With no items, the list shows the pull hint.
		Host.waitFor(() -> Views.shows(recent, "Pull down to refresh"));

		App.checkin(token, 40.0, -74.0, "Opened the store");
		Views.pull(recent);
		Host.waitFor(() -> Views.shows(recent, "Opened the store"));
		assertFalse(Views.shows(recent, "Pull down to refresh"));

		// The user leaves the lists while they load with no session: nothing fails later on.
		ZallaRio.setPreference("session.token", "");
		// Counts the tasks finished so far, so the wait below needs one more for each of the three
		// lists' loads.
		long done = CustomExecutor.getInstance().getCompletedTaskCount();
		for (DataFragment list : new DataFragment[] { App.fragment(main, RecentFragment.class), App.fragment(main, ReviewsFragment.class), App.fragment(main, LeaderboardFragment.class) })
		{
			list.getData();
			// Each fragment is removed right after its load starts, so the load completes with no
			// view attached.
			main.getSupportFragmentManager().beginTransaction().remove(list).commitNow();
		}
		Host.waitFor(() -> CustomExecutor.getInstance().getCompletedTaskCount() >= done + 3);
		// A final wait lets anything the finished loads posted run before checking that no screen
		// was opened.
		Host.waitFor(() -> true);
		assertEquals(null, App.nextStarted(main));

		// Idle pool threads end after the keep-alive.
		Host.waitFor(() -> CustomExecutor.getInstance().getPoolSize() == 0);
	}

	@Test
	public void reviewsShowStatusDotsAndCompletedAnswers() throws Exception
	{
		App.backend();
		String token = App.signIn(App.EMAIL, App.PASSWORD);
		int checkin = App.checkin(token, 40.0, -74.0, "Helped with returns");
		App.survey(token, checkin, "Sam Sent");
		App.customer(App.survey(token, checkin, "Olga Opened"), 1, 0, null);
		App.customer(App.survey(token, checkin, "Vic Viewed"), 2, 0, null);
		App.customer(App.survey(token, checkin, "Carla Complete"), 3, 5, "Loved it");

		Main main = mainAt(40.0, -74.0);
		main.getActionBar().getTabAt(1).select();
		Host.waitFor(() -> ReviewRequest.items != null && ReviewRequest.items.size() == 4);
		View reviews = App.fragment(main, ReviewsFragment.class).getView();
		Host.waitFor(() -> Views.shows(reviews, "Sam Sent"));

		// Expected dot colors, in order, for a request only sent, opened, viewed, and answered,
		// matching the customer steps above.
		int[][] dots = { { 0x969696 }, { 0xFAC800 }, { 0x1E5AE6 }, { 0x28AA3C } };
		String[] names = { "Sam Sent", "Olga Opened", "Vic Viewed", "Carla Complete" };
		// The name is the assertion message, so a failure says which row.
		for (int i = 0; i < names.length; i ++)
			assertEquals(names[i], dots[i][0], Views.centre(images(Views.row(main, names[i])).get(0)));

		View complete = Views.row(main, "Carla Complete");
		// An answered request shows the check-in message, then the quoted answer.
		assertTrue(Views.shows(complete, "Helped with returns\n\"Loved it\""));
		assertEquals(5, Views.stars(images(complete).get(images(complete).size() - 1)));
		// Every survey request from App goes to the same address, so this request shows it too.
		assertEquals("Sent via carla@mail.example", ReviewRequest.items.get(3).Status + " via " + ReviewRequest.items.get(3).SentVia);
	}

	@Test
	public void leaderboardCountsTeamAndRefetchesForPeriod() throws Exception
	{
		App.backend();
		String token = App.signIn(App.EMAIL, App.PASSWORD);
		int checkin = App.checkin(token, 40.0, -74.0, "Helped with returns");
		App.customer(App.survey(token, checkin, "Carla Diaz"), 3, 4, "Good");
		App.customer(App.survey(token, checkin, "Dev Patel"), 3, 5, "Great");
		App.survey(token, checkin, "Sam Sent");

		Main main = mainAt(40.0, -74.0);
		main.getActionBar().getTabAt(4).select();
		View board = App.fragment(main, LeaderboardFragment.class).getView();
		Host.waitFor(() -> Views.shows(board, "Ana Ruiz"));
		// Three requests were sent. The two answered ones average (4 + 5) / 2 = 4.5, and 9.0/2 is
		// their star total over the answer count.
		assertTrue(Views.shows(Views.row(main, "Ana Ruiz"), "     3 requested\n     4.5 average"));
		assertTrue(Views.shows(Views.row(main, "Ana Ruiz"), "9.0/2"));
		// A teammate with no requests shows zeros.
		assertTrue(Views.shows(Views.row(main, "Ben Okafor"), "0.0/0"));
		// The stored period starts at 2, and picking Daily sets it to 0.
		assertEquals(2, ZallaRio.getInt("leaderboard.mode"));

		// This fourth request is made after loading, so it shows only once the board refetches for
		// the new period.
		App.survey(token, checkin, "Eve New");
		ArrayList<ImageView> actions = images(board);
		// The period picker is the last image on the board.
		actions.get(actions.size() - 1).performClick();
		AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
		Host.waitFor(() -> Views.shows(periods.getWindow().getDecorView(), "Daily Leaderboard"));
		Views.tapRow(Views.find(periods.getWindow().getDecorView(), TextView.class, "Daily Leaderboard"));
		assertEquals(0, ZallaRio.getInt("leaderboard.mode"));
		// The refetched board counts the new request, while the average of the answered ones stays
		// 4.5.
		Host.waitFor(() -> Views.shows(board, "     4 requested\n     4.5 average"));
	}
}
