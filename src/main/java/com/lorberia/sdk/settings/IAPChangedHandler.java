package com.lorberia.sdk.settings;

import com.lorberia.sdk.data.Device;

/**
 * This handler interface is designed to send asynchronous feedback to the caller when a
 * set soft AP name or security method/password request is completed.
 */
public interface IAPChangedHandler
{
    /**
     * Codes passed to APChangeError. Success is reported through APChanged instead, where
     * authNeeded false means the soft AP is now an open network.
     */
    public static enum APChangedErrors { ERR_AP_NoError, ERR_AP_NotSupported, ERR_AP_SaveError }

    /**
     * Invoked when a set AP request completes successfully.
     * @param sender     Device that generated this callbacks.
     * @param authNeeded true for authentication required, otherwise false representing an open wi-fi network.
     */
    void APChanged(Device sender, boolean authNeeded);

    /**
     * Invoked when a set AP request completes with an error.  Includes the error code.
     * @param sender Device that generated this callbacks.
     * @param error  Error code.
     */
    void APChangeError(Device sender, APChangedErrors error);
}
