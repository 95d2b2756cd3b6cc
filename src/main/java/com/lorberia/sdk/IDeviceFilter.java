/*
 * Predicate that decides whether a given Device is allowed.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.Device;

public interface IDeviceFilter
{
	boolean allowDevice(Device device);

};
