/*
 * Serves as an EasyAction skeleton whose start and result handler do nothing, and whose background
 * step returns an empty string.
 */
package co.zallario.base.actions;

import android.content.Context;

import com.dramerex.views.EasyAction;

public class TemplateAction extends EasyAction

{
	public TemplateAction(Context context)
	{
		super(context);
	}

	@Override
	public void start()
	{
	}

	@Override
	public String doInBackground(String... arguments)
	{
		return "";
	}

	@Override
	public void onPostExecute(String result)
	{
	}
}
