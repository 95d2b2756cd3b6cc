package com.lorberia.sdk.tasks;

/**
* IProgressUpdate provides stubs for interaction with a firmware update task. An object interested in performing a FirmwareUpdate implements this interface.
 * 

 */
public interface IProgressUpdate 
{
	/**
	 * FirmwareUpdateTask implements this interface and passes itself to the firmware update calls.
	 */
	public void updateProgress(long value);
	public void diskFull();
	public boolean isCancelled();
}
