/*
 * Builds the sign-in screen in code and posts the entered credentials to the authentication
 * endpoint. onCreate must call createView first, because createView creates the ScrollView that
 * setContentView then shows. Tapping the button runs the post in the background behind a loading
 * dialog. If the response has a SessionInfo object, its token and storefront name are stored as
 * preferences, Main is opened, and this activity finishes. Unparseable responses and responses
 * without SessionInfo each get their own error dialog.
 */
package co.zallario.base.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.zallario.base.dialogs.LoadingDialog;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;

import com.dramerex.views.EasyAction;

import org.json.JSONObject;

public class LoginActivity extends Activity
{
	private LoadingDialog loading_dialog;
	private ScrollView scroll_view;

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		createView();
		setContentView(scroll_view);
	}

	public void createView()
	{
		loading_dialog = new LoadingDialog(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(
			Utils.inches(0.275f),
			Utils.inches(0.275f),
			Utils.inches(0.275f),
			Utils.inches(0.275f)
		);

		LinearLayout.LayoutParams params;

		params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		params.gravity = Gravity.CENTER;

		ImageView logo = new ImageView(this);
		logo.setImageResource(ZallaRio.getDrawableResource("ic_launcher_imarket"));
		logo.setLayoutParams(params);
		logo.setPadding(
			Utils.inches(0.075f),
			Utils.inches(0.175f),
			Utils.inches(0.075f),
			Utils.inches(0.175f)
		);

		final EditText email = new EditText(this);
		email.setHint("E-Mail Address");
		// The e-mail field is prefilled from its stored preference. The password field below is
		// prefilled the same way, but a successful sign-in stores an empty password, so that field
		// usually starts blank.
		email.setText(ZallaRio.getPreference("user.email"));
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The anonymous subclass's initializer block sets the top margin in place, which spaces
		// this field from the view above it.
		email.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		{{
			setMargins(0, Utils.inches(0.05f), 0, 0);
		}});

		final EditText password = new EditText(this);
		password.setHint("Password");
		password.setText(ZallaRio.getPreference("user.password"));
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		{{
			setMargins(0, Utils.inches(0.05f), 0, 0);
		}});

		TextView forgot_password = new TextView(this);
		forgot_password.setText(Html.fromHtml("<u>Forgot password?</u>"));
		forgot_password.setTextColor(Color.DKGRAY);
		forgot_password.setGravity(Gravity.CENTER);
		// The large top padding separates this link from the sign-in button, because the link is
		// added below the button.
		forgot_password.setPadding(0, Utils.inches(0.75f), 0, 0);
		forgot_password.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
			}
		});

		Button button = new Button(this);
		button.setText("Sign in");
		button.setPadding(Utils.inches(0.25f), 0, Utils.inches(0.25f), 0);
		button.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		{{
			setMargins(0, Utils.inches(0.25f), 0, 0);
			gravity = Gravity.CENTER;
		}});
		button.setMaxWidth(Utils.inches(2.0f));
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new EasyAction(LoginActivity.this)
				{
					public void onStart()
					{
						// The dialog is shown before execute() is called, so it is already visible
						// while the post runs.
						loading_dialog.show("Signing in", "Please wait");
						execute();
					}

					public String doInBackground(String... data)
					{
						// Each field is turned into a string with "" +, so its text content is
						// sent; an empty field is sent as an empty string.
						return Net.wrappedHttpPost(
							"https://api.service.example/app/authenticate",
							new String[][]
							{
								{ "username", "" + email.getText() },
								{ "password", "" + password.getText() }
							}
						);
					}

					public void onPostExecute(String data)
					{
						loading_dialog.hide();

						try
						{
							// isNull is true when SessionInfo is absent and also when it is JSON
							// null; both cases count as rejected credentials. If data cannot be
							// parsed as JSON at all, the constructor throws and the connection
							// dialog below is shown instead.
							if (new JSONObject(data).isNull("SessionInfo"))
							{
								new AlertDialog.Builder(context)
									.setTitle("Sign In Failed")
									.setMessage("You could not be signed in at this time. Please check that your e\u2011mail address and password combination is correct and try again.")
									.setNeutralButton("Retry", null)
									.create()
									.show();
								return;
							}
						}
						catch (Exception e)
						{
							new AlertDialog.Builder(context)
								.setTitle("Connection Error")
								.setMessage("The server cannot be reached at this time. Please try again later.")
								.setNeutralButton("Retry", null)
								.create()
								.show();
							return;
						}

						try
						{
							// The response is parsed a second time here. If Token or
							// StorefrontName is missing, getString throws, and the empty catch
							// leaves the user on this screen with no dialog.
							JSONObject response = new JSONObject(data).getJSONObject("SessionInfo");

							ZallaRio.setPreference("user.email", "" + email.getText());
							ZallaRio.setPreference("user.password", "");
							ZallaRio.setPreference("session.token", response.getString("Token"));
							ZallaRio.setPreference("session.name", response.getString("StorefrontName"));

							Intent intent = new Intent(LoginActivity.this, Main.class);
							startActivity(intent);
							// Finishing removes the login screen from the back stack, so pressing
							// Back in Main does not return here.
							finish();
						}
						catch (Exception e)
						{
						}
					}
				}.start();
			}
		});

		// Views appear in the order they are added, so the forgot-password link sits below the
		// button even though it is built before it.
		layout.addView(logo);
		layout.addView(email);
		layout.addView(password);
		layout.addView(button);
		layout.addView(forgot_password);

		scroll_view = new ScrollView(this);
		scroll_view.addView(layout);
	}
}
