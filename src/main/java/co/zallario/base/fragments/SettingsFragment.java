/*
 * Builds the settings screen in code as one list with no dividers, adding SupportListItemView2
 * rows set up by chained setters. Rows with only a subtitle head each group of rows below them.
 * The account rows read stored preferences through ZallaRio.getPreference, and the version row
 * reads the app's installed package info. The notification group is added only when the SENDER_ID
 * string is non-empty. The support row hands taps to Net.sendEmail, and the log-out row hands them
 * to Receiver.Unregister(true).
 */
package co.zallario.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.zallario.base.R;
import co.zallario.base.activities.Receiver;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.views.SupportListItemView2;
import co.zallario.base.views.SupportListView2;

public class SettingsFragment
	extends Fragment
{
	/**
	 * Ignores the inflater, container and saved state and builds a fresh list on every call; rows
	 * appear in the order they are added.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		SupportListView2 list = new SupportListView2(getActivity());

		// Clearing the divider drawable and zeroing its height together makes the rows sit flush.
		list.setDivider(null);
		list.setDividerHeight(0);

		list.addItem(new SupportListItemView2(getActivity())
				.setSubtitle("Application Information"));

		// getPreference returns "" for a missing key, so this title stays blank until an email has
		// been stored.
		list.addItem(new SupportListItemView2(getActivity())
				.setTitle(ZallaRio.getPreference("user.email"))
				.setSubtitle("Username")
				.setLeftIcon(R.drawable.ic_person_white_48pt_2x, getResources().getColor(R.color.TINT)));

		list.addItem(new SupportListItemView2(getActivity())
				.setTitle(ZallaRio.getPreference("session.name"))
				.setSubtitle("Account")
				.setLeftIcon(R.drawable.ic_group_white_48pt_2x, getResources().getColor(R.color.TINT)));

		// getPackageInfo declares a checked exception, and any exception here is rethrown
		// unchecked, so a failure stops the view from being built. The icon is looked up by name
		// at runtime, which yields 0 if no such drawable exists.
		try
		{ list.addItem(new SupportListItemView2(getActivity())
				.setTitle(getResources().getString(R.string.APP_NAME))
				.setSubtitle("Version " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName)
				.setLeftIcon(ZallaRio.getDrawableResource("ic_launcher_imarket"))); }

		catch (Exception ex)
		{ throw new RuntimeException(ex); }

		// With an empty SENDER_ID the three notification toggles and their heading are skipped,
		// and Media Settings follows the version row directly.
		if (getResources().getString(R.string.SENDER_ID).length() > 0)
		{
			list.addItem(new SupportListItemView2(getActivity())
					.setSubtitle("Notification Settings"));

			// Each toggle passes a preference key string such as "notification.sound" to
			// setRightToggle.
			list.addItem(new SupportListItemView2(getActivity())
					.setTitle("Enable Notifications")
					.setSubtitle("Check to enable notifications")
					.setLeftIcon(R.drawable.ic_chat_white_48pt_2x, getResources().getColor(R.color.TINT))
					.setRightToggle("notification.visible"));

			list.addItem(new SupportListItemView2(getActivity())
					.setTitle("Notification Sounds")
					.setSubtitle("Check to enable sounds")
					.setLeftIcon(R.drawable.ic_notifications_white_48pt_2x, getResources().getColor(R.color.TINT))
					.setRightToggle("notification.sound"));

			list.addItem(new SupportListItemView2(getActivity())
					.setTitle("Notification Vibrations")
					.setSubtitle("Check to enable vibrations")
					.setLeftIcon(R.drawable.ic_vibration_white_48pt_2x, getResources().getColor(R.color.TINT))
					.setRightToggle("notification.vibrate"));
		}

		list.addItem(new SupportListItemView2(getActivity())
				.setSubtitle("Media Settings"));

		list.addItem(new SupportListItemView2(getActivity())
				.setTitle("Keep Photos")
				.setSubtitle("Check to keep photos")
				.setLeftIcon(R.drawable.ic_photo_camera_white_48pt_2x, getResources().getColor(R.color.TINT))
				.setRightToggle("keep.photos"));

		list.addItem(new SupportListItemView2(getActivity())
				.setTitle("Keep Videos")
				.setSubtitle("Check to keep videos")
				.setLeftIcon(R.drawable.ic_videocam_white_48pt_2x, getResources().getColor(R.color.TINT))
				.setRightToggle("keep.videos"));

		list.addItem(new SupportListItemView2(getActivity())
				.setSubtitle("Application Options"));

		// sendEmail posts its work to the UI thread itself, so the listener only has to pass the
		// activity.
		list.addItem(new SupportListItemView2(getActivity())
				.setTitle("Need Support?")
				.setSubtitle("E-Mail " + getResources().getString(R.string.SUPPORT_EMAIL) + " any time!")
				.setLeftIcon(R.drawable.ic_mail_white_48pt_2x, getResources().getColor(R.color.TINT))
				.setClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{ Net.sendEmail(getActivity()); }
				}));

		list.addItem(new SupportListItemView2(getActivity())
				.setTitle("Log out of " + getResources().getString(R.string.APP_NAME))
				.setSubtitle("Tap here to log out of " + getResources().getString(R.string.APP_NAME))
				.setLeftIcon(R.drawable.ic_lock_white_48pt_2x, getResources().getColor(R.color.TINT))
				.setClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Passes true here, while Net's 403 handling calls the same method with
						// false.
						Receiver.getInstance().Unregister(true);
					}
				}));

		// The list itself is the fragment's root view.
		return list;
	}
}
