/*
 * Callback that receives the updated SmartDeviceList when the device list changes.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.SmartDeviceList;

public interface IDeviceNotificationHandler
{
	void deviceListChanged(SmartDeviceList deviceList);

};
