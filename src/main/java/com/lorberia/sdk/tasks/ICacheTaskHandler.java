package com.lorberia.sdk.tasks;

/**
* ICacheTaskHandler provides stubs for interaction with a CacheTask. An object interested in performing CacheTask operations implements this interface.
 * 
 */
public interface ICacheTaskHandler
{
	/**
	 * Called with the cache size. cacheCleared signals that clearing finished.
	 */
	public abstract void cacheSize(long size);
	public abstract void cacheCleared();
}
