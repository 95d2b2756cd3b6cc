/*
 * Callback for connection status changes, carrying whether errors should be shown.
 */
package com.lorberia.sdk;

public interface IConnectionNotificationHandler
{
	void connectionStatusChanged(boolean bIsConnected, boolean bIsConnecting, boolean bShowErrors);

};
