/*
 * BackgroundVerifyTask reports absolute byte progress and the outcome, with a cancelled flag, here
 * and asks it for credentials.
 */
package com.lorberia.sdk.tasks.background;

import com.lorberia.sdk.data.background.BackgroundTransferItem;

public interface IBackgroundVerifyTaskHandler extends IBackgroundAuthHandler
{
	void verifyProgress(BackgroundTransferItem item, long progress);
	void verifyFailed(BackgroundTransferItem item, boolean cancelled);
	void verifySuccess(BackgroundTransferItem item);
}
