package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.data.gallery.GalleryManager;

/**
* An AsyncTask that loads the gallery items stored on the device. Upon completion it calls the supplied handler.

*/
public final class GalleryTask extends AsyncTask<Void, Void, GalleryManager>
{ 
	// Handler where final result is returned on the UI thread.
	private IGalleryTaskHandler	_handler	= null;
	/**
	 * Both flags are true when the single-argument constructor is used.
	 */
	private boolean				_includePhotos;
	private boolean				_includeVideos;
	
	public GalleryTask(IGalleryTaskHandler handler)
	{
		if (handler == null)
			throw new IllegalArgumentException("handler");
		
		_handler 		= handler;
		_includePhotos 	= true;
		_includeVideos 	= true;
	}
	
	public GalleryTask(boolean processPhotos, boolean processVideos, IGalleryTaskHandler handler)
	{
		if (handler == null)
			throw new IllegalArgumentException("handler");
		
		_handler 		= handler;
		_includePhotos 	= processPhotos;
		_includeVideos 	= processVideos;
	}
	
	// Always on the main thread.
	@Override
	protected void onPostExecute(GalleryManager results)
	{
		if (_handler != null)
			_handler.gallaryItems(results);
	}
	
	// Always on a background thread.
	@Override
	protected GalleryManager doInBackground(Void... params)
	{
		Log.d("WearableSDK", "GalleryTask::doInBackground() - Loading device gallery");
		
		// processGalleryData runs off the UI thread. The handler receives this manager in
		// onPostExecute.
		GalleryManager		result = new GalleryManager(_includePhotos, _includeVideos);
		result.processGalleryData();

		return result;
	}
}
