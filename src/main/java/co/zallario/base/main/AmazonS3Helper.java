/*
 * Uploads one fixed local file, nn_temp_photo.jpg in the app's external files directory, to S3 as
 * soon as an instance is constructed. The constructor reads the bucket and key from the JSON map.
 * credentialsProvider then builds a Cognito caching provider from the "aws.credentials" preference
 * and passes it to setAmazonS3Client. setTransferUtility wraps that client, and upload starts the
 * transfer and attaches a listener that logs state and progress. Each step catches and logs its
 * own exceptions, so a failure is only logged and construction still completes.
 */
package co.zallario.base.main;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;

import org.json.JSONObject;

public class AmazonS3Helper
{
    /**
     * Filled in by the constructor's chain: s3 by setAmazonS3Client, utility by
     * setTransferUtility, and the other fields directly in the constructor.
     */
    public AmazonS3 s3;
    public TransferUtility utility;
    public String key;
    public String bucket;
    public File file;
    Context context;

    public AmazonS3Helper(JSONObject map, Context context)
    {
        Log.i( "nearby_now", "new AmazonS3Helper object" );

        this.context = context;

        try
        {
            // getString throws if either key is absent, which skips the file and every later step,
            // leaving only the log line in the catch.
            this.bucket = map.getString( "bucket" );
            this.key = map.getString( "key" );
            // The path never depends on key, so each helper uploads whatever currently sits at
            // this one location.
            this.file = new File( this.context.getExternalFilesDir( null ), "nn_temp_photo.jpg" );

            // Order matters: setTransferUtility reads s3, which credentialsProvider sets, and
            // upload reads utility.
            this.credentialsProvider();
            this.setTransferUtility();
            this.upload();
        }
        catch( Exception e )
        {
            Log.i( "nearby_now", "Error in new AmazonS3Helper object: "+e.getMessage() );
        }
    }

    public void credentialsProvider()
    {
        Log.i( "nearby_now", "Providing credentials" );

        try
        {
            // The identity pool ID comes from a stored preference, and the region is the same
            // fixed US_EAST_1 that setAmazonS3Client gives the client.
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    this.context,
                    ZallaRio.getPreference( "aws.credentials" ), // Identity pool ID
                    Regions.US_EAST_1 // Region
            );
            this.setAmazonS3Client( credentialsProvider );
        }
        catch( Exception e )
        {
            Log.i( "nearby_now", "Error in providing credentials: "+e.getMessage() );
        }
    }

    public void setAmazonS3Client( CognitoCachingCredentialsProvider credentialsProvider )
    {
        Log.i( "nearby_now", "Setting amazon s3 client" );

        // Create an S3 client
        try
        {
            this.s3 = new AmazonS3Client( credentialsProvider );
            // Set the region of your S3 bucket
            this.s3.setRegion( Region.getRegion( Regions.US_EAST_1 ));
        }
        catch( Exception e )
        {
            Log.i( "nearby_now", "Error in setting amazon s3 client:" +e.getMessage() );
        }
    }

    public void setTransferUtility()
    {
        Log.i( "nearby_now", "Setting transfer utility" );

        try
        {
            this.utility = new TransferUtility( this.s3, this.context );
        }
        catch( Exception e )
        {
            Log.i( "nearby_now", "Error in setting transfer utility: "+e.getMessage() );
        }
    }

    public void upload()
    {
        Log.i( "nearby_now", "uploading" );

        try
        {
            // upload returns an observer right away; the transfer continues in the background and
            // reports through the listener attached next.
            TransferObserver observer = this.utility.upload( this.bucket, this.key, this.file );
            this.transferObserverListener( observer );
        }
        catch( Exception e )
        {
            Log.i( "nearby_now", "Error in uploading: "+e.getMessage() );
        }
    }

    public void transferObserverListener( TransferObserver observer )
    {
        Log.i( "nearby_now", "transferObserverListener" );

        try
        {
            observer.setTransferListener( new TransferListener()
            {
                @Override // state of file upload/download
                public void onStateChanged( int id, TransferState state )
                {
                    Log.i( "nearby_now", ""+state );
                }

                @Override // progress of file upload/download
                public void onProgressChanged( int id, long current, long total )
                {
                    // Casting to double before dividing avoids integer division: 512 of 2048 bytes
                    // gives 0.25 * 100, logged as 25.
                    int progress = (int) ( ( ( double ) current / ( double ) total ) * 100.0 );
                    Log.i( "nearby_now", ""+progress );
                }

                @Override
                public void onError( int id, Exception ex )
                {
                    Log.i( "nearby_now", "error" );
                }
            });
        }
        catch( Exception e )
        {
            Log.i( "nearby_now", "Error in transferObserverListener: "+e.getMessage() );
        }
    }
}
