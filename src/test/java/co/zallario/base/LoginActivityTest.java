package co.zallario.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import co.zallario.base.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class LoginActivityTest
{
	@Test
	public void showsFieldsAndSignInButton()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		EditText email = Views.find(login, EditText.class, "E-Mail Address");
		EditText password = Views.find(login, EditText.class, "Password");
		assertTrue(email.isShown() && password.isShown());
		assertEquals("Sign in", Views.find(login, Button.class, "Sign in").getText().toString());
	}
}
