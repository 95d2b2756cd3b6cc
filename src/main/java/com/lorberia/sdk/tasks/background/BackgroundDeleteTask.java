package com.lorberia.sdk.tasks.background;

import android.annotation.SuppressLint;
import android.app.Application;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.connection.DeleteHttpRequest;
import com.lorberia.sdk.data.background.AuthData;
import com.lorberia.sdk.data.background.BackgroundTransferItem;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.entity.StringEntity;

/**
 * This class will be used internally in Background Transfer Service SDK to
 * delete a file.
 * 
 */
public class BackgroundDeleteTask extends AsyncTask<BackgroundTransferItem, Void, Boolean> {

	// Handler for progress
	private IBackgroundDeleteTaskHandler _handler = null;
	
	// True if we are deleting the source
	private boolean _deleteSource = false;
	
	// Our item we are transferring
	private BackgroundTransferItem _item = null;

	/**
	 * Constructor to create the BackgroundDeleteTask
	 * 
	 * @param handler
	 *            -- The progress handler for file deletion events
	 * @param deleteSource
	 *            -- If we are deleting the source file
	 */
	public BackgroundDeleteTask(IBackgroundDeleteTaskHandler handler, boolean deleteSource) {

		// Chooses which end of the transfer item is removed: true for its source, false for its
		// destination.
		_deleteSource = deleteSource;

		// Save reference to handler
		_handler = handler;
	}

	/**
	 * Tell the handler that the background delete has completed and whether it
	 * has succeeded or failed.
	 */
	@Override
	protected void onPostExecute(Boolean result) {

		// Inform success or failed to handler
		if (result)
			fireSuccess();
		else
			fireFail();
	}

	/**
	 * Fire off the success notification to listeners. Note that this method is
	 * also always synchronized so we dont have two threads calling fire at the
	 * same time.
	 */
	private synchronized void fireSuccess() {
		if (_handler != null)
			_handler.deleteSuccess(_item);
	}

	/**
	 * Fire off the failed notification to all listeners. Note that this method
	 * is always synchronized so we do not have two threads calling fire at the
	 * same time.
	 */
	private synchronized void fireFail() {
		if (_handler != null)
			_handler.deleteFailed(_item);
	}

	/**
	 * Perform a local file delete, or call out to the device.
	 */
	@Override
	protected Boolean doInBackground(BackgroundTransferItem... params) {
		// Init
		boolean result = false;

		// Grab the item to use
		//
		BackgroundTransferItem item = params[0];
		_item = item;

		// Which path is local follows the transfer direction: copying to the device means the
		// source is local, copying from it means the destination is local. Any other path is
		// deleted on the device.
		if (_deleteSource) {
			// Deleting source, if source is local, delete the local file
			if (item.isCopyToDevice()) {
				result = deleteLocalFile(item.getSource());
			} else {
				result = deleteFromDevice(item.getSource());
			}
		} else {
			// Deleting the dest, if the dest is local, delete the local file
			if (item.isCopyFromDevice()) {
				result = deleteLocalFile(item.getDest());
			} else {
				result = deleteFromDevice(item.getDest());
			}
		}

		return result;
	}

	/**
	 * Perform a local file delete
	 * 
	 * @param path
	 *            The local path to the file
	 * @return True if the delete was successful
	 */
	@SuppressLint("NewApi")
	private boolean deleteLocalFile(String path) {
		// Create file object
		boolean result = true;
		// A file that no longer exists counts as deleted and the result stays true.
		final File f = new File(path);

		// Only delete if the file still exists
		if (f.exists()) {

			// Delete the file locally
			result = f.delete();

			// MediaScannerConnection.scanFile needs API level 8. Scanning the removed path lets
			// the media store drop its entry.
			if(result && Build.VERSION.SDK_INT >= 8) {
				// Have the media scanner drop the deleted file from the
				// media store
				final Application app = WearableSDK.getInstance().getApplication();
				MediaScannerConnection.scanFile(
					app.getApplicationContext(), 
					new String[] { path }, 
					null, 
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.d("WearableBTS", "BackgroundDeleteTask::deleteLocalFile() - " +
									"Scanned " + path + ":");
							Log.d("WearableBTS", "BackgroundDeleteTask::deleteLocalFile() - " +
									"New URI (should be null due to delete) -> uri=" + uri);

							// A non-null URI means the media store still lists the file, so its
							// row is removed directly.
							if(uri != null) {
								app.getContentResolver().delete(uri, null, null);
							}
						}
					}
				);
			}
		}

		return result;
	}

	/**
	 * Does an HTTP Delete call to the device
	 * 
	 * @param path
	 *            The path to delete
	 * @return True if the delete was successful
	 */
	private boolean deleteFromDevice(String path) {
		boolean result = true;
		BackgroundTaskHelper.HttpResult r = null;
		
		try {
			// Every device delete waits 2.5 s first; an interrupt only ends the wait early.
			Thread.sleep(2500);
		} catch (InterruptedException e) {
			// This happens, we should proceed as normal...
		}

		// Form path and encode
		String fullQualifiedPath = String.format(Locale.US, "http://%s:%d%s",
				_item.getHost(), _item.getPort(), path);
		fullQualifiedPath = BackgroundTaskHelper.encodeUrl(fullQualifiedPath);

		// Create Delete request
		DeleteHttpRequest delReq = new DeleteHttpRequest(fullQualifiedPath);
		try {
			// The DELETE carries an empty body; if that can't be built the delete fails before any
			// request is sent.
			delReq.setEntity(new StringEntity(""));
		} catch (UnsupportedEncodingException e1) {
			return false;
		}
		
		// Get the auth data
		AuthData authData = null;
		// Without a handler the request goes out with no credentials.
		if(_handler != null) {
			authData = _handler.authForItem(_item);
		}
		
		// Perform action
		r = BackgroundTaskHelper.doHttpAction(delReq, authData);

		// Check the result
		if (r.response == null
				|| !(r.response.getStatusLine().getStatusCode() == WearableConstants.HTTP_OK ||
						r.response.getStatusLine().getStatusCode() == WearableConstants.HTTP_ACCEPTED ||
						r.response.getStatusLine().getStatusCode() == WearableConstants.HTTP_NO_CONTENT)) {

			// Only 200, 202 and 204 count as success; no response at all also fails.
			result = false;
		}
		
		// The response is released on both success and failure.
		r.cleanup();

		return result;
	}
	
}
