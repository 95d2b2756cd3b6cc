/*
 * Pairs an optional cached input stream, with its known size, and a live input stream, and can
 * drain the cache into a byte array. A class that is handed one of these can check which parts are
 * present before reading either.
 */
package com.lorberia.sdk.connection;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CacheAndInputStream
{
	public CacheAndInputStream(InputStream inputStream)
	{
		_stream 			= inputStream;
		// The value -1 marks that no cache size is known, and this constructor leaves the cache
		// null.
		_cacheSize 			= -1;
	}
	
	/**
	 * The first argument is stored as the cache and the third as the stream.
	 */
	public CacheAndInputStream(InputStream inputStream, long size, InputStream cache)
	{
		_cache 				= inputStream;
		_cacheSize 			= size;
		_stream 			= cache;
	}
	
	public boolean hasCache()
	{
		return _cache != null;
	}
	
	public boolean hasStream()
	{
		return _stream != null;
	}
	
	public long getCacheSize()
	{
		return _cacheSize;
	}
	
	public InputStream getCache()
	{
		return _cache;
	}
	
	public InputStream getStream()
	{
		return _stream;
	}
	
	/**
	 * Reads the cache in 16 KB chunks until read returns -1. It consumes the cache without closing
	 * it and returns null when there is no cache or a read throws.
	 */
	public byte[] getCacheAsBytes()
	{
		byte [] retval = null;
		
		try
		{
			if (_cache != null)
			{
				ByteArrayOutputStream oStream = new ByteArrayOutputStream();
				byte [] buffer = new byte[16384];                        
				int bytesRead;
				while ( (bytesRead = _cache.read(buffer, 0, buffer.length)) != -1 ) 
				{
					oStream.write(buffer, 0, bytesRead);
				}		
				
				oStream.flush();
				retval = oStream.toByteArray();
			}
		}
		catch (Exception e)
		{
        	Log.e("WearableSDK", "CacheAndInputStream::getCacheAsBytes() - Exception converting cache to bytes --> " + e);
		}
		
		return retval;
	}
	
	private long			_cacheSize;
	private InputStream 	_cache;
	private InputStream 	_stream;
	
}
