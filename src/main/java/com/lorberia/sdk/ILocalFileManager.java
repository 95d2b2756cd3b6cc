/*
 * Tracks which local files are new, exposes their count, and notifies registered
 * ILocalFileChangedHandler listeners when that count changes. It also lists the local files in a
 * given folder.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.FileEntry;

import java.io.File;
import java.util.ArrayList;

public interface ILocalFileManager
{
	void addChangedHandler(ILocalFileChangedHandler handler);
	void removeChangedHandler(ILocalFileChangedHandler handler);

	int numberOfNewLocalFiles();
	void clearNewLocalFiles();
	boolean isNewLocalFile(FileEntry file);
	void addNewLocalFile(File file);
	boolean hasNewLocalFiles();
	ArrayList<FileEntry> getLocalFiles(FileEntry folder);

};
