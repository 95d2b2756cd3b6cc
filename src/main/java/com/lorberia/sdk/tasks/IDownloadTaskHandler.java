package com.lorberia.sdk.tasks;

/**
* IDownloadTaskHandler provides stubs for interaction with a DownloadTask. An object interested in performing DownloadTask operations implements this interface.
 * 
 */
public interface IDownloadTaskHandler 
{
	/**
	 * Both failure and success carry the result path.
	 */
	void downloadUpdate(long progress);
	void downloadFailed(String resultPath);
	void downloadSuccess(String resultPath);
}
