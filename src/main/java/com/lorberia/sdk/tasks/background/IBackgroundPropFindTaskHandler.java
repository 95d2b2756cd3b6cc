/*
 * Receives the FileEntry that a PROPFIND gives for an item, or a failure, and supplies the item's
 * credentials.
 */
package com.lorberia.sdk.tasks.background;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.background.BackgroundTransferItem;

public interface IBackgroundPropFindTaskHandler extends IBackgroundAuthHandler
{
	void propFindSuccess(BackgroundTransferItem item, FileEntry entry);
	void propFindFailed(BackgroundTransferItem item);
}
