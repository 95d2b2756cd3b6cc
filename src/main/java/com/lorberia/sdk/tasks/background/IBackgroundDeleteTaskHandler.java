/*
 * Receives the result of deleting an item and supplies its credentials through authForItem.
 */
package com.lorberia.sdk.tasks.background;

import com.lorberia.sdk.data.background.BackgroundTransferItem;

public interface IBackgroundDeleteTaskHandler extends IBackgroundAuthHandler
{
	void deleteSuccess(BackgroundTransferItem item);
	void deleteFailed(BackgroundTransferItem item);
}
