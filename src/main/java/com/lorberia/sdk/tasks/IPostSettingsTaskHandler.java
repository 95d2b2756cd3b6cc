package com.lorberia.sdk.tasks;

/**
* IPostSettingsTaskHandler provides stubs for interaction with a PostSettingsTask. An object interested in performing PostSettingsTask operations implements this interface.
 * 
 */
public interface IPostSettingsTaskHandler
{
	/**
	 * Success receives the result string. Failure carries no detail.
	 */
	void settingsPostSuccessful(String result);
	void settingsPostFailed();
}
