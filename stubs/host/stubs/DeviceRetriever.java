// Device stand-in for the phone's media decoder under Robolectric, registered in
// robolectric.properties. Robolectric's retriever has no frames of a file it was not told of;
// this one answers a first frame the size of the video's track, read from the file with
// mp4parser, showing the sample clip's scene.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.util.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class DeviceRetriever extends ShadowMediaMetadataRetriever
{
	private String path;

	@Implementation
	@Override
	protected void setDataSource(String path)
	{
		this.path = path;
	}

	@Implementation
	@Override
	protected Bitmap getFrameAtTime(long timeUs, int option)
	{
		try (IsoFile file = new IsoFile(new File(path).getAbsolutePath()))
		{
			for (Object box : Path.getPaths(file, "moov/trak/tkhd"))
			{
				TrackHeaderBox track = (TrackHeaderBox) box;
				if (track.getWidth() > 0)
				{
					Bitmap frame = Bitmap.createBitmap((int) track.getWidth(), (int) track.getHeight(), Bitmap.Config.ARGB_8888);
					new Canvas(frame).drawColor(Color.rgb(40, 120, 200));
					return frame;
				}
			}
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
