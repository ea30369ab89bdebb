/*
 * Static helpers that send support mail and blocking HTTP requests through the Apache HttpClient.
 * httpPost and httpGet send rows of name and value as a form body or a query string and return the
 * response body. If anything throws, they return "" and the error is dropped. The wrapped variants
 * send the same requests but handle failure on Main's UI thread: a 403 calls
 * Receiver.Unregister(false), and any other exception shows a long toast.
 */
package co.zallario.base.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import co.zallario.base.R;
import co.zallario.base.activities.Main;
import co.zallario.base.activities.Receiver;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Net
{
    /**
     * Can be called from a non-UI thread because the intent is built and started inside
     * runOnUiThread.
     */
    public static void sendEmail( Activity activity )
    {
        activity.runOnUiThread( new Runnable()
        { @Override public void run()
        {
            Intent email = new Intent( Intent.ACTION_SEND );

            // The message/rfc822 type limits the chooser to apps that handle mail messages.
            email.setType( "message/rfc822" );
            email.putExtra( Intent.EXTRA_EMAIL, new String[] { activity.getResources().getString( R.string.SUPPORT_EMAIL ) } );
            email.putExtra( Intent.EXTRA_SUBJECT, activity.getResources().getString( R.string.APP_NAME ) + " for Android Support" );
            email.putExtra( Intent.EXTRA_TEXT, "" );

            // If no app can take the intent, a short toast is shown instead of a crash.
            try
            { activity.startActivity( Intent.createChooser( email, "Choose Mail Client" ) ); }

            catch( ActivityNotFoundException ex )
            { Toast.makeText( activity, "No e-mail clients available", Toast.LENGTH_SHORT ).show(); }
        }});
    }

    /* Non-Wrapped */
    public static String httpPost( String url, String[][] data )
    {
        // Stays "" unless the request completes and its body is read, so a caller cannot tell a
        // failure from an empty body.
        String response = "";

        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost( url );
            ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

            // Each row is read as {name, value}, and only its first two elements are used; pairs
            // are form-encoded in row order, so {{"a","1"},{"b","2"}} gives the body a=1&b=2.
            for( String[] entry : data )
            { pairs.add( new BasicNameValuePair( entry[0], entry[1] ) ); }

            post.setEntity( new UrlEncodedFormEntity( pairs ) );

            // Blocks the calling thread until the response arrives, so callers must be off the UI
            // thread, as TemplateFragment arranges with an AsyncTask.
            HttpResponse httpresponse = client.execute( post );
            response = EntityUtils.toString( httpresponse.getEntity() );
            client.getConnectionManager().shutdown();
        }

        catch( Exception ex )
        {

        }

        return response;
    }

    /**
     * Same as httpPost, but the rows travel in the query string of a GET.
     */
    public static String httpGet( String url, String[][] data )
    {
        String response = "";

        try
        {
            // Builds the query by hand, joining names as given and values URL-encoded. For "u" with
            // {{"a","1"},{"b","2 3"}}, this gives "u?a=1&b=2+3&".
            String request_url = url + "?";

            for( String[] entry : data )
            { request_url += entry[0] + "=" + URLEncoder.encode( entry[1], "UTF-8" ) + "&"; }

            // Drops the trailing "&", giving "u?a=1&b=2+3". With no rows it drops the "?", giving
            // "u".
            request_url = request_url.substring( 0, request_url.length() - 1 );

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet( request_url );

            HttpResponse httpresponse = client.execute( get );
            response = EntityUtils.toString( httpresponse.getEntity() );
            client.getConnectionManager().shutdown();
        }

        catch( Exception ex )
        {

        }

        return response;
    }

    /* Wrapped */
    public static String wrappedHttpPost( String url, String[][] data )
    {
        // The body is read before the status is checked, so on a 403 the body is still returned
        // after the unregister has been queued.
        String response = "";

        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost( url );
            ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

            for( String[] entry : data )
            { pairs.add( new BasicNameValuePair( entry[0], entry[1] ) ); }

            post.setEntity( new UrlEncodedFormEntity( pairs ) );
            HttpResponse httpresponse = client.execute( post );
            response = EntityUtils.toString( httpresponse.getEntity() );
            client.getConnectionManager().shutdown();

            // A 403 becomes an exception with the message "unauthorized", so the shared catch can
            // tell it from network or parsing errors by message alone.
            if( httpresponse.getStatusLine().getStatusCode() == 403 )
            { throw new Exception( "unauthorized" ); }
        }

        catch( Exception ex )
        {
            // Calling equalsIgnoreCase on the literal also copes with exceptions whose message is
            // null.
            if( "unauthorized".equalsIgnoreCase( ex.getMessage() ) )
            {
                // Both reactions are posted to Main's UI thread because the request itself runs on
                // a background thread.
                Main.getInstance().runOnUiThread( new Runnable()
                { @Override
                public void run()
                {
                    Receiver.getInstance().Unregister( false );
                }});
            }

            else
            {
                Main.getInstance().runOnUiThread( new Runnable()
                { @Override
                public void run()
                {
                    Toast.makeText( Main.getInstance(), "There was a problem connecting to the server.", Toast.LENGTH_LONG ).show();
                }});

            }
        }

        return response;
    }

    /**
     * Builds the URL exactly as httpGet does and handles a 403 and other failures as
     * wrappedHttpPost does.
     */
    public static String wrappedHttpGet( String url, String[][] data )
    {
        String response = "";

        try
        {
            String request_url = url + "?";

            for( String[] entry : data )
            { request_url += entry[0] + "=" + URLEncoder.encode( entry[1], "UTF-8" ) + "&"; }

            request_url = request_url.substring( 0, request_url.length() - 1 );

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet( request_url );
            HttpResponse httpresponse = client.execute( get );
            response = EntityUtils.toString( httpresponse.getEntity() );
            client.getConnectionManager().shutdown();

            if( httpresponse.getStatusLine().getStatusCode() == 403 )
            { throw new Exception( "unauthorized" ); }
        }

        catch( Exception ex )
        {
            if( "unauthorized".equalsIgnoreCase( ex.getMessage() ) )
            {
                Main.getInstance().runOnUiThread( new Runnable()
                { @Override
                public void run()
                {
                    Receiver.getInstance().Unregister( false );
                }});
            }

            else
            {
                Main.getInstance().runOnUiThread( new Runnable()
                { @Override
                public void run()
                {
                    Toast.makeText( Main.getInstance(), "There was a problem connecting to the server.", Toast.LENGTH_LONG ).show();
                }});

            }
        }

        return response;
    }
}
