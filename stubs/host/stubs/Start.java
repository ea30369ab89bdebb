// The start command's launcher: it does the host's part of starting the app as Android would. It
// starts the backend stand-in, starts the manifest's MAIN/LAUNCHER activity under Robolectric,
// lets its start-up run, follows the activities it opens, prints the texts on the last screen and
// writes a PNG of it to target/screen.png. With -Dstart.email and -Dstart.password it types them
// into the sign-in screen and taps "Sign in"; with -Dstart.location=grant it allows location.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@RunWith(HostRunner.class)
public class Start
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		Backend.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		Backend.start();
		Activity screen = settle(Host.launch());

		String email = System.getProperty("start.email", "");
		ArrayList<EditText> fields = Host.all(screen.getWindow().getDecorView(), EditText.class);
		if (email.length() > 0 && fields.size() == 2)
		{
			fields.get(0).setText(email);
			fields.get(1).setText(System.getProperty("start.password", ""));
			for (Button button : Host.all(screen.getWindow().getDecorView(), Button.class))
				if (button.getText().toString().equals("Sign in"))
					button.performClick();
			Activity signedIn = screen;
			Host.waitFor(() -> signedIn.isFinishing() || shadowOf(signedIn).peekNextStartedActivity() != null);
			screen = settle(signedIn);
		}

		if (shadowOf(screen).getLastRequestedPermission() != null && "grant".equals(System.getProperty("start.location")))
		{
			Host.answerPermission(screen, 0, true, Manifest.permission.ACCESS_FINE_LOCATION);
			Activity granted = screen;
			Host.waitFor(() -> granted.getActionBar() == null || granted.getActionBar().getTabCount() > 0);
		}

		System.out.println("== " + screen.getClass().getSimpleName());
		for (TextView text : Host.all(screen.getWindow().getDecorView(), TextView.class))
			if (text.isShown() && text.getGlobalVisibleRect(new Rect()) && (text.getText().length() > 0 || text.getHint() != null))
				System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");

		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png"))
		{ bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("== screenshot: target/screen.png");
	}

	/** Lets start-up run, then follows each activity that finished and started another. */
	private static Activity settle(Activity activity)
	{
		long end = System.currentTimeMillis() + 5000;
		Host.waitFor(() -> activity.isFinishing() || System.currentTimeMillis() > end);
		Intent next = Host.nextStarted(activity);
		return activity.isFinishing() && next != null ? settle(Host.start(next)) : activity;
	}
}
