/*
 * Builds an untitled progress dialog that cannot be cancelled, with a spinner above a bold title
 * and a small subtitle. The texts default to a loading message. show(String, String) sets both
 * texts and then calls show(), which rebuilds the layout's children after showing. Because the
 * texts persist between shows, reset() puts the defaults back.
 */
package co.zallario.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.zallario.base.R;
import co.zallario.base.main.Utils;

public class LoadingDialog extends Dialog
{
	public ProgressBar progress_bar;
	public TextView title;
	public TextView subtitle;
	public LinearLayout layout;

	public LoadingDialog(Context c)
	{
		// The dialog window uses a translucent theme, while its child views are themed separately
		// through the wrapped context below.
		super(new ContextThemeWrapper(c, android.R.style.Theme_Translucent_NoTitleBar));

		final Context context =
			new ContextThemeWrapper(c, R.style.Material_Holoify);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(Utils.inches(0.125f), Utils.inches(0.125f), Utils.inches(0.125f), Utils.inches(0.125f));

		progress_bar = new ProgressBar(context); progress_bar.setIndeterminate(true);
		title = new TextView(context); title.setPadding(0, Utils.inches(0.075f), 0, 0); title.setText("Loading Data"); title.setTypeface(Typeface.DEFAULT_BOLD); title.setGravity(Gravity.CENTER);
		subtitle = new TextView(context); subtitle.setText("Please Wait"); subtitle.setGravity(Gravity.CENTER); subtitle.setTextSize(10.0f);

		layout.addView(progress_bar);
		layout.addView(title);
		layout.addView(subtitle);

		setCancelable(false);
		setContentView(layout);
	}

	@Override
	public void show()
	{
		try
		{
			super.show();
			title.invalidate();
			subtitle.invalidate();
			layout.invalidate();
			// The three views are removed and re-added in the same order, and then the layout is
			// set as content again. Any exception from showing is swallowed, so show() never
			// throws.
			layout.removeAllViews();
			layout.addView(progress_bar);
			layout.addView(title);
			layout.addView(subtitle);
			setContentView(layout);
		}
		catch (Exception e) {}
	}

	public void show(String str_title, String str_subtxt)
	{
		this.title.setText(str_title);
		this.subtitle.setText(str_subtxt);

		show();
	}

	public void reset()
	{
		title.setText("Loading Data");
		subtitle.setText("Please Wait");
	}
}
