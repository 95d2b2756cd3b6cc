package com.lorberia.sdk.tasks;

/**
* IUploadTaskHandler provides stubs for interaction with a UploadTask. An object interested in performing UploadTask operations implements this interface.
 * 
 */
public interface IUploadTaskHandler 
{
	/**
	 * Disk-full is reported separately from other upload failures and carries the result path.
	 */
	void uploadUpdate(long progress);
	void uploadFailed(boolean cardIssue, String resultPath);
	void uploadSuccess(String resultPath);
	void uploadFailedDiskFull(String resultPath);
}
