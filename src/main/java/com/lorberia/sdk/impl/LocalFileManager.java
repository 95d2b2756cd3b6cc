/*
 * Tracks new local files by storing their absolute paths in the SDK database. After each add or
 * clear, it tells the registered listeners the new count. It also lists a local directory as
 * FileEntry objects tagged with a local host marker, leaving out the share cache folder.
 */
package com.lorberia.sdk.impl;

import com.lorberia.sdk.ILocalFileChangedHandler;
import com.lorberia.sdk.ILocalFileManager;
import com.lorberia.sdk.data.DBManager;
import com.lorberia.sdk.data.FileEntry;

import java.io.File;
import java.util.ArrayList;

public class LocalFileManager implements ILocalFileManager {

	/**
	 * Handlers are notified in registration order. addChangedHandler keeps out null and duplicate
	 * entries.
	 */
	private ArrayList<ILocalFileChangedHandler> _handlers = new ArrayList<ILocalFileChangedHandler>();
	
	private DBManager getDB() {
		return WearableSDK.getInstance().getDB();
	}
	
	public void addChangedHandler(ILocalFileChangedHandler handler) {
		// Don't add empty or dup handlers
		if ( handler != null && !_handlers.contains(handler) )
			_handlers.add(handler);
	}

	public void removeChangedHandler(ILocalFileChangedHandler handler) {
		// Don't remove null handlers or ones which haven't been added
		if ( handler != null && _handlers.contains(handler) )
			_handlers.remove(handler);
	}

	private void notifyChanged() {
		// The count is read once after the database change, so every handler receives the same
		// value.
		int newFiles = numberOfNewLocalFiles();

		for (ILocalFileChangedHandler handler : _handlers) {
			handler.numberOfNewLocalFilesChanged(newFiles);
		}
	}
	
	public boolean hasNewLocalFiles() {
		// Any nonzero count, as stored in the database, means there are new files.
		return getDB().getNumberOfLocalFiles() != 0;
	}
	
	public int numberOfNewLocalFiles() {
		return getDB().getNumberOfLocalFiles();
	}
	
	public void addNewLocalFile(File file) {
		// The database write comes before notification, so handlers see the updated count.
		getDB().addNewLocalFile(file.getAbsolutePath());
		notifyChanged();
	}
	
	public void clearNewLocalFiles() {
		getDB().clearNewLocalFiles();
		notifyChanged();
	}
	
	public boolean isNewLocalFile(FileEntry file) {
		String url = file.getFullUrl(false, false);
		return getDB().isNewLocalFile(url);
	}
	
	public ArrayList<FileEntry> getLocalFiles(FileEntry directory) {
		ArrayList<FileEntry> results = new ArrayList<FileEntry>();
		File dir = new File(directory.getFullUrl(false, false));
		// listFiles returns null when the path is not a readable directory, which gives an empty
		// result list.
		File[] list = dir.listFiles();
		
		if (list != null) {
	    	for (int idx=0; idx<list.length; ++idx) {
	    		String url = list[idx].getAbsolutePath();
	    		
	    		FileEntry fileentry = new FileEntry();
				fileentry.setFullUrl("__LOCAL__", url, false, true);
				fileentry.setLastModifiedDate(list[idx].lastModified());
				// No creation time is available from File, so the last-modified time fills both
				// dates.
				fileentry.setCreationDate(list[idx].lastModified());
				
				if (list[idx].isDirectory()) {
					fileentry.setContentType("text/directory");
					fileentry.setContentLength(0);
					// Directories named __sharecache__ are dropped from the results after their
					// entry is built.
					if (fileentry.getDisplayName().equals("__sharecache__"))
						continue;
				} else {
					fileentry.setContentLength(list[idx].length());
					fileentry.setContentType(FileEntry.getMimeType(url));
				}
				results.add(fileentry);
	    	}
		}
    	return results;
	}
}
