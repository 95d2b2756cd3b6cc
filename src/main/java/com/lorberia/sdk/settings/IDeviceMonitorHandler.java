package com.lorberia.sdk.settings;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;

/**
 * This handler interface is designed send asynchronous feedback to the caller when an
 * active connection has terminated.
 */
public interface IDeviceMonitorHandler
{
    /**
     * Notifies that an active connection's communication has been lost.  Invokes an optional
     * reconnect() to attempt to re-establish communications immediately.  Any errors should
     * be handled as a new error case.
     * @param sender Device that generated this callbacks.
     * @param settings Settings whose communication has been lost.
     */
    void deviceStateChanged(Device sender, ISettingsManager settings);
}
