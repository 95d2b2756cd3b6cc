package com.lorberia.sdk.tasks.background;

import android.os.AsyncTask;

import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.connection.WearableAuth;
import com.lorberia.sdk.data.background.AuthData;
import com.lorberia.sdk.data.background.BackgroundTransferItem;
import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * This class will be used internally in the SDK to download a file from
 * the desired WiFi device.
 * 
 */
public class BackgroundDownloadTask extends AsyncTask<BackgroundTransferItem, Void, Boolean>
	implements IProgressUpdate {

	// Our handler for callbacks on progress of download task
	private IBackgroundDownloadTaskHandler _handler = null;

	// Our item we are transferring
	private BackgroundTransferItem _item = null;
	
	// Transfer offset
	private long _offset = 0;
	
	// The amount of bytes that have been transferred so far
	private long _bytesTransferred = 0;

	// The amount of bytes that have been transferred last time we reported
	private long _lastReported = 0;

	/**
	 * Constructor to create the BackgroundDownloadTask
	 * 
	 * @param handler
	 *            -- The progress handler for download events
	 */
	public BackgroundDownloadTask(IBackgroundDownloadTaskHandler handler) {

		// Save reference to handler
		_handler = handler;
	}

	/**
	 * Constructor to create the BackgroundDownloadTask
	 * 
	 * @param handler
	 *            -- The progress handler for download events
	 * @param offset
	 * 			  -- The offset of the download, used for resume support
	 */
	public BackgroundDownloadTask(IBackgroundDownloadTaskHandler handler, long offset) {

		// Save reference to handler
		_handler = handler;
		
		// Save the offset
		_offset = offset;
	}

	/**
	 * Tell the handler that the background download has completed and whether
	 * it has succeeded or failed.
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
			_handler.downloadSuccess(_item);
	}

	/**
	 * Fire off the failed notification to all listeners. Note that this method
	 * is always synchronized so we do not have two threads calling fire at the
	 * same time.
	 */
	private synchronized void fireFail() {
		// isCancelled() tells the handler whether the failure came from a cancel.
		if (_handler != null)
			_handler.downloadFailed(_item, isCancelled());
	}

	/**
	 * Perform an HTTP GET of the item's source into its local destination
	 */
	@Override
	protected Boolean doInBackground(BackgroundTransferItem... params) {
		// Init
		boolean result;
		OutputStream output = null;
		BufferedInputStream input = null;

		// Grab the item to download
		//
		BackgroundTransferItem item = params[0];
		_item = item;

		// Form path and encode
		//
		String fullQualifiedPath = String.format(Locale.US, "http://%s:%d%s%s",
				_item.getHost(), _item.getPort(), "/files", item.getSource());
		fullQualifiedPath = BackgroundTaskHelper.encodeUrl(fullQualifiedPath);
		
		// Any URL or I/O exception fails the task with error 108 on the item; a failure with no
		// error set gets 110 below.
		try {
			// Create our connection
			//
			URL downloadLink = new URL(fullQualifiedPath);
			URLConnection connection = downloadLink.openConnection();
			
			// Set the offset if specified
			//
			if(this._offset != 0) {
				// Resumes from _offset: with _offset 1000 this sends "bytes=1000-". The
				// destination is then opened for appending.
				connection.setRequestProperty("Range", "bytes=" + this._offset + "-");
			}
			
			// See if we need authentication
			//
			AuthData authData = null;
			// authForItem may return null, in which case the connection is used without
			// authentication.
			if(_handler != null) {
				authData = _handler.authForItem(_item);
			}
			
			if(authData != null) {
				// Create new auth object
				//
				WearableAuth auth = new WearableAuth();

				// We want to apply this authentication over the existing
				// connection
				//
				URLConnection seconeryConnection = auth.tryAuth((HttpURLConnection) connection, authData.getUser(), 
						authData.getPass());

				// If authentication produced a new connection, it needs the
				// range header set again
				//
				if (this._offset != 0 && seconeryConnection != connection)
					seconeryConnection.setRequestProperty("Range", "bytes=" + this._offset + "-");
				
				// Save the "authorized" connection
				//
				connection = seconeryConnection;
			}
			
			// Open up the destination file
			output = _offset != 0 ? 
					new FileOutputStream(item.getDest(), true) : new FileOutputStream(item.getDest());

			// Create transfer buffer
			byte data[] = new byte[1024 << 4];
			// The buffer is 1024 << 4 = 16384 bytes. total counts only this run's bytes;
			// updateProgress adds the offset.
			long total = 0;
			int count;
			
			// Kick off the transfer with a progress update
			//
			this.updateProgress(0);
			
			// Get the input stream to transmit data
			//
			input = new BufferedInputStream(connection.getInputStream());
			
			// Start the transfer loop
			//
			while ( (count = input.read(data)) != -1) {
				// Increment total counts
				//
				total += count;
				
				// Write to output
				//
				output.write(data, 0, count);
				
				// Compute how much we have actually transferred since last report, below
				// we make that happen every 100 kbs
				long diff = (total-this._lastReported);
				// 100 << 10 = 102400 bytes. With 16384-byte reads the first report and cancel
				// check come after 7 reads, at 114688 bytes.
				if(diff  > (100 << 10)) {
					// Update last reported offset
					//
					this._lastReported = total;
					
					// Do a check to see if we have cancelled, if so
					// fail the operation which will make the completion
					// callback go off
					//
					if(isCancelled()) {
						// Have to flush / close output
						//
						output.flush();
						// Cancellation is noticed here and after the loop. A cancelled task never reaches
						// onPostExecute, so the handler is told from this background thread.
						output.close();
						
						// Close up the input
						//
						input.close();
						
						// Fail
						//
						fireFail();
						
						// Result is false since we cancelled
						//
						return false;
					}
					
					// Report progress, including the offset, to the handler
					//
					updateProgress(total);
				}
			}
			
			// Flush and close the output
			//
			output.flush();
			output.close();
			
			// Close the input
			//
			if(input != null)
				input.close();
			
			// A cancelled task never reaches onPostExecute, so tell the handler here
			//
			if(isCancelled()) {
				fireFail();
				return false;
			}
			
			// Result is success
			//
			result = true;
			
		} catch (MalformedURLException e) {
			// Create error on the item depending on error
			//
			_item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_SOURCE_READ_ERROR);
			
			// Result is failure
			//
			result = false;
		} catch (IOException e) {
			// Create error on the item depending on error
			//
			_item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_SOURCE_READ_ERROR);
			
			// Result is failure
			//
			result = false;
		}
		
		finally {
			try { if (output != null) output.close(); } catch (IOException e) { }
			try { if (input != null) input.close(); } catch (IOException e) { }
		}
		// If result was failure, and the item errored set it!
		//
		if(result == false && _item.isError() == false)
			_item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_DOWNLOAD_ERROR);

		return result;
	}

	/**
	 * Report a progress update directly to the download handler, including
	 * the offset the transfer started at.
	 * 
	 * @param bytesTransferred
	 *            -- The amount of bytes transferred in the update.
	 */
	@Override
	public void updateProgress(long bytesTransferred) {
		if (_handler != null) {
			// Reports the absolute position: with _offset 5000 and 114688 bytes received this run,
			// the handler sees 119688.
			this._bytesTransferred = (this._offset + bytesTransferred);
			_handler.downloadProgress(_item, this._bytesTransferred);
		}
	}
	
	/**
	 * Returns the number of bytes transferred so far, including the offset.
	 */
	public long getTransferredSize() {
		// Only updated while a handler is set.
		return this._bytesTransferred;
	}
	
	/**
	 * Not used for downloads.
	 */
	@Override
	public void diskFull() {
		// nothing
	}

	/**
	 * -1 until doInBackground has stored the item.
	 */
	public long getItemKey() {
		return this._item == null ? -1 : this._item.getKey();
	}

}
