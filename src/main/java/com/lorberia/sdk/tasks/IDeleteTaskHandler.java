package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

/**
* IDeleteTaskHandler provides stubs for interaction with a DeleteTask. An object interested in performing DeleteTask operations implements this interface.
 * 
 */
public interface IDeleteTaskHandler
{
	void deleteSuccessful(FileEntry entry);
	/**
	 * Failure echoes the cardIssue flag and the entry that was not deleted.
	 */
	void deleteFailed(boolean cardIssue, FileEntry entry);
}
