package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

/**
* ICopyTaskHandler provides stubs for interaction with a CopyTask. An object interested in performing CopyTask operations implements this interface.
 * 
 */
public interface ICopyTaskHandler 
{
	void copySuccessful(FileEntry newEntry);
	/**
	 * Failure echoes the cardIssue flag and the entry that was being copied.
	 */
	void copyFailed(boolean cardIssue, FileEntry entry);
}
