package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;

import java.util.List;

/**
* IFileListTaskHandler provides stubs for interaction with a FileListTask. An object interested in performing FileListTask operations implements this interface.
 * 
 */
public interface IFileListTaskHandler 
{
	/**
	 * Cached entries may arrive before the fresh list, and every callback echoes the current flag.
	 */
	public void fileListSuccessful(List<FileEntry> entries, boolean current);
	public void fileListCachedEntries(List<FileEntry> entries, boolean current);
	public void fileListFailed(boolean current);
}
