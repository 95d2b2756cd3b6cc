/*
 * Holds one audio file's path, cache key, position key, size and modification time, and hands
 * metadata lookups and playback-position storage to the application's client settings. Cached
 * metadata is looked up by key plus modification time, while positions are stored under the
 * separate position key.
 */
package com.AlraRel.data;

import android.util.Log;

import com.AlraRel.AlraRelApplication;
import com.lorberia.sdk.data.AudioMetadataTag;

public class AudioItem
{
	// Private data
	private String _path;
	private String _key;
	private String _posKey;
	private long _size;
	private long _lastModified;
	
	// C'tor
	public AudioItem(String path, String key, String posKey, long size, long lastModified)
	{
		// Store params
		_path = path;
		_key = key;
		_posKey = posKey;
		_size = size;
		_lastModified = lastModified;
	}

	// Get/set methods
	public String getPath() { return _path; }
	public String getKey() { return _key; }
	public String getPosKey() { return _posKey; }
	public long getSize() { return _size; }
	public long getLastModified() { return _lastModified; }
	
	// Method to return audio metadata tag (checking the metadata cache)
	public AudioMetadataTag getAudioMetadataTag(boolean skipImage)
	{
		// The modification time goes in as the cache's ticks argument next to the key; skipImage
		// is passed through unchanged.
		return AlraRelApplication.getApplication().getClientSettings().getAudioMetadataFromCache(getKey(), getLastModified(), skipImage);
	}
	
	// Method to save current position in audio file
	public void updatePosition(int pos)
	{
		// Any failure is logged and swallowed, so callers never receive an exception from saving a
		// position.
		try
		{
			AlraRelApplication.getApplication().getClientSettings().saveAudioPosition(_posKey, pos);
		}
		catch (Exception ex)
		{
			Log.e("WearableSDK", "AudioItem::updatePosition() - Error saving audio state: " + ex);
		}
	}

	// Method to clear saved position
	public void clearPosition()
	{
		// Like updatePosition, errors are only logged.
		try
		{
			AlraRelApplication.getApplication().getClientSettings().clearAudioPosition(_posKey);
		}
		catch (Exception ex)
		{
			Log.e("WearableSDK", "AudioItem::clearPosition() - Error clearing audio state: " + ex);
		}
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean equals = false;
		
		if (o != null && o instanceof AudioItem)
		{
			AudioItem ao = (AudioItem)o;
			// Only key and path take part, so items differing just in size, time or position key
			// are equal.
			if (ao._key.equals(_key) && ao._path.equals(_path)) equals = true;
		}
		
		return equals;
	}

	@Override
	public int hashCode()
	{
		int hash = (_key == null) ? 0 : _key.hashCode();
		// Hashes the same two fields equals compares, with null counted as 0, e.g. hash = 31 *
		// key.hashCode() + path.hashCode().
		hash = 31 * hash + ((_path == null) ? 0 : _path.hashCode());
		return hash;
	}
}
