package com.AlraRel.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.AlraRel.ui.PictureItem;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills thumbnails in two passes: first from thumbnails already loaded or in the image cache, then
 * by download. The handler is called from the background thread.
 */
public class DevicePictureItemsTask extends AsyncTask<IHardwareManager, Void, Boolean>
{
	/// <summary>
	/// The _handler.
	/// </summary>
	private IDevicePictureItemTaskHandler _handler = null;
	
	/// <summary>
	/// DevicePictureItemsTask constructor.
	/// </summary>
	public DevicePictureItemsTask(IDevicePictureItemTaskHandler handler)
	{
		if ( handler == null )
		{
			throw new IllegalArgumentException("handler");
		}
		
		_handler = handler;
	}

	@Override
	protected Boolean doInBackground(IHardwareManager... params)
	{
		// Cache-key suffix for the 192-pixel thumbnail. It must agree with the 192 used for
		// scaling and downloading below.
		String cacheUrlSize = "&H=192&W=192";
		
		ImageCache cache = WearableSDK.getInstance().getImageCache();
		

		IHardwareManager mgr = params[0];
		
		android.util.Log.d("WearableSDK", "DevicePictureItemsTask::doInBackground() - Loading Wearable Device thumbnails");
		
		// Works on a copy, so removing finished items leaves the handler's list untouched.
		List<PictureItem> items = new ArrayList<PictureItem>(_handler.getPictureItems());
		
		// Establish a list of processed items so we can remove from the items list.
		List<PictureItem> done = new ArrayList<PictureItem>();
		
		int count = items.size();
		
		// Loop over each Picture Item and try to satisfy it from what is already loaded or cached.
		for ( int i = 0 ; i < count; ++i )
		{
			if ( isCancelled() )
			{
				return false;
			}
			
			PictureItem item = items.get(i);
			
			// Check to see if we have already downloaded it.
			if ( item.getThumbnail() != null )
			{
				_handler.updatePictureItem(item);
				done.add(item);
			}
			else
			{
				FileEntry entry = item.getEntry();
				// An entry with no date has no cache key, so it is left for the download below.
				if ( entry.getLastModifiedDate() == null )
				{
					continue;
				}
				String cacheUrl = entry.getPath();
				// The key includes the modification time, so a changed file never matches an older
				// cached image.
				cacheUrl += "?q=" + entry.getLastModifiedDate().getTime();
				
				// Try to get it from the cache.
				if (cache.hasImage(cacheUrl, entry))
				{
					try
					{
						Bitmap largeImage = cache.getImage(cacheUrl, entry);
						int width = largeImage.getWidth();
						int height = largeImage.getHeight();
						double ratio = (double)width / (double)height;
						// Keeps the aspect ratio at a height of 192. For example, 4000x3000 gives
						// a ratio of 1.333 and a 256x192 bitmap.
						Bitmap scaled = Bitmap.createScaledBitmap(largeImage, (int)(192.0d * ratio), 192, false);

						if ( scaled != null )
						{
							cache.setImage(cacheUrl + cacheUrlSize, scaled, entry);

							// Update the view.
							_handler.updatePictureItem(item);

							done.add(item);
						}
					}
					catch ( OutOfMemoryError e )
					{
						android.util.Log.e("AlraRel", "DevicePictureItemsTask::doInBackground() - Out of memory loading thumbnails.");
					}
				}
			}
		}
		
		// Remove all the completed items.
		items.removeAll(done);
		
		// For each item that remains on the task, download it.
		count = items.size();
		
		// Everything was satisfied locally, so no download is needed.
		if ( count == 0 )
		{
			return true;
		}
		
		// Loop over all the items remaining in the task 
		for ( int i = 0; i < count; ++i )
		{
			if ( isCancelled() )
			{
				return false;
			}
			
			PictureItem item = items.get(i);
			
			// Start loading the item
			item.beginLoading();
			
			// Update the UI
			_handler.updatePictureItem(item);
			
			// Retrieve the Thumbnail Image for the item and resize/crop it
			FileEntry entry = item.getEntry();
			// The download is already center-cropped to 192x192. A null result, or one for an entry
			// with no date, is not cached, but the item still ends loading.
			Bitmap image = mgr.downloadImage(entry.getFullUrl(false, true), entry.getPath(), entry.getLastModifiedDate() != null ? entry.getLastModifiedDate().getTime() : 0, entry.getContentLength(),
					null, true, 192, 192, ThumbnailScaleType.TST_CenterCrop);

			if ( image != null && entry.getLastModifiedDate() != null )
			{
				String cacheUrl = entry.getPath();
				cacheUrl += "?q=" + entry.getLastModifiedDate().getTime();
				cache.setImage(cacheUrl + cacheUrlSize, image, entry);
			}
			
			// Stop loading the items
			item.endLoading();
			
			// Update the UI
			_handler.updatePictureItem(item);
		}
		
		return true;
	}
	
}
