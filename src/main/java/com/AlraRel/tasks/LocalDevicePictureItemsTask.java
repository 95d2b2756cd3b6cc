/*
 * Builds the list of local media items for a picker: either every image or every video in the
 * device's external media store, chosen by the type passed in. doInBackground queries the store on
 * a worker thread and turns each row's file path, ID and image orientation into a PictureItem. For
 * videos it also attaches the bitrate and duration read by getVideoMetadataTag. Rows that throw
 * are logged and skipped, and the finished list goes to the handler in onPostExecute on the UI
 * thread.
 */
package com.AlraRel.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import com.AlraRel.AlraRelConstants;
import com.AlraRel.ui.PictureItem;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.VideoMetadataTag;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class LocalDevicePictureItemsTask extends AsyncTask<Activity, Void, ArrayList<PictureItem>>
	{
		/// <summary>
		/// The _handler.
		/// </summary>
		private ILocalPictureItemTaskHandler _handler = null;
		
		/**
		 * PHOTOS_ALL selects images, and doInBackground treats any other value as video mode.
		 */
		private int _type =AlraRelConstants.PHOTOS_ALL;
		/// <summary>
		/// LocalDevicePictureItemsTask constructor.
		/// </summary>
		public LocalDevicePictureItemsTask(ILocalPictureItemTaskHandler handler, int type)
		{
			if ( handler == null )
			{
				throw new IllegalArgumentException("handler");
			}
			
			_handler = handler;
			_type = type;
			
		}
		
		@Override
		protected void onPostExecute(ArrayList<PictureItem> x)
		{
			if (_handler != null) 
			   _handler.pictureItems(x);
			
		}

		@Override
		protected ArrayList<PictureItem> doInBackground(Activity... params)
		{
			// Only the first argument is used, so calling execute with no Activity throws here.
			Activity act = params[0];
			android.util.Log.d("WearableSDK", "LocalDevicePictureItemsTask::doInBackground() - Loading device thumbnails");
			// count ends as the cursor's row count, so the final log reports rows found even when
			// some were skipped.
			int count = 0;
			ArrayList<PictureItem> items = new ArrayList<PictureItem>();
			
			if ( _type == AlraRelConstants.PHOTOS_ALL )
			{
				String[] projection = { MediaStore.Images.ImageColumns.DATA, BaseColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION };
				
				// managedQuery ties the cursor to the Activity's lifecycle, and rows come back
				// ordered by _ID.
				Cursor imageCursor = act.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, ImageColumns._ID);
										
				int image_column_index = imageCursor.getColumnIndex(ImageColumns._ID);
				int orientation_column_index = imageCursor.getColumnIndex(ImageColumns.ORIENTATION);
				
				// Foreach each thumbnail
				count = imageCursor.getCount();
				int image_id;
				int orientation;
				String thumb;
				
				for ( int i = 0; i < count ; i++ )
				{
					// A failing row is logged and skipped so the rest of the list still loads.
					try
					{
						imageCursor.moveToPosition(i);
	
						image_id = imageCursor.getInt(image_column_index);
						orientation = imageCursor.getInt(orientation_column_index);
	
						int dataColumnIndex = imageCursor.getColumnIndex(ImageColumns.DATA);
						thumb = imageCursor.getString(dataColumnIndex);
	
						items.add(new PictureItem(thumb, image_id, orientation));
					}
					catch ( Exception e )
					{
						android.util.Log.e("WearableSDK", "LocalDevicePictureItemsTask::doInBackground() - Exception loading image data from the device --> " + e);
					}
				}
			}
			else   // Video Mode
			{
				
				String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
				Cursor imagecursor = act.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media._ID );
				
				int image_column_index = imagecursor.getColumnIndex(MediaStore.Video.Media._ID);
				
				count = imagecursor.getCount();
				
				int image_id;
				int orientation;
				String thumb;
				
				for ( int i = 0; i < count ; i++ )
				{
					try
					{
						imagecursor.moveToPosition(i);
	
						image_id = imagecursor.getInt(image_column_index);
						// Video rows are queried without an orientation column, so orientation is
						// fixed at 0.
						orientation = 0;
	
						int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Video.Media.DATA);
						thumb = imagecursor.getString(dataColumnIndex);
	
						PictureItem pi = new PictureItem(thumb, image_id, orientation, -1, -1);
						
						// Get Video Meta data. 
						VideoMetadataTag tag = this.getVideoMetadataTag(thumb, pi.getEntry());
						// A null tag (old platform, missing file, or no usable numbers) leaves the
						// item's bitrate and duration unset.
						if ( tag != null )
						{
							pi.setVideoBitrate(tag.getBitrate());
							pi.setVideoDuration(tag.getDuration());
						}
						
						items.add(pi);
						
						
						
					}
					catch ( Exception e )
					{
						android.util.Log.e("WearableSDK", "LocalDevicePictureItemsTask::doInBackground() - Exception loading image data from the device --> " + e);
					}
				}
			}
			
			
			
			
			
				
			// Done.
			android.util.Log.d("WearableSDK", "LocalDevicePictureItemsTask::doInBackground() - Found " + count + " thumbnails.");
			
			// The returned list reaches onPostExecute on the UI thread unless the task is
			// cancelled.
			return items;
		}
	
		/**
		 * Reads a video's duration and bitrate from its file and returns null unless both end up
		 * non-zero.
		 */
		@SuppressLint("NewApi")
		private VideoMetadataTag getVideoMetadataTag(String pathOrURL, FileEntry entry)
		{
			// MediaMetadataRetriever is not available before API level 10.
			if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1 )
			{
				return null;
			}
			
			MediaMetadataRetriever retriever = null;
			FileInputStream stream = null;
			try
			{
				// The retriever is created before the existence check so the finally block
				// releases it on every exit path.
				retriever = new MediaMetadataRetriever();
				
				File fx = new File(pathOrURL);
				
				if ( fx.exists() == false )
				{
					return null;
				}
				
				// The file is handed over by descriptor, and the stream stays open until the
				// metadata has been read.
				stream = new FileInputStream(fx);
				retriever.setDataSource(stream.getFD());
				
				String durationStr;
				String bitrateStr;

				long duration = 0;
				long bitrate = 0;
				
				durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
									
				// Bitrate is asked for only on API 14 and later; otherwise it stays 0 and is
				// estimated below.
				if  ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)   
				{	
					bitrateStr = retriever.extractMetadata(20);    //20 = BITRATE
					if ( bitrateStr != null )
					{
					   bitrate =  Long.parseLong(bitrateStr);
					}
				}
		
				stream.close();		

				
				if ( durationStr != null )
				{
					// Non-numeric text throws NumberFormatException, which is caught below, so the
					// method returns null.
					duration = Long.parseLong(durationStr);
				}
				
				// If the bitrate did not extract, try to estimate it
				if ( duration != 0 && bitrate == 0 )
				{
					// Duration is in milliseconds, so bits per second = 8 * 1000 * length /
					// duration; for example, a length of 1,000,000 over 10,000 ms gives 800,000.
					bitrate = (8 * 1000 * entry.getContentLength()) / duration;
				}
				
				// Only if the device supports the bitrate should we send it
				if ( bitrate != 0 && duration != 0 )
				{
					return new VideoMetadataTag(entry.getPath(), bitrate, duration);
				}
			}
			catch ( Exception e )
			{
				android.util.Log.e("WearableSDK", "LocalDevicePictureItemsTask::getVideoMetadataTag() - Error extracting metadata from " + pathOrURL);
				android.util.Log.e("WearableSDK", "LocalDevicePictureItemsTask::getVideoMetadataTag() - Exception: " + e);
			}
			finally
			{
				if ( stream != null )
				{
					try { stream.close(); } catch ( Exception ignored ) { }
				}
				if ( retriever != null )
				{
					try { retriever.release(); } catch ( Exception ignored ) { }
				}
			}
			
			// Reached on any caught exception, or when bitrate or duration is still 0.
			return null;
		}
			
		
}
