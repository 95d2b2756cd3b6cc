/*
 * Callback for when the user disconnects an access-point-mode device.
 */
package com.lorberia.sdk;

public interface IAPConnectionKilledHandler
{
	void userDisconnectedAPModeDevice();
};
