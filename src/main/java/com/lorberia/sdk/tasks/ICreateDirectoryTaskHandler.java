package com.lorberia.sdk.tasks;

/**
* ICreateDirectoryTaskHandler provides stubs for interaction with a CreateDirectoryTask. An object interested in performing CreateDirectoryTask operations implements this interface.
 * 
 */
public interface ICreateDirectoryTaskHandler 
{
	void createDirectorySuccessful(String path);
	/**
	 * Failure echoes the cardIssue flag and the directory path that was requested.
	 */
	void createDirectoryFailed(boolean cardIssue, String path); 
}
