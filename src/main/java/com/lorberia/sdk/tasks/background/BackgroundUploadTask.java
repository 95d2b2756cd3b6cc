/*
 * Uploads the local file item.getSource() to item.getDest() on the item's host as one HTTP PUT
 * through BackgroundTaskHelper. It can resume from a byte offset by sending a Content-Range header
 * and only the rest of the file. doInBackground makes up to two attempts two seconds apart and
 * records failures on the item with makeError. onPostExecute reports uploadSuccess or
 * uploadFailed. Progress flows from ProgressInputStream through updateProgress to the handler as
 * the offset plus the bytes sent.
 */
package com.lorberia.sdk.tasks.background;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.connection.RepeatableInputStreamRequestEntity;
import com.lorberia.sdk.data.ProgressInputStream;
import com.lorberia.sdk.data.background.AuthData;
import com.lorberia.sdk.data.background.BackgroundTransferItem;
import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.client.methods.HttpPut;

public class BackgroundUploadTask extends AsyncTask<BackgroundTransferItem, Void, Boolean> implements IProgressUpdate
{
	private IBackgroundUploadTaskHandler _handler = null;
	private BackgroundTransferItem _item = null;

	/**
	 * Byte position in the source where the upload starts; 0 means the whole file.
	 */
	private long _offset = 0;
	/**
	 * Absolute position, including _offset, that was last reported; it is updated only while a
	 * handler is set.
	 */
	private long _bytesTransferred = 0;

	public BackgroundUploadTask(IBackgroundUploadTaskHandler handler)
	{
		_handler = handler;
	}

	/** Resumes the upload at offset: the PUT carries Content-Range and the rest of the file. */
	public BackgroundUploadTask(IBackgroundUploadTaskHandler handler, long offset)
	{
		_handler = handler;
		_offset = offset;
	}

	@Override
	protected void onPostExecute(final Boolean result)
	{
		if (result)
		{
			fireSuccess();
		}
		else
		{
			fireFail();
		}
	}

	private synchronized void fireSuccess()
	{
		if (_handler != null)
		{
			_handler.uploadSuccess(_item);
		}
	}

	private synchronized void fireFail()
	{
		if (_handler != null)
		{
			// Passes isCancelled so the handler can tell a cancellation from a failed transfer.
			_handler.uploadFailed(_item, isCancelled());
		}
	}

	/**
	 * Opens the source afresh on each call, so a retry reads again from _offset.
	 */
	private boolean doAttempt(final BackgroundTransferItem item)
	{
		boolean result = false;

		final File fx = new File(item.getSource());
		FileInputStream fs;
		try
		{
			fs = new FileInputStream(fx);
			if (_offset != 0)
			{
				// Moving the channel also moves the stream's read position, so the bytes already
				// uploaded are skipped.
				fs.getChannel().position(_offset);
			}

			Log.d("WearableBTS", "BackgroundUploadTask::doAttempt() - Performing PUT: " + item.getDest());
			result = putStream(fs, item.getDest());

			fs.close();

		}
		catch (FileNotFoundException e)
		{
			Log.d("WearableBTS", "BackgroundUploadTask::doInBackground() - Error opening: " + item.getSource());
			item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_SOURCE_MISSING);
			result = false;
		}
		catch (IOException e)
		{
		}

		return result;
	}

	@Override
	protected Boolean doInBackground(final BackgroundTransferItem ... params)
	{
		final BackgroundTransferItem item = params[0];
        _item = item;
		boolean result = doAttempt(item);
		
		// Retries only when no specific error was recorded, such as a missing source or a full
		// disk, and the task was not cancelled.
		if (result == false && _item.isError() == false && !isCancelled())
		{
			try
			{
				Log.d("WearableBTS", "BackgroundUploadTask::doInBackground() - Fault 1 Uploading to AlraRel: " + item.getSource());
				Thread.sleep(2000); // pause for 2 seconds before trying again
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				// An interrupted pause fails without recording an item error.
				return false;
			}

			// After a second failure with no specific error, UPLOAD_ERROR is set, so a failed
			// retry always leaves the item marked.
			result = doAttempt(_item);
			if (result == false && _item.isError() == false)
			{
				_item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_UPLOAD_ERROR);
			}
		}

		return result;
	}

	private boolean putStream(final InputStream data, final String targetName)
	{
        // Get the host and port from the item
        final String host = _item.getHost();
        int port = _item.getPort();
        // Unlike the settings and verify tasks, this defaults a port of zero or less to 80.
        if (port <= 0) port = 80;

		// create an escaped version of the URL
		String str = String.format(Locale.US, "http://%s:%d%s", host, port, targetName);
		final String url = BackgroundTaskHelper.encodeUrl(str);

		Log.d("WearableBTS", "BackgroundUploadTask::putStream() - Uploading to Target: " + url);

		// setup the HTTP PUT
		final HttpPut httpPut = new HttpPut(url);

		if (_offset != 0)
		{
			// For example, offset 1000 and size 5000 give "bytes 1000-4999/5000".
			String range = String.format(Locale.US, "bytes %d-%d/%d", _offset, _item.getSize() - 1, _item.getSize());
			httpPut.addHeader("Content-Range", range);
		}
		
		// reset progress
		updateProgress(0);

		// wrap the input stream so that progress is reported while it is read
		final RepeatableInputStreamRequestEntity entity = new RepeatableInputStreamRequestEntity(new ProgressInputStream(data, _item.getSize(), _offset, this), _item.getSize() - _offset);
		httpPut.setEntity(entity);

		boolean success;

		Log.d("WearableBTS", "BackgroundUploadTask::putStream() - Sending " + _item.getSize() + " bytes.");

		// Without a handler the PUT goes out without credentials.
		final AuthData auth = (_handler != null) ? _handler.authForItem(_item) : null;

		final BackgroundTaskHelper.HttpResult httpResult = BackgroundTaskHelper.doHttpAction(httpPut, auth);

		// Now that we've executed the connection we can kill it
		httpPut.abort();

        // release the underlying ProgressInputStream
        entity.cleanup();

		// A cancelled AsyncTask never runs onPostExecute, so the failure is reported here, from
		// the worker thread.
		if(isCancelled())
		{
			fireFail();

			httpResult.cleanup();
			success = false;
		}
		else if (httpResult.response != null && httpResult.response.getStatusLine().getStatusCode() == WearableConstants.HTTP_DISK_FULL /* insufficient storage */ && !isCancelled())
		{
			// Recording this error stops doInBackground from retrying.
			_item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_NO_SPACE_ALRAREL);

			httpResult.cleanup();
			success = false;
		}
		else if (httpResult.response != null && (httpResult.response.getStatusLine().getStatusCode() == WearableConstants.HTTP_NO_CONTENT || httpResult.response.getStatusLine().getStatusCode() == WearableConstants.HTTP_CREATED))
		{
			if (isCancelled())
			{
				fireFail();

				Log.d("WearableBTS", "BackgroundUploadTask::putStream() - Upload cancelled.");
				httpResult.cleanup();
				success = false;
			}
			else
			{
				Log.d("WearableBTS", "BackgroundUploadTask::putStream() - Upload success: " + url);
				httpResult.cleanup();
				success = true;
			}
		}
		else
		{
			try
			{
				if(httpResult.response != null)
				{
					Log.e("WearableBTS", "BackgroundUploadTask::putStream() - Upload failed (not disk full) response:."+ httpResult.response.getStatusLine());
				}
				else
				{
					Log.e("WearableBTS", "BackgroundUploadTask::putStream() - Upload failed (not disk full and no response).");
				}
			}
			catch(Exception e)
			{
				Log.e("WearableBTS", "BackgroundUploadTask::putStream() - Upload failed (not disk full and no response).");
			}
			
			httpResult.cleanup();
			success = false;
		}

		return success;
	}

	@Override
	public void updateProgress(final long bytes)
	{
		if (_handler != null)
		{
			// Progress is absolute: offset 1000 plus 250 bytes read gives 1250.
			_bytesTransferred = _offset + bytes;
			_handler.uploadProgress(_item, _bytesTransferred);
		}
	}

	@Override
	public void diskFull()
	{
	}

	public long getTransferredSize()
	{
		return _bytesTransferred;
	}

	public long getItemKey()
	{
		// Returns -1 until doInBackground has set the item.
		return (_item == null) ? -1 : _item.getKey();
	}
	
}
