package com.dramerex.views;

import android.content.Context;
import android.os.AsyncTask;

public class EasyAction extends AsyncTask<String, String, String>
{
	
	public Context context;
	
	public EasyAction(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Only runs onStart() on the calling thread; execute() is not called here.
	 */
	public void start()
	{
		onStart();
	}
	
	// Override to add things to run when start() is called,
	// such as adding an on-click listener to a button.
	
	public void onStart() { }
	
	// This is where execution actually begins
	
	@Override
	protected String doInBackground(String... args)
	{
		// Result is always null unless a subclass overrides this.
		return null;
	}
	
}
