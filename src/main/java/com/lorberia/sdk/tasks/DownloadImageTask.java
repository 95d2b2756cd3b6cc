/*
 * Loads one image as a Bitmap in the background, from the SDK image cache, from the device, or
 * from a local file, and reports it to a handler. doInBackground pauses automatic backup and
 * returns a cached bitmap when the entry has a modification date and the cache holds it. Otherwise
 * it downloads a remote entry through the hardware manager or decodes a local one with
 * getLocalImage, then stores the result in the cache under the same key. onPostExecute resumes
 * backup and reports success for a non-null bitmap and failure otherwise. Progress reaches the
 * handler through updateProgress, which also records it for getProgress.
 */
package com.lorberia.sdk.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.image.JpegUtils;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DownloadImageTask class executes a download of an image in the background (asynchronously).
 */
public final class DownloadImageTask extends AsyncTask<Device, Void, Bitmap> implements IProgressUpdate {
	IDownloadImageTaskHandler _handler = null;
	FileEntry _entry = null;
	/**
	 * Last value passed to updateProgress; it can run past the file size because later decode
	 * stages report scaled byte counts.
	 */
	long _progress = 0;
	private volatile boolean _backupPaused = false;
	
	
	/**
	 * Constructor
	 * @param handler object that will handle callbacks for this class
	 * @param entry the file entry for the image to download
	 */
	public DownloadImageTask(IDownloadImageTaskHandler handler, FileEntry entry) {
		if (handler == null) {
			throw new IllegalArgumentException("handler");
		}
		if (entry == null) {
			throw new IllegalArgumentException("entry");
		}
		_handler = handler;
		_entry = entry;
	}
	
	
	/**
	 * Gets the file entry for this image download
	 * @return See description.
	 */
	public FileEntry getEntry() {
		return _entry;
	}
	
	
	/**
	 * Gets the current progress of the download
	 * @return See description.
	 */
	public long getProgress() {
		return _progress;
	}
	
	
	private void restartBackup() {
		if (!_backupPaused) {
			return;
		}
		_backupPaused = false;
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device != null) {
			AutoBackupManager backupManager = (AutoBackupManager)device.getAutoBackupManager();
			backupManager.finishSDKOperation();
		}
	}
	
	
	private void pauseBackup() {
		_backupPaused = true;
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device != null) {
			AutoBackupManager backupManager = (AutoBackupManager)device.getAutoBackupManager();
			backupManager.beginSDKOperation();
		}
	}
	
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Runs instead of onPostExecute after a cancel, so the backup manager is not left paused.
		restartBackup();
	}
	
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		restartBackup();
		
		if (bitmap != null) {
			fireSuccess(bitmap);
		} else {
			fireFail();
		}
	}
	
	
	private synchronized void fireSuccess(Bitmap bitmap) {
		if (_handler != null) {
			_handler.downloadImageSuccess(bitmap, _entry);
		}
	}
	
	
	private synchronized void fireFail() {
		if (_handler != null) {
			_handler.downloadImageFailed();
		}
	}
	
	
	@Override
	protected Bitmap doInBackground(Device... devices) {
	    pauseBackup();
	    
		Bitmap ret = null;
		ImageCache cache = null;
		String key = "";
		
		// Without a modification date, cache stays null, so the image is neither looked up nor
		// stored.
		if (_entry.getLastModifiedDate() != null) {
			// get from cache if exists
			cache = WearableSDK.getInstance().getImageCache();
			// The key ties the cached image to this modification time: path /a.jpg with time 1000
			// gives /a.jpg?q=1000, so a new modification time gives a new key.
			key = _entry.getPath() + "?q=" + _entry.getLastModifiedDate().getTime();
			if (cache.hasImage(key, _entry)) {
				ret = cache.getImage(key, _entry);
				// A cache hit returns early and sends no progress update.
				return ret;
			}
		}
		
		
		Device device = devices[0];
        // A null device also falls through to the local branch, which reads entry.getPath() from
        // local storage.
        if (device != null && !_entry.isLocal()) {
        	ret = device.getHardwareManager().downloadImage(_entry.getFullUrl(false, true),
        													_entry.getPath(),
        													_entry.getLastModifiedDate() != null ? _entry.getLastModifiedDate().getTime() : 0,
        													_entry.getContentLength(),
															this,
															false,
															0,
															0,
															ThumbnailScaleType.TST_CenterCrop);
        } else {
        	// for local disk images
			ret = getLocalImage(_entry);
        }
        
        if (cache != null) {
        	// cache it
        	if (ret != null) {
        		cache.setImage(key, ret, _entry);
        	}
        }
        
        // Reports 1.5 times the content length as the final progress, above the 1.1 to 1.4 steps
        // getLocalImage reports; for a 1000-byte entry that is 1500.
        updateProgress((long)(_entry.getContentLength()*1.5));
		return ret;
	}
	
	
	private Bitmap getLocalImage(FileEntry entry) {
		Bitmap ret = null;
		
		int sdkVersion = Build.VERSION.SDK_INT;
		try {
			// Target pixel count for the decoded image, used both to pick the sample size and as
			// the area of the final resize.
			int imageMaxSize = 1200000;
			if (sdkVersion <= 7) {
				// smaller size limit on older android versions
				imageMaxSize = 800000;
			}

			int read = 0;
			int bytes_total_read = 0;
			byte[] buffer = new byte[32768]; // 32kb
			InputStream input = null;
			ByteArrayOutputStream output = null;
			byte[] picture = null;
			
			try { 
		    	output = new ByteArrayOutputStream();
		    	File file = new File(entry.getPath());
		        input = new FileInputStream(file);
			
		        // The whole file is read into memory in 32 KB chunks, reporting the running byte
		        // total after each chunk; a read error is logged and leaves picture null, so null
		        // is returned.
		        while((read=input.read(buffer)) != -1) {
		        	output.write(buffer, 0, read);
		        	bytes_total_read += read;
		        	updateProgress(bytes_total_read);
		        }
		        picture = output.toByteArray();
		        read = picture.length;
		        output = null;
		        file = null;
		        buffer = null;
		        
		    } catch (Exception exc) {
				Log.e("WearableSDK", "PicturesActivity::getLocalImage() - Error reading from stream --> "+exc);
		    } finally {
		    	if (input != null) {
		    		// An IOException from close is caught by the outer IOException handler and
		    		// yields null.
		    		input.close();
		    	}
		    }
		    
		    if (picture == null) {
		    	return null;
		    }
		    
		    JpegUtils jpegUtils = new JpegUtils(picture);
			int orientation = jpegUtils.getOrientation();
			
			updateProgress((long)(bytes_total_read*1.1));
			
			// first do an adjust bounds to determine the width and height so we can calculate the scale
			int scale = 1;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decode returns no bitmap and only fills outWidth
			// and outHeight, so picture can be decoded again below.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(picture, 0, read, options);
			// Doubles the sample size until the pixel count divided by scale squared fits. For
			// 4000 x 3000 (12000000 pixels) and a 1200000 limit, scale goes 1, 2, 4, where 750000
			// fits.
			while((options.outWidth*options.outHeight)*(1/Math.pow(scale, 2)) > imageMaxSize) {
				scale = scale * 2;
			}
			Log.d("WearableSDK", "PicturesActivity::getLocalImage() - Scale = "+scale+", orig-width: "+options.outWidth+", orig-height: "+options.outHeight);
			updateProgress((long)(bytes_total_read*1.2));
			
			if (scale > 1) {
				// now do the decode bitmap using the scale
				options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				options.inPurgeable = true;
				ret = BitmapFactory.decodeByteArray(picture, 0, read, options);
				if (ret == null) {
					return null;
				}
				
				int bitmapHeight = ret.getHeight();
				int bitmapWidth = ret.getWidth();
				double ratio = (double)bitmapWidth / (double)bitmapHeight;
				// Resizes to about imageMaxSize pixels with the same aspect ratio. The 4000 x 3000
				// image sampled to 1000 x 750 gives ratio 1.333, height sqrt(900000) = 948 and
				// width 1264.
				double newHeight = Math.sqrt(imageMaxSize/ratio);
				double newWidth = ratio*newHeight;
				Bitmap temp = Bitmap.createScaledBitmap(ret, (int)newWidth, (int)newHeight, true);
				ret.recycle();
				ret = temp;				
				
			} else {
				options = new BitmapFactory.Options();
				options.inPurgeable = true;
				// At scale 1 the image already fits and is decoded at full size with no resize.
				ret = BitmapFactory.decodeByteArray(picture, 0, read, options);
			}
			
			updateProgress((long)(bytes_total_read*1.3));
			
			if (ret != null) {
				Log.d("WearableSDK", "PicturesActivity::getLocalImage() - Bitmap size - width: "+ret.getWidth()+", height: "+ret.getHeight());
				
				// now handle orientation if need be
				if (orientation > 1) {
					Log.d("WearableSDK", "PicturesActivity::getLocalImage() - Image orientation is "+orientation);
					Matrix matrix = new Matrix();
					matrix.postRotate(orientation);
					if (matrix.isIdentity()) {
						// Returning here skips the 1.4 progress step and the garbage-collection
						// call.
						return ret;
					}
					Bitmap temp = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), matrix, true);
					ret.recycle();
					ret = temp;
				}
				
				updateProgress((long)(bytes_total_read*1.4));
				System.gc();
			}
		} catch (OutOfMemoryError oome) {
			Log.e("WearableSDK", "PicturesActivity::getLocalImage() - Error downloading image (Out of Memory): "+oome.getMessage());
			ret = null;
		} catch (IOException exc) {
			Log.e("WearableSDK", "PicturesActivity::getLocalImage() - Error downloading image (IO Exception): "+exc.getMessage());
			ret = null;
		} catch (Exception exc) {
			Log.e("WearableSDK", "PicturesActivity::getLocalImage() - Error downloading image (General Exception): "+exc.getMessage());
			ret = null;
		} 
		
		return ret;
	}
	
	
	@Override
	public void diskFull() {
		// no need to implement here
	}
	
	
	@Override
	public void updateProgress(long bytesRead) {
		// Called without publishProgress, so downloadImageUpdate runs on whatever thread reports
		// progress, including the background thread.
		_progress = bytesRead;
		if (_handler != null) {
			_handler.downloadImageUpdate(bytesRead);
		}
	}
	
}
