package co.zallario.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.zallario.base.views.SupportListItemView2;

import org.robolectric.util.ReflectionHelpers;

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

	/** Taps the list row that holds this view, as a finger on the list does. */
	public static void tapRow(View view)
	{
		View row = view;
		while (!(row.getParent() instanceof AbsListView))
			row = (View) row.getParent();
		AbsListView list = (AbsListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The row (a list item view) that holds the text, scrolling its list to it as a finger does. */
	public static View row(Activity activity, String text)
	{
		for (ListView list : Host.all(activity.getWindow().getDecorView(), ListView.class))
			for (int i = 0; i < list.getCount(); i ++)
				if (list.getItemAtPosition(i) instanceof View && holds((View) list.getItemAtPosition(i), text))
				{
					View item = (View) list.getItemAtPosition(i);
					list.setSelection(i);
					Host.waitFor(() -> item.getParent() != null);
				}
		View view = find(activity, TextView.class, text);
		while (!(view instanceof SupportListItemView2))
			view = (View) view.getParent();
		return view;
	}

	/** The colour at the centre of the image an image view shows. */
	public static int centre(ImageView image)
	{
		return centre(((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	public static int centre(Bitmap bitmap)
	{
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
	}

	/** How many of the five stars a stars image fills, read off its middle row. */
	public static int stars(ImageView image)
	{
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int gold = 0;
		for (int x = 0; x < bitmap.getWidth(); x ++)
			if (bitmap.getPixel(x, bitmap.getHeight() / 2) == 0xFFFFBE00)
				gold ++;
		return Math.round(5.0f * gold / bitmap.getWidth());
	}

	/** Pulls down the list under root, as a finger does: its refresh listener runs. */
	public static void pull(View root)
	{
		SwipeRefreshLayout layout = Host.all(root, SwipeRefreshLayout.class).get(0);
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
	}

	/** Whether a text view under root shows exactly this text. */
	public static boolean shows(View root, String text)
	{
		for (TextView view : Host.all(root, TextView.class))
			if (view.getText().toString().equals(text) && view.isShown())
				return true;
		return false;
	}

	/** The view whose content description is label, as an icon-only action shows it; or null. */
	public static View described(Activity activity, String label)
	{
		for (View view : Host.all(activity.getWindow().getDecorView(), View.class))
			if (label.equals(view.getContentDescription() + ""))
				return view;
		return null;
	}

	private static boolean holds(View root, String text)
	{
		for (TextView view : Host.all(root, TextView.class))
			if (view.getText().toString().equals(text))
				return true;
		return false;
	}
}
