package com.lorberia.sdk.tasks.background;

import android.os.AsyncTask;

import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.background.AuthData;
import com.lorberia.sdk.data.background.BackgroundTransferItem;

import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * This class will be used internally in Background Transfer Service SDK to
 * head a file, and get its byte size with headers for header based modification.
 * 
 */
public class BackgroundHeadTask extends AsyncTask<BackgroundTransferItem, Void, Boolean> {

	// Handler for progress
	private IBackgroundHeadTaskHandler _handler = null;
	
	// True if we are heading the source
	private boolean _source = false;
	
	// Our item we are transferring
	private BackgroundTransferItem _item = null;
	
	// Size of header part in bytes
	private long _size = 0;
	
	// ETag of header part
	private String _eTag = null;
	
	// Last modified date as a date object
	private Date _lastModified = null;

	/**
	 * Constructor to create the BackgroundHeadTask
	 * 
	 * @param handler
	 *            -- The progress handler for head events
	 * @param source
	 *            -- If we are heading the source
	 */
	public BackgroundHeadTask(IBackgroundHeadTaskHandler handler, boolean source) {

		// True heads the source on the device under "/files"; false heads the destination path as
		// given.
		_source = source;

		// Save reference to handler
		_handler = handler;
	}

	/**
	 * Tell the handler that the background head has completed and whether it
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
			_handler.headSuccess(_item, _size, _eTag, _lastModified);
	}

	/**
	 * Fire off the failed notification to all listeners. Note that this method is
	 * always synchronized so we do not have two threads calling fire at the
	 * same time.
	 */
	private synchronized void fireFail() {
		if (_handler != null)
			_handler.headFailed(_item);
	}

	/**
	 * Perform a head based on if we are operating on the src or dest
	 */
	@Override
	protected Boolean doInBackground(BackgroundTransferItem... params) {
		// Init
		boolean result = false;

		// Grab the item to use
		//
		BackgroundTransferItem item = params[0];
		_item = item;

		if(_source) {
			// Heading source
			//
			result = headFromDevice("/files"+item.getSource());

		} else {
			// Heading dest
			//
			result = headFromDevice(item.getDest());
		}
		
		return result;
	}

	/**
	 * Does an HTTP Head call to the device
	 * 
	 * @param path
	 *            The path to head
	 * @return True if the head was successful
	 */
	private boolean headFromDevice(String path) {
		boolean result = true;
		BackgroundTaskHelper.HttpResult r = null;

		// Form path and encode
		String fullQualifiedPath = String.format(Locale.US, "http://%s:%d%s",
				_item.getHost(), _item.getPort(), path);
		fullQualifiedPath = BackgroundTaskHelper.encodeUrl(fullQualifiedPath);

		// Create head request
		HttpHead headReq = new HttpHead(fullQualifiedPath);
		
		// Get the auth data
		AuthData authData = null;
		if(_handler != null) {
			authData = _handler.authForItem(_item);
		}
		
		// Perform action
		r = BackgroundTaskHelper.doHttpAction(headReq, authData);

		// Check the result
		if (r.response == null
				|| !(r.response.getStatusLine().getStatusCode() == WearableConstants.HTTP_OK ||
						r.response.getStatusLine().getStatusCode() == WearableConstants.HTTP_ACCEPTED ||
						r.response.getStatusLine().getStatusCode() == WearableConstants.HTTP_NO_CONTENT)) {

			// Only 200, 202 and 204 count as success; the header fields are read only then.
			result = false;
		}
		else
		{
			// Each header is optional; a missing one leaves its field at 0 or null, and
			// headSuccess receives those defaults.
			Header h = r.response.getFirstHeader("Content-Length");
			if(null != h)
			{
				_size = Long.parseLong(h.getValue());
			}
			
			h = r.response.getFirstHeader("ETag");
			if(null != h)
			{
				_eTag = h.getValue();
			}
			
			h = r.response.getFirstHeader("Last-Modified");
			if(null != h)
			{
				try {
					// An unreadable Last-Modified date is passed on as null rather than failing
					// the head.
					_lastModified = DateUtils.parseDate(h.getValue());
				} catch (DateParseException e) {
					_lastModified = null;
				}
			}
		}
		
		// The response is released on every path.
		r.cleanup();

		return result;
	}
	
}
