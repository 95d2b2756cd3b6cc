/*
 * Callback that reports the success or failure of a device connection attempt.
 */
package com.lorberia.sdk;

public interface IDeviceConnectionCompleteHandler
{
	void connectionSuccess();
	void connectionFailed();

};
