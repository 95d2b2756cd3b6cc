package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

/**
* IMoveRenameTaskHandler provides stubs for interaction with a MoveRenameTask. An object interested in performing MoveRenameTask operations implements this interface.
 * 
 */
public interface IMoveRenameTaskHandler 
{
	/**
	 * moving is echoed to both callbacks. Failure adds the cardIssue flag and the entry.
	 */
	void moveRenameSuccessful(FileEntry newEntry, boolean moving);
	void moveRenameFailed(boolean cardIssue, FileEntry entry, boolean moving);
}
