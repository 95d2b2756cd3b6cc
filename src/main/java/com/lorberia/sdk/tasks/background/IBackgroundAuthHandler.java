/*
 * Supplies credentials for an item's request; a null result sends the request without credentials.
 */
package com.lorberia.sdk.tasks.background;

import com.lorberia.sdk.data.background.AuthData;
import com.lorberia.sdk.data.background.BackgroundTransferItem;

public interface IBackgroundAuthHandler
{
	AuthData authForItem(BackgroundTransferItem item);
}
