/*
 * Builds an activity whose whole window is a vertical layout: a toolbar row on top, then a frame
 * filling the remaining height that subclasses reach through getContentFragmentLayout. Title
 * changes are mirrored into the toolbar, and actions and colors pass straight through to it. A
 * back press either finishes the activity or takes the platform's default path. The views exist
 * only after onCreate, so the getters return null before it runs.
 */
package com.dramerex.support.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dramerex.support.R;
import com.dramerex.support.views.SupportToolbar2;

/**
 * An activity laid out as its own toolbar over a content frame. The activity's title shows in
 * the toolbar.
 */
public class SupportActivity extends Activity
{
	public enum BackButtonBehavior
	{
		FINISH_ACTIVITY
	}

	private LinearLayout layout;
	private SupportToolbar2 toolbar;
	private FrameLayout content;
	private BackButtonBehavior back_behavior;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		toolbar = new SupportToolbar2(this);
		content = new FrameLayout(this);
		layout.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// With height 0 and weight 1, the frame takes all the space the wrap-content toolbar
		// leaves.
		layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

		setContentView(layout);
	}

	public LinearLayout getLayout()
	{
		return layout;
	}

	public FrameLayout getContentFragmentLayout()
	{
		return content;
	}

	public SupportToolbar2 getToolbar()
	{
		return toolbar;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		// Activity.setTitle reaches this method, so setting the title updates the toolbar text.
		toolbar.setTitle(title);
	}

	public void addAction(String title, int icon, Runnable runnable)
	{
		toolbar.addAction(title, icon, runnable);
	}

	public void setToolbarColor(int color)
	{
		toolbar.setToolbarBackgroundColor(color);
	}

	/**
	 * A back arrow before the title that acts as the back button.
	 */
	public void setNavigationButtonAsBack()
	{
		// The icon is rotated 180 degrees so the right-pointing chevron points left. A tap goes
		// through onBackPressed, so the chosen back behavior applies.
		toolbar.setNavigationAction(R.drawable.ic_chevron_right, 180.0f, new Runnable()
		{
			@Override
			public void run()
			{
				onBackPressed();
			}
		});
	}

	public void setBackButtonBehavior(BackButtonBehavior behavior)
	{
		back_behavior = behavior;
	}

	@Override
	public void onBackPressed()
	{
		// back_behavior starts as null, so the platform default runs until a behavior is set.
		if (back_behavior == BackButtonBehavior.FINISH_ACTIVITY)
			finish();
		else
			super.onBackPressed();
	}

	public void showToast(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An alert with an icon, a negative and a positive button; a button with a null runnable only
	 * closes the dialog.
	 */
	public AlertDialog showDialog(int icon, String title, String message, String negative, final Runnable negative_runnable, String positive, final Runnable positive_runnable, boolean cancelable, boolean cancel_on_outside)
	{
		// Each listener runs its runnable, and the platform then closes the dialog as the default
		// button action. The returned dialog is already showing.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setIcon(icon)
			.setTitle(title)
			.setMessage(message)
			.setNegativeButton(negative, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (negative_runnable != null)
						negative_runnable.run();
				}
			})
			.setPositiveButton(positive, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (positive_runnable != null)
						positive_runnable.run();
				}
			})
			.setCancelable(cancelable)
			.create();

		dialog.setCanceledOnTouchOutside(cancel_on_outside);
		dialog.show();
		return dialog;
	}
}
