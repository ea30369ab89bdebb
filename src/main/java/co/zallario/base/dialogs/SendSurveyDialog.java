/*
 * Shows a form that asks for a customer name, a phone or e-mail contact and a delivery method,
 * then posts a survey request for one activity record. On Send the input is checked in order: both
 * fields filled, a method chosen, an e-mail containing '@' and '.', and a phone with no letters.
 * When a check fails, the entries are saved to the static last_* fields and create() runs again
 * with regen true, which opens a new dialog refilled from them. When every check passes, a
 * background post runs behind a loading dialog and a toast reports the outcome.
 */
package co.zallario.base.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;
import co.zallario.base.models.RecentActivity;

import com.dramerex.views.EasyAction;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class SendSurveyDialog
{
	/**
	 * These statics carry the last entered form from one dialog to the next. They are written only
	 * when a check fails and read only when regen is true.
	 */
	public static boolean last_phone;
	public static boolean last_email;
	public static String last_name = "";
	public static String last_contact = "";

	public static void create(final Context context, final RecentActivity rec, boolean regen)
	{
		final LoadingDialog loading_dialog = new LoadingDialog(context);
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);

		final RadioGroup method = new RadioGroup(context);
		method.setOrientation(LinearLayout.VERTICAL);
		method.setPadding(0, Utils.inches(0.175f), 0, Utils.inches(0.175f));

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(Utils.inches(0.175f), Utils.inches(0.175f), Utils.inches(0.175f), Utils.inches(0.175f));

		final EditText input_name = new EditText(context);

		input_name.setHint("Customer Name");
		input_name.setSingleLine();
		input_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input_name.setInputType(InputType.TYPE_CLASS_TEXT |
								InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		final EditText input_contact = new EditText(context);

		input_contact.setHint("Customer Phone or E-Mail");
		input_contact.setSingleLine();
		input_contact.setImeOptions(EditorInfo.IME_ACTION_DONE);

		final RadioButton rphone = new RadioButton(context); rphone.setText("Send via SMS");
		final RadioButton remail = new RadioButton(context); remail.setText("Send via E-Mail");

		// Each click unchecks the other button, which keeps the two delivery choices exclusive.
		rphone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				remail.setChecked(false);
			}
		});

		remail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rphone.setChecked(false);
			}
		});

		// Added before the refill, so the group tracks a refilled choice and one tap switches it.
		method.addView(rphone);
		method.addView(remail);

		if (regen)
		{
			input_name.setText(last_name);
			input_contact.setText(last_contact);

			// The two saved flags are applied independently, so a saved state with neither checked
			// leaves both buttons clear.
			if (last_phone) { rphone.setChecked(true); }
			if (last_email) { remail.setChecked(true); }
		}

		layout.addView(input_name);
		layout.addView(input_contact);
		layout.addView(method);

		final ScrollView view = new ScrollView(context);
		view.addView(layout);

		alert.setTitle("Send Survey")
			 .setMessage("Fill out the customer's contact information to send them a survey.")
			 .setView(view)
			 .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			 {
				 @Override
				 public void onClick(DialogInterface dialog, int which)
				 {
					 // Cancel only hides the soft keyboard for both fields and saves nothing, so
					 // the next plain create() starts empty.
					 InputMethodManager imm =
						 (InputMethodManager)context.getSystemService
						 (Context.INPUT_METHOD_SERVICE);

					 imm.hideSoftInputFromWindow(input_name.getWindowToken(), 0);
					 imm.hideSoftInputFromWindow(input_contact.getWindowToken(), 0);
				 }
			 })
			 .setPositiveButton("Send", new DialogInterface.OnClickListener()
			 {
				 @Override
				 public void onClick(DialogInterface dialog, int which)
				 {
					 // The first failing check wins, so a form with empty fields and no method
					 // reports only the empty fields.
					 if (input_name.length() < 1 || input_contact.length() < 1)
					 {
						 last_name = "" + input_name.getText();
						 last_contact = "" + input_contact.getText();
						 last_phone = rphone.isChecked();
						 last_email = remail.isChecked();

						 Toast.makeText(context, "Please fill out the entire form", Toast.LENGTH_LONG).show();
						 create(context, rec, true);
						 return;
					 }

					 if (!rphone.isChecked() && !remail.isChecked())
					 {
						 last_name = "" + input_name.getText();
						 last_contact = "" + input_contact.getText();
						 last_phone = rphone.isChecked();
						 last_email = remail.isChecked();

						 Toast.makeText(context, "Please select a method of delivery", Toast.LENGTH_LONG).show();
						 create(context, rec, true);
						 return;
					 }

					 if (remail.isChecked() && (!input_contact.getText().toString().contains("@") ||
					 							!input_contact.getText().toString().contains(".")))
					 {
						 last_name = "" + input_name.getText();
						 last_contact = "" + input_contact.getText();
						 last_phone = rphone.isChecked();
						 last_email = remail.isChecked();

						 Toast.makeText(context, "Please correct the e-mail address field", Toast.LENGTH_LONG).show();
						 create(context, rec, true);
						 return;
					 }

					 // Pattern.matches needs the whole text to match, so '.*[a-zA-Z].*' catches
					 // any text holding an ASCII letter: '555-1234' passes and '555-CALL' fails.
					 if (rphone.isChecked() && Pattern.matches(".*[a-zA-Z].*", input_contact.getText()))
					 {
						 last_name = "" + input_name.getText();
						 last_contact = "" + input_contact.getText();
						 last_phone = rphone.isChecked();
						 last_email = remail.isChecked();

						 Toast.makeText(context, "Please correct the mobile phone field", Toast.LENGTH_LONG).show();
						 create(context, rec, true);
						 return;
					 }

					 // onStart shows the loading dialog before calling execute(), so the spinner
					 // is visible while the post runs.
					 new EasyAction(context)
					 {
						 @Override
						 public void onStart()
						 {
							 loading_dialog.show("Sending Survey", "Please wait");
							 execute();
						 }

						 @Override
						 public String doInBackground(String... params)
						 {
							 // The last pair's key is phonenumber when SMS is chosen and email
							 // otherwise. The field values are read at post time inside
							 // doInBackground.
							 return Net.wrappedHttpPost("https://api.sidebox.com/app/customersatisfactionsurveyrequest",
								 new String[][]{
									{ "token", ZallaRio.getPreference("session.token") },
									{ "usercheckin_id", "" + rec.id },
									{ "name", "" + input_name.getText() },
									{
										rphone.isChecked() ? "phonenumber" : "email",
										"" + input_contact.getText()
									}
								});
						 }

						 @Override
						 public void onPostExecute(String result)
						 {
							 // The loading dialog is dismissed before the result is judged, so it
							 // closes on failure as well as on success.
							 loading_dialog.dismiss();

							 // A failed post answers "" and a refused one answers no JSON object.
							 try { new JSONObject(result); }
							 catch (Exception e)
							 {
								 Toast.makeText(context, "The survey failed to send, please try again", Toast.LENGTH_LONG).show();
								 return;
							 }

							 Toast.makeText(context, "Survey Sent!", Toast.LENGTH_SHORT).show();
						 }
					 }.start();
				 }
			 }).create().show();
	}
}
