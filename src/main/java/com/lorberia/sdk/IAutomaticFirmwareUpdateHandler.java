/*
 * Callback that reports whether an automatic firmware update succeeded.
 */
package com.lorberia.sdk;

public interface IAutomaticFirmwareUpdateHandler
{
	void automaticFirmwareUpdateComplete(boolean succeeded);

};
