package com.AlraRel.player.player;

import android.media.MediaPlayer;

/**
 * Stand-in for the app's video player: Android's own MediaPlayer does the playing,
 * so there are no native libraries to load or profile and those static calls do nothing.
 * An instance wraps the MediaPlayer a video view reports to its listeners.
 */
public class AlraRelMediaPlayer implements IMediaPlayer
{
	private final MediaPlayer _player;

	public AlraRelMediaPlayer(MediaPlayer player)
	{
		_player = player;
	}

	/**
	 * Nothing to load: the platform player needs no native libraries.
	 */
	public static void loadLibrariesOnce(Object libraryLoader)
	{
	}

	/**
	 * No profiling with the platform player.
	 */
	public static void native_profileBegin(String libraryName)
	{
	}

	/**
	 * No profiling with the platform player.
	 */
	public static void native_profileEnd()
	{
	}

	@Override
	public int getVideoWidth()
	{
		return _player.getVideoWidth();
	}

	@Override
	public int getVideoHeight()
	{
		return _player.getVideoHeight();
	}

	@Override
	public long getDuration()
	{
		return _player.getDuration();
	}
}
