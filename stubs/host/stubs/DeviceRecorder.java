// Device stand-in for the phone's video recorder under Robolectric, registered in
// robolectric.properties. Robolectric's recorder writes nothing; on stop this one writes the
// short sample clip stubs/clip.mp4 (a video and an audio track, made once with ffmpeg) to the
// recorder's output file, as the camera and microphone would.
package stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@Implements(MediaRecorder.class)
public class DeviceRecorder extends ShadowMediaRecorder
{
	@Implementation
	@Override
	protected void stop()
	{
		super.stop();
		try
		{
			Files.copy(Paths.get(System.getProperty("stubs.clip")), Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
