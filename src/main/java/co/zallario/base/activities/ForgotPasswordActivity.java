/*
 * Shows the password reset page from the FORGOT_PASSWORD_URL string resource in a full-screen
 * WebView with JavaScript on and caching off. Scripts on the page can close the screen by calling
 * app.closeActivity().
 */
package co.zallario.base.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.zallario.base.R;

public class ForgotPasswordActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		WebView wv = new WebView(this);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		wv.setWebViewClient(new WebViewClient());
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.clearCache(true);
		wv.loadUrl(getResources().getString(R.string.FORGOT_PASSWORD_URL));
		wv.addJavascriptInterface(new CustomJavascriptInterface(this), "app");
		setContentView(wv);
	}
	
	public class CustomJavascriptInterface
	{
		private Context context;
		
		public CustomJavascriptInterface(Context context)
		{
			this.context = context;
		}
		
		@JavascriptInterface
		public void closeActivity()
		{
			finish();
		}
	}
}
