package com.AlraRel.player.thumbnails;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the video frame and metadata reader: a wrapper over
 * Android's MediaMetadataRetriever that takes the string keys AlraRelVideoThumbnailer asks for.
 */
public class AlraRelFFVideoThumbnailer
{
	private final MediaMetadataRetriever _retriever = new MediaMetadataRetriever();

	/**
	 * @param source A local path starting with "/", or a URL.
	 */
	public void setDataSource(String source)
	{
		if (source.startsWith("/"))
		{
			_retriever.setDataSource(source);
		}
		else
		{
			// The one-argument form takes only local paths; a URL needs the headers form.
			_retriever.setDataSource(source, new HashMap<String, String>());
		}
	}

	/**
	 * @param key "duration" (milliseconds), "bitrate" (bits per second) or "rotate" (degrees).
	 * @return The value, or null for any other key or when the video does not say.
	 */
	public String extractMetadata(String key)
	{
		int platformKey;

		if ("duration".equals(key))
		{
			platformKey = MediaMetadataRetriever.METADATA_KEY_DURATION;
		}
		else if ("bitrate".equals(key))
		{
			platformKey = MediaMetadataRetriever.METADATA_KEY_BITRATE;
		}
		else if ("rotate".equals(key))
		{
			platformKey = MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
		}
		else
		{
			return null;
		}

		return _retriever.extractMetadata(platformKey);
	}

	/**
	 * @param timeUs Time in microseconds.
	 * @param option A MediaMetadataRetriever OPTION_ value, for example 2 = OPTION_CLOSEST_SYNC.
	 */
	public Bitmap getFrameAtTime(long timeUs, int option)
	{
		return _retriever.getFrameAtTime(timeUs, option);
	}

	public void release()
	{
		try
		{
			_retriever.release();
		}
		catch (Exception ex)
		{
			Log.e("WearableSDK", "AlraRelFFVideoThumbnailer::release() - Exception releasing the retriever." + ex);
		}
	}
}
