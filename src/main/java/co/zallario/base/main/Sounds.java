/*
 * Plays sound files from the assets' sounds/ folder and keeps one prepared MediaPlayer per file
 * name in a shared static map. On first use, play and loop create and prepare a player, store it
 * and call themselves again, so the cached branch starts it. The other methods act on the cached
 * players; stopAll and stop remove them, so the next play or loop prepares a new one.
 */
package co.zallario.base.main;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import co.zallario.base.activities.Main;

import java.util.HashMap;
import java.util.Map;

public class Sounds
{
	/**
	 * Keyed by the file name relative to sounds/, such as the sound argument passed to play.
	 */
	public static HashMap<String, MediaPlayer> map = new HashMap<String, MediaPlayer>();

	public static void play(Context context, String sound)
	{
		try
		{
			if (map.containsKey(sound))
			{
				MediaPlayer player = map.get(sound);
				// Rewinding first makes a repeated play start the sound from the beginning, even
				// if it is still playing or has finished.
				player.seekTo(0);
				player.start();
			}

			else
			{
				AssetManager assets = context.getAssets();
				MediaPlayer player = new MediaPlayer();
				AssetFileDescriptor file = assets.openFd("sounds/" + sound);

				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				player.prepare();
				map.put(sound, player);
				// The second call finds the player just stored and runs exactly once. If openFd or
				// prepare throws, nothing is stored and the sound is skipped without error.
				play(context, sound);
			}
		}

		catch (Exception x)
		{

		}
	}

	public static void loop(String sound)
	{
		try
		{
			if (map.containsKey(sound))
			{
				MediaPlayer player = map.get(sound);
				// A looping player that is already playing is left alone, so repeated loop calls
				// do not restart it.
				if (player.isPlaying())
				{ return; }
				player.setLooping(true);
				player.seekTo(0);
				player.start();
			}
			else
			{
				// Reads assets through Main's instance rather than a passed context.
				AssetManager assets = Main.getInstance().getAssets();
				MediaPlayer player = new MediaPlayer();
				AssetFileDescriptor file = assets.openFd("sounds/" + sound);
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				player.prepare();
				map.put(sound, player);
				loop(sound);
			}
		}
		catch (Exception x)
		{

		}
	}

	public static void pauseAll()
	{
		for (Map.Entry<String, MediaPlayer> entry : map.entrySet())
		{ entry.getValue().pause(); }
	}

	public static void resumeAll()
	{
		for (Map.Entry<String, MediaPlayer> entry : map.entrySet())
		{
			MediaPlayer player = entry.getValue();
			// Only players flagged as looping are restarted; one-shot sounds paused mid-play stay
			// paused.
			if (player.isLooping())
			{ player.start(); }
		}
	}

	public static void stopAll()
	{
		for (Map.Entry<String, MediaPlayer> entry : map.entrySet())
		{ entry.getValue().stop(); }

		// Stopped players are removed because a stopped MediaPlayer has to be prepared again
		// before it can start.
		map.clear();
	}

	public static void stop(String sound)
	{
		if (map.containsKey(sound))
		{
			map.get(sound).stop();
			map.remove(sound);
		}
	}
}
