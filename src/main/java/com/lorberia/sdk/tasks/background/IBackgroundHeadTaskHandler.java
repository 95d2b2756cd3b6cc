/*
 * Receives an item's HEAD result as size, ETag and last-modified date, or a failure, and supplies
 * credentials.
 */
package com.lorberia.sdk.tasks.background;

import com.lorberia.sdk.data.background.BackgroundTransferItem;

import java.util.Date;

public interface IBackgroundHeadTaskHandler extends IBackgroundAuthHandler
{
	void headSuccess(BackgroundTransferItem item, long size, String eTag, Date lastModified);
	void headFailed(BackgroundTransferItem item);
}
