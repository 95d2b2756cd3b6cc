package com.lorberia.sdk.tasks.background;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.connection.PropFindHttpRequest;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.FileEntryListFactory;
import com.lorberia.sdk.data.background.AuthData;
import com.lorberia.sdk.data.background.BackgroundTransferItem;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * This class will be used internally in the SDK to prop find on a
 * file or directory on a device.
 * 
 */
public class BackgroundPropFindTask extends AsyncTask<BackgroundTransferItem, Void, FileEntry> {

	// Handler for progress
	private IBackgroundPropFindTaskHandler _handler = null;
	
	// True if we are performing a probfind on the src, otherwise
	// will perform a propfind on the dest.
	private boolean _source = false;
	
	// The item we are working with
	private BackgroundTransferItem _item = null;

	/**
	 * Constructor to create the BackgroundPropFindTask
	 * 
	 * @param handler
	 *            -- The progress handler for propfind events
	 * @param source
	 *            -- If we are performing the propfind on the source
	 */
	public BackgroundPropFindTask(IBackgroundPropFindTaskHandler handler, boolean source) {

		// True looks up the source under "/files"; false looks up the destination path as given.
		_source = source;

		// Save reference to handler
		_handler = handler;
	}

	/**
	 * Tell the handler that the background propFind has completed and whether it
	 * has succeeded or failed.
	 */
	@Override
	protected void onPostExecute(FileEntry feResult) {

		// Inform success or failed to handler
		if (feResult != null)
			fireSuccess(feResult);
		else
			fireFail();
	}

	/**
	 * Fire off the success notification to listeners. Note that this method is
	 * also always synchronized so we dont have two threads calling fire at the
	 * same time.
	 */
	private synchronized void fireSuccess(FileEntry feResult) {
		if (_handler != null)
			_handler.propFindSuccess(_item, feResult);
	}

	/**
	 * Fire off the failed notification to all listeners. Note that this method is
	 * always synchronized so we do not have two threads calling fire at the
	 * same time.
	 */
	private synchronized void fireFail() {
		if (_handler != null)
			_handler.propFindFailed(_item);
	}

	/**
	 * Perform a propfind on the selected file or directory.
	 */
	@Override
	protected FileEntry doInBackground(BackgroundTransferItem... params) {
		// Init
		FileEntry feResult = null;

		// Grab the item to use
		//
		BackgroundTransferItem item = params[0];
		_item = item;

		if(_source) {
			// PropFind on source
			//
			feResult = propFindFromDevice("/files"+item.getSource());

		} else {
			// PropFind on dest
			//
			feResult = propFindFromDevice(item.getDest());
		}
		
		return feResult;
	}

	/** 
	 * Strips file name from the path.
	 * 
	 * @param strPath
	 * 		The path name to search
	 * @return
	 * 		the path without file name at the end.
	 */
	private String removeFileName(String strPath) {
		// Keeps everything up to the last slash: "/files/a/b.jpg" gives "/files/a/". split drops
		// trailing empty strings, so "/files/a/" gives "/files/", and a path without a slash gives
		// "".
		String[] strParts = strPath.split("/");
		String strReturn = "";
		
		for(int i = 0; i < strParts.length-1; i++) {
			strReturn += strParts[i];
			strReturn += "/";
		}
		
		return strReturn;
	}
	
	/**
	 * Does an HTTP PropFind call to the device on the directory containing
	 * the path, and looks for the entry of the path itself.
	 * 
	 * @param path
	 *            The path to look up
	 * @return The matching file entry, or null if none was found
	 */
	private FileEntry propFindFromDevice(String path) {
		BackgroundTaskHelper.HttpResult r = null;

		// Form path (removing potential file name) and encode
		String fullQualifiedPath = String.format(Locale.US, "http://%s:%d%s",
				_item.getHost(), _item.getPort(), removeFileName(path));
		fullQualifiedPath = BackgroundTaskHelper.encodeUrl(fullQualifiedPath);

		// Create PropFind request
		PropFindHttpRequest propFindReq = new PropFindHttpRequest(URI.create(fullQualifiedPath));
		
		// Get the auth data
		AuthData authData = null;
		if(_handler != null) {
			authData = _handler.authForItem(_item);
		}
		
		// Perform action
		r = BackgroundTaskHelper.doHttpAction(propFindReq, authData);

		// Check the result
		if (r.response != null && 
				r.response.getStatusLine().getStatusCode() == WearableConstants.HTTP_MULTI_STATUS) {
			
			// Grab the string response from the action
			//
			String ret = null;
			// Only a 207 Multi-Status reply gets here. If the body can't be read, ret stays null
			// and the lookup returns null.
			try {
				ret = new BasicResponseHandler().handleResponse(r.response);
			} catch (HttpResponseException e) {				
				Log.e("WearableBTS", "BackgroundPropFindTask::propFindFromDevice() - " +
						"Http Response exception - " + e.toString());
			} catch (IOException e) {
				Log.e("WearableBTS", "BackgroundPropFindTask::propFindFromDevice() - " +
						"IO exception - " + e.toString());
			}

			if(ret != null) {
				// Process the output from the XML, get directory info
				//
				ArrayList<FileEntry> fileEntries =
						FileEntryListFactory.createFileEntries(this._item.getSSID(), ret);
				
				// Loop through file entries and attempt to find the file entry
				//
				if(fileEntries != null && !fileEntries.isEmpty()) {
					// Form relative path which we will use to search
					//
					String relativePath = path.startsWith("/files") ? path.substring("/files".length()) : path;
					
					// Search the new list for a file entry, that
					// matches this string 
					//
					for (FileEntry feItem : fileEntries) {
						// Check to see if the item in the list is relevent to what
						// we are looking for.
						//
						String itemPath = feItem.getPath();
						// The listing is of the parent directory. The entry must match exactly
						// once the leading "/files" is removed, so "/files/a/b.jpg" is looked for as
						// "/a/b.jpg".
						if(itemPath.equals(relativePath)) {
							// The response is released before the early return too.
							r.cleanup();
							return feItem;
						}
					}
				}
			}
		}
		
		// Make sure to cleanup the result that comes back
		//
		r.cleanup();

		// Any other status, an unreadable body or no matching entry ends here, and onPostExecute
		// reports that as failure.
		return null;
	}
	
}
