package com.lorberia.sdk.tasks;

/**
* IFirmwareTaskHandler provides stubs for interaction with a FirmwareTask. An object interested in performing FirmwareTask operations implements this interface.
 * 
 */
public interface IFirmwareTaskHandler 
{
	/**
	 * Progress is progress out of fwSize. FirmwareUpdateTask sends it only when the size is not
	 * -1.
	 */
	void firmwareUpdateProgress(long progress, long fwSize);
	void firmwareUpdateFailed(boolean cardIssue);
	void firmwareUpdateDiskFull();
	void firmwareUpdateSuccess();
}
