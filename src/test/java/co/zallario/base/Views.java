package co.zallario.base;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import stubs.Host;

/**
 * Finds views the way a person sees them: by their class and their text, hint or description.
 */
public class Views
{
	public static <T extends View> T find(View root, Class<T> type, String label)
	{
		for (T view : Host.all(root, type))
		{
			String text = view instanceof TextView ? ((TextView) view).getText() + "|" + ((TextView) view).getHint() : "";
			if (text.contains(label) || label.equals(view.getContentDescription() + ""))
				return view;
		}
		throw new AssertionError("no " + type.getSimpleName() + " showing " + label);
	}

	public static <T extends View> T find(Activity activity, Class<T> type, String label)
	{
		return find(activity.getWindow().getDecorView(), type, label);
	}
}
