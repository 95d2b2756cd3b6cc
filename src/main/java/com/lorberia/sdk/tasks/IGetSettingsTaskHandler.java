package com.lorberia.sdk.tasks;

/**
* IGetSettingsTaskHandler provides stubs for interaction with a GetSettingsTask. An object interested in performing GetSettingsTask operations implements this interface.
 * 
 */
public interface IGetSettingsTaskHandler
{
	/**
	 * Success receives the settings string, and FileList-style null results are reported as
	 * failure.
	 */
	void settingsGetSuccessful(String settings);
	void settingsGetFailed();
}
