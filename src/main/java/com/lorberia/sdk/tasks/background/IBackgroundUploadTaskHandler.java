/*
 * BackgroundUploadTask reports absolute byte progress and the outcome, with a cancelled flag, here
 * and asks it for credentials.
 */
package com.lorberia.sdk.tasks.background;

import com.lorberia.sdk.data.background.BackgroundTransferItem;

public interface IBackgroundUploadTaskHandler extends IBackgroundAuthHandler
{
	void uploadProgress(BackgroundTransferItem item, long progress);
	void uploadFailed(BackgroundTransferItem item, boolean cancelled);
	void uploadSuccess(BackgroundTransferItem item);
}
