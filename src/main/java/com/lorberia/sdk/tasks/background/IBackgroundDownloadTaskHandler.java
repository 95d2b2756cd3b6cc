/*
 * Receives an item's download progress, success or failure, where failure says whether it was
 * cancelled; also supplies credentials.
 */
package com.lorberia.sdk.tasks.background;

import com.lorberia.sdk.data.background.BackgroundTransferItem;

public interface IBackgroundDownloadTaskHandler extends IBackgroundAuthHandler
{
	void downloadProgress(BackgroundTransferItem item, long progress);
	void downloadFailed(BackgroundTransferItem item, boolean cancelled);
	void downloadSuccess(BackgroundTransferItem item);
}
