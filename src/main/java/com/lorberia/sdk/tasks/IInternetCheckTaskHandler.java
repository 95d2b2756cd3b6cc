package com.lorberia.sdk.tasks;

/**
* IInternetCheckTaskHandler provides the stub for a called that initiates an InternetCheckTask. An object interested in performing an InternetCheckTask implements this interface.

 *
 */
public interface IInternetCheckTaskHandler
{
	/**
	 * The flag reports whether the device is connected to the internet.
	 */
	void internetCheckComplete(boolean deviceConnectedToInternet);
}
