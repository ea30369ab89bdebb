/*
 * Exercises the conversations tab and the chat screen. It covers loading the list from a cached
 * value or from the server, the layout of chat bubbles, sending replies, muting, and closing a
 * conversation. The list helper selects tab 3 and waits for the expected row. The open helper taps
 * a row and waits until the chat history holds at least one text. Each test resets the backend and
 * signs in first.
 */
package co.zallario.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zallario.base.activities.ChatActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.fragments.ConversationsFragment;
import co.zallario.base.main.ZallaRio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class ConversationsTest
{
	private static View list(Main main)
	{
		// Index 3 is the conversations tab in Main's tab order.
		main.getActionBar().getTabAt(3).select();
		View list = App.fragment(main, ConversationsFragment.class).getView();
		Host.waitFor(() -> Views.shows(list, "Carla Diaz"));
		return list;
	}

	private static ChatActivity open(Main main, String name)
	{
		Views.tapRow(Views.find(list(main), TextView.class, name));
		ChatActivity chat = (ChatActivity) Host.follow(main);
		// History loads after the activity starts, so the helper waits for the first text before
		// reading it.
		Host.waitFor(() -> !Host.all(chat.getHistoryLayout(), TextView.class).isEmpty());
		return chat;
	}

	@Test
	public void listFromCacheOrServerWithItsErrorPath() throws Exception
	{
		App.backend();
		// A cache that is not valid JSON makes loading fail. The test expects the error toast, the
		// cache reset to an empty array, and the refresh spinner stopped.
		ZallaRio.setPreference("conversations_cache", "{not a list");
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		Host.waitFor(() -> "An error occurred while trying to retrieve the list of conversations".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[]", ZallaRio.getPreference("conversations_cache"));
		assertFalse(App.fragment(main, ConversationsFragment.class).getSwipeRefreshLayout().isRefreshing());

		main.getActionBar().getTabAt(3).select();
		// A pull fetches from the server, and its answer replaces the cache.
		Views.pull(App.fragment(main, ConversationsFragment.class).getView());
		list(main);
		assertTrue(ZallaRio.getPreference("conversations_cache").contains("Carla Diaz"));
		View row = Views.row(main, "Carla Diaz");
		assertTrue(Views.shows(row, "\nCarla Diaz rated the visit"));
		assertTrue(Views.shows(Views.row(main, "Dev Patel"), "\nDo you open on Sunday?"));
		assertTrue(Views.shows(row, "\n2 days ago"));
		// The avatar's centre pixel is polled because the image is set after the row is shown.
		Host.waitFor(() -> Views.centre(Host.all(row, ImageView.class).get(0)) == 0xEF6C00);
	}

	@Test
	public void chatShowsHistoryAndSendsReply() throws Exception
	{
		App.backend();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		ChatActivity chat = open(main, "Carla Diaz");

		// The toolbar shows the customer's name, with Mute and Close as toolbar actions.
		assertTrue(Views.shows(chat.getToolbar(), "Carla Diaz"));
		assertTrue(Views.described(chat, "Mute") != null && Views.described(chat, "Close") != null);
		TextView customer = Views.find(chat.getHistoryLayout(), TextView.class, "Hi, is my order ready for pick-up?");
		TextView user = Views.find(chat.getHistoryLayout(), TextView.class, "Yes, it is at the front desk.");
		TextView system = Views.find(chat.getHistoryLayout(), TextView.class, "Carla Diaz rated the visit");
		assertEquals(Gravity.LEFT, Views.find(chat.getHistoryLayout(), TextView.class, "2 days ago").getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(Color.WHITE, user.getCurrentTextColor());
		assertEquals(Gravity.RIGHT, ((LinearLayout) user.getParent()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// The user's bubble row holds exactly one image beside the text.
		assertEquals(1, Host.all((View) user.getParent().getParent(), ImageView.class).size());
		assertEquals(Gravity.CENTER, system.getGravity());
		assertEquals(Color.BLACK, customer.getCurrentTextColor());

		// The reply box is taken as the first EditText in the window.
		EditText reply = Host.all(chat.getWindow().getDecorView(), EditText.class).get(0);
		reply.setText("See you soon");
		Views.find(chat, TextView.class, "Send").performClick();
		// Sending clears the box at once, before the server answers. The message appears once the
		// history refreshes.
		assertEquals("", reply.getText().toString());
		Host.waitFor(() -> Views.shows(chat.getHistoryLayout(), "See you soon"));
		// The newest message is the last text view in the history.
		TextView last = Host.all(chat.getHistoryLayout(), TextView.class).get(Host.all(chat.getHistoryLayout(), TextView.class).size() - 1);
		assertEquals("See you soon", last.getText().toString());
		assertEquals(Color.WHITE, last.getCurrentTextColor());

		// Two replies sent before the first refresh lands: each message still shows once.
		reply.setText("Parking is at the back");
		Views.find(chat, TextView.class, "Send").performClick();
		reply.setText("Ask for Ana");
		Views.find(chat, TextView.class, "Send").performClick();
		Host.waitFor(() -> Views.shows(chat.getHistoryLayout(), "Ask for Ana"));
		// Counts copies of the first reply, to catch a refresh that appends messages already
		// shown.
		assertEquals(1, Host.all(chat.getHistoryLayout(), TextView.class).stream().filter(v -> v.getText().toString().equals("See you soon")).count());
	}

	@Test
	public void muteTogglesAndListShowsIt() throws Exception
	{
		App.backend();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		ChatActivity chat = open(main, "Carla Diaz");
		// The centre pixel of the mute icon marks its state. Muting changes it, and unmuting must
		// bring back this value.
		int unmuted = Views.centre((ImageView) Views.described(chat, "Mute"));

		Views.described(chat, "Mute").performClick();
		Host.waitFor(() -> "Conversation muted".equals(ShadowToast.getTextOfLatestToast()));
		assertNotEquals(unmuted, Views.centre((ImageView) Views.described(chat, "Mute")));

		// Back finishes the chat. The list row then shows the muted marker before the time.
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
		Host.waitFor(() -> Views.shows(App.fragment(main, ConversationsFragment.class).getView(), "\n(Muted)\n2 days ago"));

		ChatActivity again = open(main, "Carla Diaz");
		Views.described(again, "Mute").performClick();
		Host.waitFor(() -> "Conversation unmuted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(unmuted, Views.centre((ImageView) Views.described(again, "Mute")));
	}

	@Test
	public void closeAsksAndClosesOnlyOnClose() throws Exception
	{
		App.backend();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		ChatActivity chat = open(main, "Carla Diaz");

		Views.described(chat, "Close").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button dismisses the dialog without closing the conversation.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.waitFor(() -> !dialog.isShowing());
		assertFalse(chat.isFinishing());

		Views.described(chat, "Close").performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close Conversation", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the positive button confirms the close. Afterwards the list reloads without the
		// closed conversation.
		Host.waitFor(() -> chat.isFinishing());
		View list = App.fragment(main, ConversationsFragment.class).getView();
		Host.waitFor(() -> Views.shows(list, "Dev Patel"));
		assertFalse(Views.shows(list, "Carla Diaz"));
	}
}
