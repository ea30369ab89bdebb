/*
 * Sign-out on a refused call: when ConversationsFragment's refresh cannot reach the server, it
 * only warns with a toast and Main stays open. After backend.reset(), the same refresh makes Main
 * finish for login and clears the session token and name.
 */
package co.zallario.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.zallario.base.activities.LoginActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.fragments.ConversationsFragment;
import co.zallario.base.main.ZallaRio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.Host;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class SessionTest
{
	@Test
	public void refusedCallSignsOutAndOtherFailureWarns() throws Exception
	{
		Backend backend = App.backend();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		Host.waitFor(() -> ConversationsFragment.getInstance() != null);

		// The finally restarts the server even if the toast never appears, so the reset step below
		// has a backend.
		Backend.stop();
		try
		{
			ConversationsFragment.getInstance().refresh();
			Host.waitFor(() -> "There was a problem connecting to the server.".equals(ShadowToast.getTextOfLatestToast()));
		}
		finally { Backend.start(); }
		assertTrue(!main.isFinishing());

		// After the reset the stored token no longer works, so this refresh counts as a refused
		// call rather than a connection failure.
		backend.reset();
		ConversationsFragment.getInstance().refresh();
		Host.waitFor(() -> main.isFinishing());
		assertEquals(LoginActivity.class, App.nextStarted(main));
		assertEquals("", ZallaRio.getPreference("session.token"));
		assertEquals("", ZallaRio.getPreference("session.name"));
	}
}
