/*
 * BackgroundSettingsTask calls this from onPostExecute with the matching settings or a failure; it
 * supplies no credentials.
 */
package com.lorberia.sdk.tasks.background;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.background.BackgroundTransferItem;

public interface IBackgroundSettingsTaskHandler
{
	void settingsSuccess(BackgroundTransferItem item, ISettingsManager settings);
	void settingsFailed(BackgroundTransferItem item);
}
