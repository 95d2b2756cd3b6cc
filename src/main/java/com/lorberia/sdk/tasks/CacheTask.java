package com.lorberia.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * An AsyncTask on the app's cache folder (Context.getCacheDir()). Without clearing it reports the
 * folder's size in bytes through cacheSize(); with clearing it deletes everything in the folder and
 * then calls cacheCleared().
 */
public class CacheTask extends AsyncTask<Context, Void, Long>
{
	private boolean				_clear;
	private ICacheTaskHandler	_handler;

	public CacheTask(boolean clear, ICacheTaskHandler handler)
	{
		_clear = clear;
		_handler = handler;
	}

	@Override
	protected Long doInBackground(Context... params)
	{
		File cacheDir = params[0].getCacheDir();
		if (cacheDir == null)
			return 0L;

		if (_clear)
		{
			deleteContents(cacheDir);
			return 0L;
		}

		return folderSize(cacheDir);
	}

	@Override
	protected void onPostExecute(Long size)
	{
		if (_handler == null)
			return;

		if (_clear)
			_handler.cacheCleared();
		else
			_handler.cacheSize(size);
	}

	/** Sums the sizes of all files below folder. */
	private static long folderSize(File folder)
	{
		long size = 0;
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					size += folderSize(file);
				else
					size += file.length();
			}
		}
		return size;
	}

	/** Deletes everything below folder, leaving the folder itself. */
	private static void deleteContents(File folder)
	{
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteContents(file);
				file.delete();
			}
		}
	}
}
