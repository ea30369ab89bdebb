/*
 * Drives the login screen through its visible views under HostRunner. The tests check that the
 * fields and button show, and walk one sign-in through a refused password, an unreachable backend
 * and a success. They also follow the forgot-password link into its web page and close it through
 * the page's JavaScript bridge. The tests share the stub backend that App.backend() provides.
 * Preferences read through ZallaRio show what sign-in stored.
 */
package co.zallario.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import co.zallario.base.activities.ForgotPasswordActivity;
import co.zallario.base.activities.LoginActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Backend;
import stubs.Host;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class LoginActivityTest
{
	@Test
	public void showsFieldsAndSignInButton()
	{
		LoginActivity login = (LoginActivity) Host.start(new Intent().setClassName("co.zallario.base", LoginActivity.class.getName()));
		assertTrue(Views.find(login, EditText.class, "E-Mail Address").isShown());
		assertTrue(Views.find(login, EditText.class, "Password").isShown());
		assertTrue(Views.find(login, Button.class, "Sign in").isShown());
	}

	/**
	 * Fills both fields, clears any earlier dialog and drains the already-started activities, so
	 * the wait below only ends on what this click produces; without the drain a stale intent would
	 * end the wait at once. Returns the alert title, or null when a new activity started and no
	 * dialog appeared.
	 */
	private static String signIn(LoginActivity login, String password)
	{
		Views.find(login, EditText.class, "E-Mail Address").setText(App.EMAIL);
		Views.find(login, EditText.class, "Password").setText(password);
		ShadowAlertDialog.reset();
		while (shadowOf(login).getNextStartedActivity() != null);
		Views.find(login, Button.class, "Sign in").performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(login).peekNextStartedActivity() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void signInFromStart() throws Exception
	{
		App.backend();
		Main main = App.launch();
		// With no session, Main finishes on its own, and the intent it started is the login screen
		// that is opened next.
		Host.waitFor(() -> main.isFinishing());
		LoginActivity login = (LoginActivity) Host.start(shadowOf(main).getNextStartedActivity());

		assertEquals("Sign In Failed", signIn(login, "wrong"));
		// A refused password must leave the session token empty.
		assertEquals("", ZallaRio.getPreference("session.token"));

		// With the server stopped the right password yields a connection error instead; the
		// finally restarts the backend even if the assertion fails, so the next step has a server.
		Backend.stop();
		try { assertEquals("Connection Error", signIn(login, App.PASSWORD)); }
		finally { Backend.start(); }

		assertEquals(null, signIn(login, App.PASSWORD));
		assertEquals(Main.class, App.nextStarted(login));
		assertTrue(login.isFinishing());
		assertEquals(App.EMAIL, ZallaRio.getPreference("user.email"));
		// After success the e-mail, session name and token are stored, but the password is left
		// empty.
		assertEquals("", ZallaRio.getPreference("user.password"));
		assertEquals("Harbor Street Store", ZallaRio.getPreference("session.name"));
		assertFalse(ZallaRio.getPreference("session.token").isEmpty());
	}

	@Test
	public void forgotPasswordOpensResetPageThatCanClose() throws Exception
	{
		App.backend();
		LoginActivity login = (LoginActivity) Host.start(new Intent().setClassName("co.zallario.base", LoginActivity.class.getName()));
		TextView link = Views.find(login, TextView.class, "Forgot password?");
		assertTrue(link.isShown());
		link.performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());

		ForgotPasswordActivity forgot = (ForgotPasswordActivity) Host.start(next);
		// The reset page is loaded into the first WebView in the activity's view tree.
		WebView web = Host.all(forgot.getWindow().getDecorView(), WebView.class).get(0);
		String url = forgot.getString(R.string.FORGOT_PASSWORD_URL);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Fetches the page separately to confirm it calls the "app" interface, which is how the
		// page closes the activity.
		assertTrue(Net.httpGet(url, new String[0][]).contains("app.closeActivity()"));

		((ForgotPasswordActivity.CustomJavascriptInterface) shadowOf(web).getJavascriptInterface("app")).closeActivity();
		assertTrue(forgot.isFinishing());
	}
}
