package com.lorberia.sdk.tasks;

import com.lorberia.sdk.ISettingsManager;

/**
* ISettingsTaskHandler provides stubs for interaction with a SettingsTask. An object interested in performing SettingsTask operations implements this interface.
 * 
 */
public interface ISettingsTaskHandler
{
	/**
	 * Success hands over the settings manager. Failure carries no detail.
	 */
	void settingsSuccessful(ISettingsManager settings);
	void settingsFailed();
}
